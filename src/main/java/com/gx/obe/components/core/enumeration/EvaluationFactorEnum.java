package com.gx.obe.components.core.enumeration;

import com.gx.obe.message.Messages;

/**
 * 评标因素的代码及其中文名称：评标类别（evalBidType）与评审小组（evalGroup）。
 * 评审小组的代码为小组类型加两位序号，如 0102 为“商务第2组”；小组类型 00 默认，01 商务，02 技术。
 */
public enum EvaluationFactorEnum {

	/** 评标类别 00：全部 */
	EVAL_BID_TYPE_ALL("evalBidType", "00", "全部"),
	/** 评标类别 01：商务 */
	EVAL_BID_TYPE_BUSINESS("evalBidType", "01", Messages.Business),
	/** 评标类别 02：技术 */
	EVAL_BID_TYPE_TECHNOLOGY("evalBidType", "02", Messages.Technology),
	/** 评标类别 03：价格 */
	EVAL_BID_TYPE_PRICE("evalBidType", "03", "价格"),

	/** 评审小组类型 00：默认 */
	EVAL_GROUP_DEFAULT("evalGroup", "00", "默认"),
	/** 评审小组类型 01：商务 */
	EVAL_GROUP_BUSINESS("evalGroup", "01", Messages.Business),
	/** 评审小组类型 02：技术 */
	EVAL_GROUP_TECHNOLOGY("evalGroup", "02", Messages.Technology);

	/** 代码的类别 */
	private final String type;

	/** 代码 */
	private final String code;

	/** 中文名称 */
	private final String name;

	private EvaluationFactorEnum(String type, String code, String name) {
		this.type = type;
		this.code = code;
		this.name = name;
	}

	/** 评标类别的中文名称，未知时为空串 */
	public static String getEvalBidTypeCN(String evalBidType) {
		EvaluationFactorEnum value = find("evalBidType", evalBidType);
		return value == null ? "" : value.name;
	}

	/**
	 * 评审小组：{ 代码, 名称 }
	 * @param groupType 小组类型：00 默认，01 商务，02 技术
	 * @param index 序号，从 1 开始
	 */
	public static String[] getEvalGroup(String groupType, int index) {
		EvaluationFactorEnum value = find("evalGroup", groupType);
		if (value == null) {
			return new String[] { null, null };
		}
		return new String[] { groupType + String.format("%02d", index), value.name + "第" + index + "组" };
	}

	/** 按代码取评审小组：{ 代码, 名称 }；代码为空或不是评审小组的代码时为 { null, null } */
	public static String[] getEvalGroup(String evalGroup) {
		if (evalGroup == null || evalGroup.length() <= 2) {
			return new String[] { null, null };
		}
		try {
			return getEvalGroup(evalGroup.substring(0, 2), Integer.parseInt(evalGroup.substring(2)));
		} catch (NumberFormatException e) {
			return new String[] { null, null };
		}
	}

	/** 评审小组的名称，不是评审小组的代码时为空串 */
	public static String getEvalGroupName(String evalGroup) {
		String name = getEvalGroup(evalGroup)[1];
		return name == null ? "" : name;
	}

	private static EvaluationFactorEnum find(String type, String code) {
		for (EvaluationFactorEnum value : values()) {
			if (value.type.equals(type) && value.code.equals(code)) {
				return value;
			}
		}
		return null;
	}
}
