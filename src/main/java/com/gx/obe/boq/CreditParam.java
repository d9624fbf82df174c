/*
 * Holds the credit indicator's calculation parameters and round-trips them through JSON text.
 * setSerialize rebuilds an instance from stored text; getSerialize writes the three fields back.
 */
package com.gx.obe.boq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.ParserConfig;
import com.gx.obe.util.utils.JsonParamsUtils;

import java.math.BigDecimal;

/**
 * 综合信用指标的计算参数，以 JSON 保存在评标因素的 computerParams 中：
 * 启用基准分值时，投标企业不少于 bidderCount 家时，信用评价分值低于 baseScore 的投标人不再参与评审
 */
public class CreditParam {

	/** 是否启用信用评价基准分值：01 启用，00 不启用 */
	private String isSelBaseScore;
	/** 企业信用评价基准分值 */
	private BigDecimal baseScore;
	/** 启用基准分值的投标企业数量（含） */
	private Integer bidderCount;

	/**
	 * 由保存的文字还原参数
	 * @return 为空或不是参数的 JSON 时为 null
	 */
	public static CreditParam setSerialize(String serialize) {
		Object json = JsonParamsUtils.parse(serialize, ParserConfig.getGlobalInstance());
		// Only a parsed JSON object maps to the class. Anything else, such as an array or a null
		// result, gives null, so callers must handle missing parameters.
		return json instanceof JSONObject jsonObject ? jsonObject.toJavaObject(CreditParam.class) : null;
	}

	/** 保存用的文字（JSON） */
	@JSONField(serialize = false)
	public String getSerialize() {
		// The annotation on this getter keeps it out of the output; without it, toJSONString would
		// call getSerialize again and recurse.
		return JSON.toJSONString(this);
	}

	public String getIsSelBaseScore() {
		return isSelBaseScore;
	}

	public void setIsSelBaseScore(String isSelBaseScore) {
		this.isSelBaseScore = isSelBaseScore;
	}

	public BigDecimal getBaseScore() {
		return baseScore;
	}

	public void setBaseScore(BigDecimal baseScore) {
		this.baseScore = baseScore;
	}

	public Integer getBidderCount() {
		return bidderCount;
	}

	public void setBidderCount(Integer bidderCount) {
		this.bidderCount = bidderCount;
	}
}
