/*
 * Parses a platform reply once, in the constructor. status and msg come from the top level, data
 * is kept for later lookups, and any failure leaves status false.
 */
package com.gx.obe.business.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 交易平台的应答：JSON {"status": true|false, "msg": "...", "data": {...}}。
 * getParam 与 getDataJSONArray 读 data 中的值；应答不是这样的 JSON（或请求失败）时 status 为 false。
 */
public class HttpResponse {

	/** 应答原文 */
	private final String content;

	private boolean status;

	private String msg;

	private JSONObject data = new JSONObject();

	HttpResponse(String content) {
		this.content = content;
		try {
			JSONObject json = JSON.parseObject(content);
			// parseObject yields null for null content; status stays false and msg explains.
			if (json == null) {
				msg = "交易平台没有应答内容！";
				return;
			}
			// getBooleanValue treats a missing status as false.
			status = json.getBooleanValue("status");
			msg = json.getString("msg");
			// If data is missing, null or an array, the empty default object stays, so getParam
			// returns null instead of throwing.
			if (json.get("data") instanceof JSONObject dataObject) {
				data = dataObject;
			}
		} catch (RuntimeException e) {
			// Any runtime parse error, such as a top-level array or malformed text, leaves status
			// false and quotes the raw reply in msg.
			msg = "交易平台的应答无法识别：" + content;
		}
	}

	/** 请求没有得到应答时的结果：status 为 false，msg 为失败原因 */
	static HttpResponse failure(String reason) {
		// An ordered object keeps status before msg in the text. The text is then parsed back
		// exactly like a real reply.
		JSONObject json = new JSONObject(true);
		json.put("status", false);
		json.put("msg", reason);
		return new HttpResponse(json.toJSONString());
	}

	public boolean getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	/** data 中的一个值：字符串、数字、布尔，或对象（Map）、数组（List） */
	public Object getParam(String key) {
		return data.get(key);
	}

	/** data 中的一个数组（json-lib 的 JSONArray），没有时为 null */
	public net.sf.json.JSONArray getDataJSONArray(String key) {
		Object value = data.get(key);
		// Converts fastjson's array to json-lib's by going through JSON text. A value of any other
		// type, or a missing key, gives null.
		if (value instanceof com.alibaba.fastjson.JSONArray array) {
			return net.sf.json.JSONArray.fromObject(array.toJSONString());
		}
		return null;
	}

	public String getContent() {
		return content;
	}
}
