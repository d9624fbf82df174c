/*
 * Stateless static helpers used in order by the operator page. getBasePrice sorts a copy of the
 * valid total prices and derives a base price by method code, rounded to two decimals. getScore
 * turns one price's percentage distance from that base into a score by handing a single deduction
 * item to PriceScoreCalculator.applyItems. Percent parameters are read through toString, so any
 * value whose text is a decimal number is accepted.
 */
package com.gx.obe.evaluation.step.review.composite;

import com.gx.obe.evaluation.step.entity.BusinessParam;
import com.gx.obe.formula.DeviateRateItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 商务指标（清单评审）的得分计算：按评标办法由有效投标人的投标总报价算出评分基准价，
 * 投标总报价等于评分基准价时得标准分，每高出（低于）评分基准价若干百分比减若干分，减完为止
 */
public class BusinessScoreCalculator {

	/**
	 * Used both to turn a percent into a factor and to scale a deviation into percent.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	private BusinessScoreCalculator() {
	}

	/**
	 * 评分基准价（保留两位小数）
	 * @param evalMethod 评标办法：03 次低价；06 随机部分算术平均值法 A×C；07 平均价格法 A×C1×Q1+B×C2×Q2
	 * @param prices 有效投标人的投标总报价
	 * @param limitPrice 最高限价（B）
	 * @return 没有有效报价、不是这三种办法或参数不全时为 null
	 */
	public static BigDecimal getBasePrice(String evalMethod, BusinessParam.BasePriceCalculation param, List<BigDecimal> prices, BigDecimal limitPrice) {
		// An empty list returns null before any method is checked, so callers must treat null as
		// "cannot calculate".
		if (prices.isEmpty()) {
			return null;
		}
		// Sorts a copy so the caller's list keeps its order; method "03" and the trimmed average
		// both need ascending prices.
		List<BigDecimal> sorted = new ArrayList<BigDecimal>(prices);
		Collections.sort(sorted);
		BigDecimal basePrice;
		// Example for "03": prices 120, 100, 110 sort to 100, 110, 120 and the base is 110; with a
		// single price of 100 the base is 100.
		if ("03".equals(evalMethod)) {
			//投标总价次低的报价，只有一家时为其报价
			basePrice = sorted.get(sorted.size() > 1 ? 1 : 0);
		} else if ("06".equals(evalMethod) && param.getExtractPercentageC() != null) {
			// Example for "06": average 100.00 and C of 95 give 95.00.
			basePrice = percent(getAverage(sorted), param.getExtractPercentageC());
		} else if ("07".equals(evalMethod) && limitPrice != null && param.getExtractPercentageC1() != null && param.getExtractPercentageC2() != null
				&& param.getWeightPercentageQ1() != null && param.getWeightPercentageQ2() != null) {
			// Example for "07": average 100, C1 95, Q1 60, limit 120, C2 90, Q2 40 give 57.00 +
			// 43.20 = 100.20.
			basePrice = percent(percent(getAverage(sorted), param.getExtractPercentageC1()), param.getWeightPercentageQ1())
					.add(percent(percent(limitPrice, param.getExtractPercentageC2()), param.getWeightPercentageQ2()));
		} else {
			// Reached for any other method code and also for "06" or "07" when one of their
			// parameters or the limit price is missing.
			return null;
		}
		return basePrice.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * A：有效投标总价的算术平均值（保留两位小数）；有效投标家数≥20 家时，
	 * 去掉 20% 最高报价和 20% 最低报价（取整，不四舍五入）后计算
	 */
	private static BigDecimal getAverage(List<BigDecimal> sorted) {
		// Integer division trims each end by a fifth: 25 prices cut 5 from each end and average
		// the middle 15, 24 prices cut 4, and 19 prices cut none.
		int cut = sorted.size() >= 20 ? sorted.size() / 5 : 0;
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal price : sorted.subList(cut, sorted.size() - cut)) {
			sum = sum.add(price);
		}
		// Divides by the count of kept prices, not the full list size; the list is never empty
		// here because getBasePrice checks first.
		return sum.divide(new BigDecimal(sorted.size() - 2 * cut), 2, RoundingMode.HALF_UP);
	}

	/** value 的 percent% */
	private static BigDecimal percent(BigDecimal value, Object percent) {
		// Dividing by 100 without a scale is exact for BigDecimal, so no rounding happens until
		// the caller sets the scale.
		return value.multiply(new BigDecimal(percent.toString())).divide(HUNDRED);
	}

	/**
	 * 一个投标人的得分：偏离评分基准价的百分比按高出或低于的设置扣减标准分（按比例），最低 0 分
	 * @param scale 得分保留的小数位数
	 */
	public static BigDecimal getScore(BigDecimal price, BigDecimal basePrice, BigDecimal standardScore, BusinessParam.ScoreCalculation param, int scale) {
		// A price equal to the base counts as the low side, but its deviation is zero either way.
		boolean high = price.compareTo(basePrice) > 0;
		DeviateRateItem item = new DeviateRateItem();
		item.setDeviatePercentUnit(high ? param.getHighBasePricePercentage() : param.getLowBasePricePercentage());
		item.setDeviatePercentValue(high ? param.getHighBasePriceDeductPoints() : param.getLowBasePriceDeductPoints());
		item.setDefaultScore(BigDecimal.ZERO);
		// Percentage distance from the base to 12 places: price 105 against base 100 gives 5,
		// price 95 also gives 5; a base of zero makes this division throw ArithmeticException.
		BigDecimal deviate = price.subtract(basePrice).abs().multiply(HUNDRED).divide(basePrice, 12, RoundingMode.HALF_UP);
		// Only one deduction item is built, chosen by side, and the result is rounded to the
		// caller's scale.
		return PriceScoreCalculator.applyItems(standardScore, deviate, List.of(item)).setScale(scale, RoundingMode.HALF_UP);
	}
}
