/*
 * Maps evaluation category bit values to display names.
 */
package com.gx.obe.business.enumeration;

import com.gx.obe.message.Messages;

/**
 * 专家的代码及其中文名称
 */
public enum ExpertEnum {

	/** 评标类别（按位）2：商务 */
	EVAL_BID_TYPE_BUSINESS(2, Messages.Business),
	/** 评标类别（按位）4：技术 */
	EVAL_BID_TYPE_TECHNOLOGY(4, Messages.Technology),
	/** 评标类别（按位）8：价格 */
	EVAL_BID_TYPE_PRICE(8, "价格");

	/** 评标类别的位 */
	private final int evalBidType;

	/** 中文名称 */
	private final String name;

	private ExpertEnum(int evalBidType, String name) {
		this.evalBidType = evalBidType;
		this.name = name;
	}

	/** 评标类别（2 商务，4 技术，8 价格）的中文名称，未知时为空串 */
	public static String getEvalBidTypeCN(int evalBidType) {
		// Matches one exact value only. A combined mask such as 6 (business plus technology)
		// matches nothing and gives "".
		for (ExpertEnum value : values()) {
			if (value.evalBidType == evalBidType) {
				return value.name;
			}
		}
		return "";
	}
}
