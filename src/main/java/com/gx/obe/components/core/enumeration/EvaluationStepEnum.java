/*
 * Maps a step-type code to the icon path for that evaluation step by scanning the constants.
 */
package com.gx.obe.components.core.enumeration;

/**
 * 评标步骤的类型（EvaluationStep.stepType）及其图标
 */
public enum EvaluationStepEnum {

	/** 01 专家签到 */
	SIGN("01", "sign.png"),
	/** 02 特征码检查 */
	FEATURE_CHECK("02", "feature_check.png"),
	/** 03 清标 */
	CLEAN_TENDER("03", "clean_tender.png"),
	/** 04 符合性审查 */
	COMPLIANCE("04", "compliance.png"),
	/** 05 详细评审 */
	SCORE("05", "score.png"),
	/** 06 价格评审 */
	PRICE("06", "price.png"),
	/** 07 推荐中标候选人 */
	RECOMMONED("07", "recommoned.png"),
	/** 08 限价评审 */
	LIMIT_PRICE("08", "limit_price.png"),
	/** 09 推荐排序 */
	RECOMMEND_RANK("09", "recommend_rank.png"),
	/** 10 否决投标 */
	VETO_BID("10", "veto_bid.png"),
	/** 11 清单评审 */
	BILL("11", "bill.png"),
	/** 12 信用评审 */
	CREDIT("12", "credit.png"),
	/** 13 多轮报价 */
	MULTI_ROUNDS_PRICE("13", "multi_rounds_price.png"),
	/** 14 废标 */
	WASTE_BID("14", "waste_bid.png"),
	/** 15 总价评审 */
	TOTAL_PRICE("15", "total_price.png"),
	/** 16 预审 */
	PRE_EVALUATION("16", "pre_evaluation.png"),
	/** 17 修正报价 */
	EDIT_PRICE("17", "edit_price.png"),
	/** 18 商务否决 */
	BUSINESS_VETO("18", "business_veto.png"),
	/** 21 详细评审（手工设置因素） */
	FIXED_FACTOR_SCORE("21", "score.png"),
	/** 22 天眼查（关联关系）检查 */
	TIAN_YAN("22", "tian_yan.png");

	/** 图标所在的目录 */
	private static final String ICON_FOLDER = "icons/evaluaton_step/";

	/** 步骤类型 */
	private final String stepType;

	/** 图标文件名 */
	private final String icon;

	private EvaluationStepEnum(String stepType, String icon) {
		this.stepType = stepType;
		this.icon = icon;
	}

	/** 步骤类型的图标路径（com.gx.obe.common.icons 中），未知的类型用详细评审的图标 */
	public static String getEvaluationStepIco(String stepType) {
		for (EvaluationStepEnum value : values()) {
			// equals is called on the constant's field, so a null stepType matches nothing and
			// does not throw.
			if (value.stepType.equals(stepType)) {
				// E.g. "06" gives "icons/evaluaton_step/price.png"; the folder name is used as
				// spelled.
				return ICON_FOLDER + value.icon;
			}
		}
		// Unknown or null step types fall back to SCORE's icon instead of null, so callers always
		// get a path; codes 05 and 21 share that icon.
		return ICON_FOLDER + SCORE.icon;
	}
}
