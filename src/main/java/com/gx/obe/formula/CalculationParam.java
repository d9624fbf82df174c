/*
 * Holds the chosen price-score method and its parameters, and renders them as formula text.
 * calculationType selects one of six methods. isDeviateType groups the four deviation methods,
 * which share the minuend, subtrahend and divisor, the rounding, the in-range score and the
 * per-step item lists. In getFormula, ratio and cost-performance are fixed phrases. The deviation
 * methods first define the deviation, as a difference for "04" and as a rate with optional
 * absolute bars otherwise. They then add either the proportional deduction clause ("03") or the
 * range score and step rules built by appendItems from DeviateRateItem.getText. A null or unknown
 * type yields an empty string.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 价格得分计算公式
 */
public class CalculationParam implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes earlier serialized instances
	 * incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 比值法：得分=基准价/评标价×价格分值 */
	public static final String CALCULATION_RATIO = "01";
	/** 按偏差率加减分（高于、低于基准价分别计） */
	public static final String CALCULATION_LINEAR_DEVIATE = "02";
	/** 按偏差率比例扣分：得分=价格分值×(1−偏差率) */
	public static final String CALCULATION_STAGE_DEVIATE = "03";
	/** 按与基准价的差额（元）加减分 */
	public static final String CALCULATION_PRICE_DEVIATE = "04";
	/** 按偏差率的绝对值加减分 */
	public static final String CALCULATION_ABSOLUTE = "05";
	/** 性价比法 */
	public static final String CALCULATION_COST_PERFORMANCE = "06";

	/** 偏差率公式中的量：评标价 */
	public static final String ITEM_EVALUATION_PRICE = "01";
	/** 偏差率公式中的量：基准价 */
	public static final String ITEM_BASE_PRICE = "02";

	/** 比例扣分：高于、低于基准价都扣分（取绝对值） */
	public static final String ABSOLUTE_BOTH = "01";
	/** 比例扣分：只有高于基准价的扣分 */
	public static final String ABSOLUTE_HIGHER = "02";

	/** 性价比的评审得分：评分因素得分 */
	public static final String XJB_SCORE = "01";
	/** 性价比的评审得分：评分因素与资信得分 */
	public static final String XJB_SCORE_CREDIT = "02";

	/** 计算方法：01 比值法，02 按偏差率加减分，03 按偏差率比例扣分，04 按差额加减分，05 按偏差率绝对值加减分，06 性价比法 */
	private String calculationType;

	/** 偏差率=(被减数−减数)/除数×100%，各为 01 评标价或 02 基准价 */
	private String minuend = ITEM_EVALUATION_PRICE;
	/**
	 * The subtrahend and divisor default to base price, so the default rate is (evaluation price −
	 * base price) / base price.
	 */
	private String subtrahend = ITEM_BASE_PRICE;
	private String divisor = ITEM_BASE_PRICE;
	/** 偏差率保留的小数位数 */
	private Integer deviateRatePoint = 2;

	/** 偏差范围下限（偏差率时为 %，差额时为元） */
	private BigDecimal deviateRangeMin;
	/** 偏差范围上限 */
	private BigDecimal deviateRangeMax;
	/** 在偏差范围内的得分 */
	private BigDecimal inDeviateRangeScore;
	/** 超出偏差范围时加减分的基数 */
	private BigDecimal otherDeviateRangeBaseScore;
	/** 高于基准价（按绝对值计时即超出范围）的加减分规则 */
	private List<DeviateRateItem> higherDeviateRateList = new ArrayList<DeviateRateItem>();
	/** 低于基准价的加减分规则 */
	private List<DeviateRateItem> lowerDeviateRateList = new ArrayList<DeviateRateItem>();

	/** 比例扣分：01 高于、低于基准价都扣分，02 只有高于基准价的扣分 */
	private String absoluteDeviate = ABSOLUTE_BOTH;
	/** 比例扣分的最低得分 */
	private BigDecimal defaultMinScore;

	/** 性价比的评审得分：01 评分因素得分，02 评分因素与资信得分 */
	private String xjbScoreType = XJB_SCORE;

	/**
	 * 是否按偏差（率或差额）计分
	 */
	public boolean isDeviateType() {
		// Only "02" to "05" count as deviation methods; equals is called on the constants, so a
		// null calculationType just returns false.
		return CALCULATION_LINEAR_DEVIATE.equals(calculationType) || CALCULATION_STAGE_DEVIATE.equals(calculationType)
				|| CALCULATION_PRICE_DEVIATE.equals(calculationType) || CALCULATION_ABSOLUTE.equals(calculationType);
	}

	/**
	 * 得分公式的文字
	 */
	public String getFormula() {
		StringBuilder text = new StringBuilder();
		if (CALCULATION_RATIO.equals(calculationType)) {
			text.append("价格得分=基准价/评标价×价格分值");
		} else if (CALCULATION_COST_PERFORMANCE.equals(calculationType)) {
			text.append("性价比=").append(XJB_SCORE_CREDIT.equals(xjbScoreType) ? "评分因素与资信得分" : "评分因素得分")
					.append("/评标价；价格得分=性价比/最高性价比×价格分值");
		} else if (isDeviateType()) {
			// The unit and the name stay percent and rate except for "04", where they switch to
			// yuan and difference; both feed the range clause and every step item.
			String unit = "%";
			String name = "偏差率";
			if (CALCULATION_PRICE_DEVIATE.equals(calculationType)) {
				unit = "元";
				name = "差额";
				// A difference has no divisor and no rounding, so the divisor and deviateRatePoint
				// are not printed for "04".
				text.append("差额=").append(getItemName(minuend)).append("−").append(getItemName(subtrahend));
			} else {
				// "05" always prints the rate inside absolute bars, and "03" does so only when
				// absoluteDeviate is "01"; for example, "03" with "02" prints a signed rate and
				// later notes that negative rates earn full marks.
				boolean absolute = CALCULATION_ABSOLUTE.equals(calculationType)
						|| (CALCULATION_STAGE_DEVIATE.equals(calculationType) && ABSOLUTE_BOTH.equals(absoluteDeviate));
				text.append("偏差率=").append(absolute ? "|" : "").append("(").append(getItemName(minuend)).append("−")
						.append(getItemName(subtrahend)).append(")/").append(getItemName(divisor)).append(absolute ? "|" : "")
						.append("×100%，保留").append(deviateRatePoint).append("位小数");
			}
			if (CALCULATION_STAGE_DEVIATE.equals(calculationType)) {
				text.append("；价格得分=价格分值×(1−偏差率)");
				// Only "02" adds the negative-rate note; with "01" the rate is already absolute,
				// so it cannot be negative.
				if (ABSOLUTE_HIGHER.equals(absoluteDeviate)) {
					text.append("，偏差率小于0的得价格分值");
				}
				// A null floor omits the minimum-score clause entirely.
				if (defaultMinScore != null) {
					text.append("，最低得").append(NumberFormatUtils.trim(defaultMinScore)).append("分");
				}
			} else {
				// The range bounds are read as inclusive ("含"), and the same unit is used for both
				// the rate and difference variants.
				text.append("；").append(name).append("在").append(NumberFormatUtils.trim(deviateRangeMin)).append(unit).append("至")
						.append(NumberFormatUtils.trim(deviateRangeMax)).append(unit).append("之间（含）的得")
						.append(NumberFormatUtils.trim(inDeviateRangeScore)).append("分；超出范围的以")
						.append(NumberFormatUtils.trim(otherDeviateRangeBaseScore)).append("分为基数");
				// An absolute rate has no below-base side, so "05" prints only
				// higherDeviateRateList without a heading and ignores lowerDeviateRateList.
				if (CALCULATION_ABSOLUTE.equals(calculationType)) {
					appendItems(text, "", higherDeviateRateList, unit);
				} else {
					appendItems(text, "高于基准价时，", higherDeviateRateList, unit);
					appendItems(text, "低于基准价时，", lowerDeviateRateList, unit);
				}
			}
		}
		return text.toString();
	}

	/**
	 * A null or empty list adds nothing, not even the separator. Otherwise it appends a semicolon
	 * and the title, then the items joined by commas, each rendered with the shared unit.
	 */
	private static void appendItems(StringBuilder text, String title, List<DeviateRateItem> itemList, String unit) {
		if (itemList == null || itemList.isEmpty()) {
			return;
		}
		text.append("；").append(title);
		for (int i = 0; i < itemList.size(); i++) {
			text.append(i > 0 ? "，" : "").append(itemList.get(i).getText(unit));
		}
	}

	/**
	 * 偏差率公式中的量的名称
	 */
	private static String getItemName(String item) {
		// Only "02" maps to base price; any other code, null included, reads as evaluation price.
		return ITEM_BASE_PRICE.equals(item) ? "基准价" : "评标价";
	}

	public String getCalculationType() {
		return calculationType;
	}

	public void setCalculationType(String calculationType) {
		this.calculationType = calculationType;
	}

	public String getMinuend() {
		return minuend;
	}

	public void setMinuend(String minuend) {
		this.minuend = minuend;
	}

	public String getSubtrahend() {
		return subtrahend;
	}

	public void setSubtrahend(String subtrahend) {
		this.subtrahend = subtrahend;
	}

	public String getDivisor() {
		return divisor;
	}

	public void setDivisor(String divisor) {
		this.divisor = divisor;
	}

	public Integer getDeviateRatePoint() {
		return deviateRatePoint;
	}

	public void setDeviateRatePoint(Integer deviateRatePoint) {
		this.deviateRatePoint = deviateRatePoint;
	}

	public BigDecimal getDeviateRangeMin() {
		return deviateRangeMin;
	}

	public void setDeviateRangeMin(BigDecimal deviateRangeMin) {
		this.deviateRangeMin = deviateRangeMin;
	}

	public BigDecimal getDeviateRangeMax() {
		return deviateRangeMax;
	}

	public void setDeviateRangeMax(BigDecimal deviateRangeMax) {
		this.deviateRangeMax = deviateRangeMax;
	}

	public BigDecimal getInDeviateRangeScore() {
		return inDeviateRangeScore;
	}

	public void setInDeviateRangeScore(BigDecimal inDeviateRangeScore) {
		this.inDeviateRangeScore = inDeviateRangeScore;
	}

	public BigDecimal getOtherDeviateRangeBaseScore() {
		return otherDeviateRangeBaseScore;
	}

	public void setOtherDeviateRangeBaseScore(BigDecimal otherDeviateRangeBaseScore) {
		this.otherDeviateRangeBaseScore = otherDeviateRangeBaseScore;
	}

	public List<DeviateRateItem> getHigherDeviateRateList() {
		return higherDeviateRateList;
	}

	public void setHigherDeviateRateList(List<DeviateRateItem> higherDeviateRateList) {
		this.higherDeviateRateList = higherDeviateRateList;
	}

	public List<DeviateRateItem> getLowerDeviateRateList() {
		return lowerDeviateRateList;
	}

	public void setLowerDeviateRateList(List<DeviateRateItem> lowerDeviateRateList) {
		this.lowerDeviateRateList = lowerDeviateRateList;
	}

	public String getAbsoluteDeviate() {
		return absoluteDeviate;
	}

	public void setAbsoluteDeviate(String absoluteDeviate) {
		this.absoluteDeviate = absoluteDeviate;
	}

	public BigDecimal getDefaultMinScore() {
		return defaultMinScore;
	}

	public void setDefaultMinScore(BigDecimal defaultMinScore) {
		this.defaultMinScore = defaultMinScore;
	}

	public String getXjbScoreType() {
		return xjbScoreType;
	}

	public void setXjbScoreType(String xjbScoreType) {
		this.xjbScoreType = xjbScoreType;
	}
}
