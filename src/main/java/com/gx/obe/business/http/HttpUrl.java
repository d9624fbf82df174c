/*
 * Collects one request's address, form attributes and headers. Insertion-ordered maps keep
 * parameters in the order they were set, and HttpUtils reads them through package-private getters.
 */
package com.gx.obe.business.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 交易平台的一次请求：地址（服务器地址 + 方法路径，或完整地址）、表单参数（请求属性）、请求头，
 * 以及写日志时显示的名称
 */
public class HttpUrl {

	/** 请求地址 */
	private final String url;

	/** 请求的名称（如“上传评标结果”），用于日志 */
	private String name;

	/** 请求属性：以表单参数发送，值为 null 的不发送 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** 请求头 */
	private final Map<String, String> requestProperties = new LinkedHashMap<String, String>();

	public HttpUrl(String url) {
		this.url = url;
	}

	/** 设置一个请求属性（同名的覆盖） */
	public void setAttribute(String key, String value) {
		// A null value is kept here but is skipped when the form is encoded.
		attributes.put(key, value);
	}

	/** 设置一个请求头 */
	public void setRequestProperty(String key, String value) {
		requestProperties.put(key, value);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	Map<String, String> getAttributes() {
		return attributes;
	}

	Map<String, String> getRequestProperties() {
		return requestProperties;
	}

	/** 日志中的请求：名称、地址与请求属性（密码不写出） */
	@Override
	public String toString() {
		// Copied so that masking the password for the log never changes the attributes that will
		// be sent.
		Map<String, String> shown = new LinkedHashMap<String, String>(attributes);
		// Only the exact key passWord is masked, and only when it is present with a non-null
		// value.
		shown.computeIfPresent("passWord", (key, value) -> "******");
		return (name == null ? "" : name + "：") + url + " " + shown;
	}
}
