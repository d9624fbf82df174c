/*
 * Computes each valid bidder's price score from its evaluation price. calculate takes one of two
 * routes. The cost-performance route divides each review score by the price and scales against the
 * best ratio. The other route runs three stages in turn: getSpecimen picks sample bidders from the
 * price-sorted list, getBasePrice derives the base price from that sample, and getScore turns each
 * price into a raw score that finalScore clamps, weights and rounds. The basePrice and
 * specimenList fields are written by calculate and read by getScore, item and the two getters, so
 * the base price must be set before any bidder is scored.
 */
package com.gx.obe.evaluation.step.review.composite;

import com.gx.obe.formula.AvgFloatRangeItem;
import com.gx.obe.formula.BasePriceRangeParam;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.CalculationParam;
import com.gx.obe.formula.DeviateRateItem;
import com.gx.obe.formula.FilterCountConditionItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.formula.SpecimenFilterConditionItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按价格因素的公式（PriceParam）由各有效投标人的评标价计算基准价和价格得分：
 * 先按基准价计算范围选出样本，再由样本算出基准价，最后按得分公式算出各投标人的得分
 */
public class PriceScoreCalculator {

	/**
	 * Used to turn a percent into a rate and back, as in percentOf and finalScore.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	private PriceParam priceParam;

	/** 得分保留的小数位数（公式未设置时按评标规则） */
	private int scorePoint;

	/**
	 * Null when the sample is empty; getScore then yields zero for every formula-scored bidder.
	 */
	private BigDecimal basePrice;

	/**
	 * Starts empty so getSpecimenList returns a list, not null, before the first calculate and
	 * after a cost-performance run.
	 */
	private List<String> specimenList = new ArrayList<String>();

	public PriceScoreCalculator(PriceParam priceParam, int scoreRound) {
		this.priceParam = priceParam;
		// The formula's own decimal count wins. For example, a null priceScorePoint with
		// scoreRound 2 rounds scores to two decimals.
		this.scorePoint = priceParam.getPriceScorePoint() != null ? priceParam.getPriceScorePoint() : scoreRound;
	}

	/**
	 * 计算各投标人的价格得分
	 * @param priceMap 有效投标人的评标价，键为投标人主键
	 * @param reviewScoreMap 性价比法用的评审得分，键为投标人主键；其他方法不用
	 * @return 各投标人的得分，键同 priceMap
	 */
	public Map<String, BigDecimal> calculate(Map<String, BigDecimal> priceMap, Map<String, BigDecimal> reviewScoreMap) {
		Map<String, BigDecimal> scoreMap = new LinkedHashMap<String, BigDecimal>();
		// Returns before any stage reads the sorted list by index or takes the minimum of all
		// prices.
		if (priceMap.isEmpty()) {
			return scoreMap;
		}
		CalculationParam calc = priceParam.getCalculationParam();
		BigDecimal fullScore = priceParam.getPriceFactorScore() != null ? priceParam.getPriceFactorScore() : BigDecimal.ZERO;
		// The cost-performance route leaves basePrice and specimenList as they were before this
		// call.
		if (CalculationParam.CALCULATION_COST_PERFORMANCE.equals(calc.getCalculationType())) {
			//性价比=评审得分/评标价，得分=性价比/最高性价比×价格分值
			Map<String, BigDecimal> xjbMap = new LinkedHashMap<String, BigDecimal>();
			BigDecimal maxXjb = BigDecimal.ZERO;
			for (Map.Entry<String, BigDecimal> entry : priceMap.entrySet()) {
				// A bidder with no review score, or with no review map at all, counts as scoring
				// zero.
				BigDecimal reviewScore = reviewScoreMap != null && reviewScoreMap.get(entry.getKey()) != null ? reviewScoreMap.get(entry.getKey()) : BigDecimal.ZERO;
				// A zero or negative price gives a ratio of zero instead of a division error.
				BigDecimal xjb = entry.getValue().signum() > 0 ? reviewScore.divide(entry.getValue(), 12, RoundingMode.HALF_UP) : BigDecimal.ZERO;
				xjbMap.put(entry.getKey(), xjb);
				// maxXjb starts at zero, so if every ratio is zero every bidder below gets zero.
				maxXjb = maxXjb.max(xjb);
			}
			for (Map.Entry<String, BigDecimal> entry : xjbMap.entrySet()) {
				// Example with fullScore 30: review 90 at price 100 gives 0.9, and review 80 at
				// price 50 gives 1.6, which is the maximum. The first bidder scores 0.9×30/1.6 =
				// 16.875 and the second scores 30.
				BigDecimal score = maxXjb.signum() > 0 ? entry.getValue().multiply(fullScore).divide(maxXjb, 12, RoundingMode.HALF_UP) : BigDecimal.ZERO;
				scoreMap.put(entry.getKey(), finalScore(score));
			}
			return scoreMap;
		}
		// The order matters: the sample must exist before the base price, and getScore reads the
		// basePrice field set here.
		specimenList = getSpecimen(priceMap);
		basePrice = getBasePrice(priceMap, specimenList);
		BasePriceRangeParam specimenParam = priceParam.getSpecimenParam();
		for (Map.Entry<String, BigDecimal> entry : priceMap.entrySet()) {
			// A bidder outside the sample gets the fixed priceScore, rounded only. finalScore, and
			// so the weight, is not applied to it. When priceScore is null, such bidders are
			// scored by the formula like sample bidders.
			if (!specimenList.contains(entry.getKey()) && specimenParam.getPriceScore() != null) {
				scoreMap.put(entry.getKey(), specimenParam.getPriceScore().setScale(scorePoint, RoundingMode.HALF_UP));
				continue;
			}
			scoreMap.put(entry.getKey(), finalScore(getScore(entry.getValue(), fullScore)));
		}
		return scoreMap;
	}

	/** 基准价（calculate 之后），性价比法没有 */
	public BigDecimal getBasePrice() {
		return basePrice;
	}

	/** 参与基准价计算的投标人（calculate 之后） */
	public List<String> getSpecimenList() {
		return specimenList;
	}

	/** 得分不低于 0，按比重折算，保留小数 */
	private BigDecimal finalScore(BigDecimal score) {
		if (score.signum() < 0) {
			score = BigDecimal.ZERO;
		}
		if (priceParam.getPriceFactorWeight() != null) {
			// The weight is a percent. For example, score 40 with weight 50 becomes 20.
			score = score.multiply(priceParam.getPriceFactorWeight()).divide(HUNDRED, 12, RoundingMode.HALF_UP);
		}
		return score.setScale(scorePoint, RoundingMode.HALF_UP);
	}

	/** 按基准价计算范围选出参与计算的投标人 */
	private List<String> getSpecimen(Map<String, BigDecimal> priceMap) {
		BasePriceRangeParam param = priceParam.getSpecimenParam();
		// The list is ascending by price, so index 0 is the lowest price and the last index is the
		// highest; every branch below relies on this.
		List<String> list = sortByPrice(priceMap);
		int count = list.size();
		if (BasePriceRangeParam.SPECIMEN_COUNT.equals(param.getSpecimenType())) {
			//满足条件中家数最多的一条
			FilterCountConditionItem matched = null;
			for (FilterCountConditionItem item : param.getFilterCountConditionList()) {
				// An including item matches when count ≥ morethanCount; otherwise it needs count >
				// morethanCount.
				boolean match = item.isInclude() ? count >= item.getMorethanCount() : count > item.getMorethanCount();
				// Among the matching items, the one with the largest threshold wins. For example,
				// with 9 bidders and items "≥5" and "≥8", the "≥8" item is used.
				if (match && (matched == null || item.getMorethanCount() > matched.getMorethanCount())) {
					matched = item;
				}
			}
			// Trims only if at least one bidder would remain. For example, 9 bidders with lowest 1
			// and highest 2 gives subList(1, 7), which keeps 6. If lowest + highest ≥ count, the
			// list is left whole.
			if (matched != null && matched.getFilterHighest() + matched.getFilterLowest() < count) {
				list = new ArrayList<String>(list.subList(matched.getFilterLowest(), count - matched.getFilterHighest()));
			}
		} else if (BasePriceRangeParam.SPECIMEN_DISPERSION.equals(param.getSpecimenType())) {
			// Needs at least three bidders and at least supplierNum, so one bidder remains even
			// after both removals.
			if (count >= param.getSupplierNum() && count >= 3) {
				// The copy keeps the original neighbours for both checks, so removing the highest
				// price does not shift the indexes used for the lowest-price test.
				List<String> all = new ArrayList<String>(list);
				// Example: highest 130, second 100, 20% → 130 > 120, so the highest is removed.
				if (isHigher(priceMap.get(all.get(count - 1)), priceMap.get(all.get(count - 2)), param.getHeigerSecondPercent(), false)) {
					list.remove(all.get(count - 1));
				}
				if (isLower(priceMap.get(all.get(0)), priceMap.get(all.get(1)), param.getLessThanSecondPercent(), false)) {
					list.remove(all.get(0));
				}
			}
		} else if (BasePriceRangeParam.SPECIMEN_DISPERSION_RANGE.equals(param.getSpecimenType())) {
			if (count >= param.getSupplierNum()) {
				// The average is taken once over all valid prices, before any removal, and is
				// reused by the extra items and the final range.
				BigDecimal avg = average(priceMap, list);
				// Because && binds tighter than ||, either test alone removes the highest price,
				// and at most one price is removed here.
				if (count >= 2 && param.getHeightSecondFirstDeviationPercent() != null
						&& isHigher(priceMap.get(list.get(count - 1)), priceMap.get(list.get(count - 2)), param.getHeightSecondFirstDeviationPercent(), param.isIncludeHeightSecondFirstDeviationPercent())
						|| param.getHeightAvgDeviationPercent() != null
						&& isHigher(priceMap.get(list.get(count - 1)), avg, param.getHeightAvgDeviationPercent(), param.isIncludeHeightAvgDeviationPercent())) {
					list.remove(count - 1);
				}
				// Items apply in list order. Each removes at most one price from the current low
				// or high end, and the loop stops once fewer than two prices remain.
				for (SpecimenFilterConditionItem item : param.getSpecimenFilterConditionItemList()) {
					if (list.size() < 2) {
						break;
					}
					boolean avgCompare = SpecimenFilterConditionItem.COMPARE_AVG.equals(item.getCompareType());
					if (item.isRemoveLow()) {
						// The comparison target is either the fixed average or the current
						// second-lowest price.
						BigDecimal target = avgCompare ? avg : priceMap.get(list.get(1));
						if (isLower(priceMap.get(list.get(0)), target, item.getDeviationPercent(), item.isInclude())) {
							list.remove(0);
						}
					} else {
						BigDecimal target = avgCompare ? avg : priceMap.get(list.get(list.size() - 2));
						if (isHigher(priceMap.get(list.get(list.size() - 1)), target, item.getDeviationPercent(), item.isInclude())) {
							list.remove(list.size() - 1);
						}
					}
				}
				// The range is avg×(100−min)/100 to avg×(100+max)/100. For example, avg 100, min
				// 10 and max 15 give 90 to 115. A null percent makes that bound the average
				// itself.
				BigDecimal min = percentOf(avg, param.getDispersionFilterMinRange(), true);
				BigDecimal max = percentOf(avg, param.getDispersionFilterMaxRange(), false);
				List<String> inRange = new ArrayList<String>();
				for (String id : list) {
					int low = priceMap.get(id).compareTo(min);
					int high = priceMap.get(id).compareTo(max);
					if ((low > 0 || low == 0 && param.isIncludeDispersionFilterMinRange())
							&& (high < 0 || high == 0 && param.isIncludeDispersionFilterMaxRange())) {
						inRange.add(id);
					}
				}
				list = inRange;
			}
		} else {
			// Covers SPECIMEN_ALL and any type value not matched above.
			if (BasePriceRangeParam.CEILING_PRICE.equals(param.getCeilingType()) && param.getPriceCeiling() != null) {
				List<String> inRange = new ArrayList<String>();
				for (String id : list) {
					// A price equal to the ceiling stays in the sample.
					if (priceMap.get(id).compareTo(param.getPriceCeiling()) <= 0) {
						inRange.add(id);
					}
				}
				list = inRange;
			} else if (BasePriceRangeParam.CEILING_PERCENT.equals(param.getCeilingType()) && count >= param.getSupplierNum()) {
				// The ceiling comes from the average of all valid prices, not of a trimmed list.
				BigDecimal ceiling = percentOf(average(priceMap, list), param.getPriceCeilingPercent(), false);
				int keep = param.getEffectiveSupplierNum() != null ? param.getEffectiveSupplierNum() : 0;
				// Drops the highest prices one by one while they exceed the ceiling, but stops
				// once only keep prices remain. For example, keep 3 with 4 prices above the
				// ceiling leaves 3.
				while (list.size() > keep && list.size() > 0 && priceMap.get(list.get(list.size() - 1)).compareTo(ceiling) > 0) {
					list.remove(list.size() - 1);
				}
			}
		}
		return list;
	}

	/** 由样本算出基准价，保留公式的小数位数 */
	private BigDecimal getBasePrice(Map<String, BigDecimal> priceMap, List<String> specimen) {
		if (specimen.isEmpty()) {
			return null;
		}
		BenchmarkPriceParam param = priceParam.getBasePriceParam();
		// This is the lowest sample price, because each branch of getSpecimen keeps the ascending
		// order.
		BigDecimal minSpecimen = priceMap.get(specimen.get(0));
		BigDecimal base;
		if (BenchmarkPriceParam.BASE_AVG_PRICE.equals(param.getBasePriceType())) {
			// When the sample has fewer than supplierNum prices, the base becomes the lowest
			// sample price lowered by belowFloat%.
			if (param.isUseMinPriceCondition() && param.getSupplierNum() != null && specimen.size() < param.getSupplierNum()) {
				base = percentOf(minSpecimen, param.getBelowFloat(), true);
			} else {
				base = percentOf(average(priceMap, specimen), param.getBasePriceFloat(), param.isDownFloat());
			}
			if (param.isBasePriceUnderMinEvalPrice() && base.compareTo(minSpecimen) < 0) {
				base = minSpecimen;
			}
			// The minimum is over all valid prices, not only the sample, so this floor can differ
			// from the one above.
			BigDecimal minPrice = Collections.min(priceMap.values());
			if (param.isBasePriceUnderMinPrice() && base.compareTo(minPrice) < 0) {
				base = minPrice;
			}
		} else if (BenchmarkPriceParam.BASE_AVG_FLOAT_RANGE.equals(param.getBasePriceType())) {
			// The bands are matched against the number of all valid prices, not the sample size,
			// and the first matching band wins.
			BigDecimal count = new BigDecimal(priceMap.size());
			AvgFloatRangeItem matched = null;
			for (AvgFloatRangeItem item : param.getAvgFloatRangeItemList()) {
				int low = count.compareTo(item.getFloatRangeMin());
				// A null upper bound makes high −1, so the band has no upper limit.
				int high = item.getFloatRangeMax() == null ? -1 : count.compareTo(item.getFloatRangeMax());
				if ((low > 0 || low == 0 && item.isIncludeFloatRangeMin()) && (high < 0 || high == 0 && item.isIncludeFloatRangeMax())) {
					matched = item;
					break;
				}
			}
			BigDecimal avg = average(priceMap, specimen);
			// When no band matches, the out-of-range float applies.
			base = matched != null ? percentOf(avg, matched.getAvgFloat(), matched.isDownFloat())
					: percentOf(avg, param.getOutRangeFolat(), param.isOutRangeFolatDownFloat());
		} else if (BenchmarkPriceParam.EVALUATION_PRICE_SECOND_MIN.equals(param.getEvaluationPriceType()) && specimen.size() > 1) {
			base = priceMap.get(specimen.get(1));
		} else {
			base = minSpecimen;
		}
		// With no point count set, the base price is rounded to two decimals.
		int point = priceParam.getBasePricePoint() != null ? priceParam.getBasePricePoint() : 2;
		return base.setScale(point, RoundingMode.HALF_UP);
	}

	/** 按得分公式算出一个评标价的得分（未折算比重、未保留小数） */
	private BigDecimal getScore(BigDecimal price, BigDecimal fullScore) {
		CalculationParam calc = priceParam.getCalculationParam();
		String type = calc.getCalculationType();
		if (basePrice == null) {
			return BigDecimal.ZERO;
		}
		// Ratio scoring is also used whenever deviation scoring is off. For example, base 90,
		// price 100 and full score 30 give 27.
		if (CalculationParam.CALCULATION_RATIO.equals(type) || !calc.isDeviateType()) {
			return price.signum() > 0 ? basePrice.multiply(fullScore).divide(price, 12, RoundingMode.HALF_UP) : BigDecimal.ZERO;
		}
		// item maps each operand to either the base price or this bidder's price.
		BigDecimal a = item(calc.getMinuend(), price);
		BigDecimal b = item(calc.getSubtrahend(), price);
		BigDecimal deviate;
		if (CalculationParam.CALCULATION_PRICE_DEVIATE.equals(type)) {
			deviate = a.subtract(b);
		} else {
			BigDecimal divisor = item(calc.getDivisor(), price);
			int point = calc.getDeviateRatePoint() != null ? calc.getDeviateRatePoint() : 2;
			// Example: price 110, base 100, with base as divisor gives (110−100)×100/100 = 10.00,
			// a percent rounded to deviateRatePoint. A zero divisor gives zero deviation.
			deviate = divisor.signum() == 0 ? BigDecimal.ZERO : a.subtract(b).multiply(HUNDRED).divide(divisor, point, RoundingMode.HALF_UP);
		}
		// Stage scoring: score = full×(100−deviate)/100, so full 30 with deviation 10 gives 27. A
		// negative deviation gets the full score unless both sides count by absolute value.
		if (CalculationParam.CALCULATION_STAGE_DEVIATE.equals(type)) {
			if (CalculationParam.ABSOLUTE_BOTH.equals(calc.getAbsoluteDeviate())) {
				deviate = deviate.abs();
			} else if (deviate.signum() < 0) {
				return fullScore;
			}
			BigDecimal score = fullScore.multiply(HUNDRED.subtract(deviate)).divide(HUNDRED, 12, RoundingMode.HALF_UP);
			return calc.getDefaultMinScore() != null ? score.max(calc.getDefaultMinScore()) : score;
		}
		if (CalculationParam.CALCULATION_ABSOLUTE.equals(type)) {
			deviate = deviate.abs();
		}
		// The in-range score needs both bounds set, and both ends are inclusive.
		if (calc.getDeviateRangeMin() != null && deviate.compareTo(calc.getDeviateRangeMin()) >= 0
				&& calc.getDeviateRangeMax() != null && deviate.compareTo(calc.getDeviateRangeMax()) <= 0) {
			return calc.getInDeviateRangeScore() != null ? calc.getInDeviateRangeScore() : fullScore;
		}
		BigDecimal baseScore = calc.getOtherDeviateRangeBaseScore() != null ? calc.getOtherDeviateRangeBaseScore() : fullScore;
		// The lower-side list is used only when the deviation is below the range minimum and the
		// type is not absolute; otherwise the higher-side list is used. The magnitude of the
		// deviation is passed either way.
		boolean lower = calc.getDeviateRangeMin() != null && deviate.compareTo(calc.getDeviateRangeMin()) < 0
				&& !CalculationParam.CALCULATION_ABSOLUTE.equals(type);
		return applyItems(baseScore, deviate.abs(), lower ? calc.getLowerDeviateRateList() : calc.getHigherDeviateRateList());
	}

	/**
	 * 分段加减分：偏差超过各段起点的部分（到下一段起点为止），每一个单位加（扣）相应的分，并受界限分限制
	 */
	static BigDecimal applyItems(BigDecimal baseScore, BigDecimal deviate, List<DeviateRateItem> itemList) {
		BigDecimal score = baseScore;
		for (int i = 0; i < itemList.size(); i++) {
			DeviateRateItem item = itemList.get(i);
			// A null start counts as zero.
			BigDecimal start = item.getDeviateRateStart() != null ? item.getDeviateRateStart() : BigDecimal.ZERO;
			// Each segment ends where the next item starts, and the last item is open-ended, so
			// items are expected in ascending start order.
			BigDecimal end = i + 1 < itemList.size() && itemList.get(i + 1).getDeviateRateStart() != null ? itemList.get(i + 1).getDeviateRateStart() : null;
			// Example: deviation 7, with items starting at 0 (unit 1, 0.5 off) and at 5 (unit 1, 1
			// off). The first part is min(7,5)−0 = 5, taking off 2.5; the second part is 7−5 = 2,
			// taking off 2. A base of 30 ends at 25.5.
			BigDecimal part = (end != null ? deviate.min(end) : deviate).subtract(start);
			// Skips a segment the deviation does not reach, and an item with no unit, a zero unit
			// or no value, which also avoids dividing by zero.
			if (part.signum() <= 0 || item.getDeviatePercentUnit() == null || item.getDeviatePercentUnit().signum() == 0
					|| item.getDeviatePercentValue() == null) {
				continue;
			}
			BigDecimal change = part.divide(item.getDeviatePercentUnit(), 12, RoundingMode.HALF_UP).multiply(item.getDeviatePercentValue());
			if (item.isReduceScore()) {
				score = score.subtract(change);
				// The limit score is a floor when deducting and a ceiling when adding, and it is
				// applied after each segment.
				if (item.getDefaultScore() != null) {
					score = score.max(item.getDefaultScore());
				}
			} else {
				score = score.add(change);
				if (item.getDefaultScore() != null) {
					score = score.min(item.getDefaultScore());
				}
			}
		}
		return score;
	}

	private BigDecimal item(String item, BigDecimal price) {
		// Any value other than ITEM_BASE_PRICE, including null, means the bidder's own price.
		return CalculationParam.ITEM_BASE_PRICE.equals(item) ? basePrice : price;
	}

	/** 投标人按评标价由低到高 */
	private static List<String> sortByPrice(final Map<String, BigDecimal> priceMap) {
		List<String> list = new ArrayList<String>(priceMap.keySet());
		// List.sort is stable, so equal prices keep the iteration order of priceMap.
		list.sort((x, y) -> priceMap.get(x).compareTo(priceMap.get(y)));
		return list;
	}

	private static BigDecimal average(Map<String, BigDecimal> priceMap, List<String> list) {
		BigDecimal sum = BigDecimal.ZERO;
		for (String id : list) {
			sum = sum.add(priceMap.get(id));
		}
		// An empty list gives zero instead of a division error.
		return list.isEmpty() ? BigDecimal.ZERO : sum.divide(new BigDecimal(list.size()), 12, RoundingMode.HALF_UP);
	}

	/** value 下浮（down）或上浮 percent%，percent 为空时不浮动 */
	private static BigDecimal percentOf(BigDecimal value, BigDecimal percent, boolean down) {
		if (percent == null) {
			return value;
		}
		// Example: 200 lowered by 10 gives 200×90/100 = 180.
		BigDecimal rate = down ? HUNDRED.subtract(percent) : HUNDRED.add(percent);
		return value.multiply(rate).divide(HUNDRED, 12, RoundingMode.HALF_UP);
	}

	/** price 是否高于 target 的 percent%（include 时含等于） */
	private static boolean isHigher(BigDecimal price, BigDecimal target, BigDecimal percent, boolean include) {
		if (percent == null) {
			return false;
		}
		// Compares against the target raised by percent; a null percent never counts as higher.
		int c = price.compareTo(percentOf(target, percent, false));
		return c > 0 || include && c == 0;
	}

	/** price 是否低于 target 的 percent%（include 时含等于） */
	private static boolean isLower(BigDecimal price, BigDecimal target, BigDecimal percent, boolean include) {
		if (percent == null) {
			return false;
		}
		// Compares against the target lowered by percent; a null percent never counts as lower.
		int c = price.compareTo(percentOf(target, percent, true));
		return c < 0 || include && c == 0;
	}
}
