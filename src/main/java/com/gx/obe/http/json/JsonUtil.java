package com.gx.obe.http.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 工具
 */
public class JsonUtil {

	/**
	 * 对象（实体、列表、Map）转为 JSON 文字，用于记录操作日志；日期为 yyyy-MM-dd HH:mm:ss，transient 字段不写出
	 * @param object 对象
	 * @return JSON 文字，对象为 null 时为 "null"
	 */
	public static String jsonObjectToStr(Object object) {
		return JSON.toJSONString(object, SerializerFeature.WriteDateUseDateFormat);
	}
}
