package com.gx.obe.util.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;

/**
 * 实体的 params 列：一个 JSON 对象的文本，按键读写其中的参数
 * （项目的评标参数 TenderProjectEntity、步骤参数 EvaluationStep、规则参数 TenderProjectRuleEntity 共用）。
 * 为空或不是 JSON 的旧值按没有参数处理；键保持原来的顺序。
 */
public class JsonParamsUtils {

	/**
	 * params 解析出的值
	 * @param config 解析时认哪些类（带类名写入的对象）
	 * @return 为空或不是 JSON 时为 null
	 */
	public static Object parse(String params, ParserConfig config) {
		if (params == null || params.trim().length() == 0) {
			return null;
		}
		try {
			return JSON.parse(params, config, Feature.OrderedField);
		} catch (RuntimeException e) {
			// 不是 JSON 的旧值按没有参数处理
			return null;
		}
	}

	/**
	 * params 中键 key 的值
	 * @param config 解析时认哪些类（带类名写入的对象还原为该类）
	 * @return 没有该键，或 params 不是 JSON 对象时为 null
	 */
	public static Object get(String params, ParserConfig config, String key) {
		return parse(params, config) instanceof Map<?, ?> map ? map.get(key) : null;
	}

	/** params 解析成的 JSON 对象，为空或不是 JSON 对象时是空对象 */
	public static JSONObject toJSONObject(String params) {
		return parse(params, ParserConfig.getGlobalInstance()) instanceof JSONObject map ? map : new JSONObject(true);
	}

	/**
	 * 在 params 中设置一个参数（value 为 null 时删除该键）
	 * @return 新的 params 文本，没有参数时为 null
	 */
	public static String put(String params, String key, Object value) {
		JSONObject map = toJSONObject(params);
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
		return map.isEmpty() ? null : map.toJSONString();
	}
}
