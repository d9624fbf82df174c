/*
 * Converts each bid line's price into the evaluation currency in two passes. First, every line
 * that needs converting is checked for a rate; prices are computed only if all have one. The lines
 * are then saved before each bidder's total is written to their opening result. The evaluation
 * currency is the rule's evaluation currency, else its bid currency, else null.
 * ExchangeRateListener is a callback type for converting after a rate is set.
 */
package com.gx.utils;

import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierOpeningResultService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 币种汇率换算：把各投标人的分项报价按汇率换算成评标币种（评标规则的评标币种，未设置时为报价币种）的评标价
 */
public class ExchangeRateUitls {

	/**
	 * 汇率设置后的换算
	 */
	public interface ExchangeRateListener {
		/**
		 * @param bidPriceResultList 要换算的分项报价
		 * @param exchangeRate 设置的汇率
		 * @return 换算成功时为 true
		 */
		boolean exchangeRate(List<BidPriceResult> bidPriceResultList, ExchangeRate exchangeRate);
	}

	/**
	 * 按汇率换算并保存评标价：评标币种的分项，评标价为其评标价（没有时为最终报价）；其他币种的分项，
	 * 评标价为换算前的评标价（保存在 evaluationPriceOriginal，再次换算时仍从它算起）乘以汇率，保留到分。
	 * 投标人的评标价为其计入总价的分项的评标价之和。有币种未设置汇率时不换算
	 * @param tenderProject 项目（标段）
	 * @param bidPriceResultList 项目（标段）的分项报价
	 * @param exchangeRate 汇率，可为空
	 * @return 出错时为错误信息，成功时为 null
	 */
	public static String exchangeRate(TenderProjectEntity tenderProject, List<BidPriceResult> bidPriceResultList,
			ExchangeRate exchangeRate) {
		TenderProjectRuleEntity projectRule = new ProjectRuleService().getProjectRule(tenderProject.getId());
		String evalCurrencyCode = null;
		if (projectRule != null) {
			evalCurrencyCode = StringUtils.isNotEmpty(projectRule.getEvalCurrencyCode())
					? projectRule.getEvalCurrencyCode() : projectRule.getCurrencyCode();
		}
		// No rate object means an empty map, so any line that needs converting fails the check
		// below.
		Map<String, BigDecimal> rateMap = exchangeRate == null ? new LinkedHashMap<String, BigDecimal>()
				: exchangeRate.getExchangeRateMap();
		// 先检查各币种都有汇率
		for (BidPriceResult bidPriceResult : bidPriceResultList) {
			String currencyCode = bidPriceResult.getCurrencyCode();
			// Nothing is changed or saved when a rate is missing; the message names the first such
			// currency in list order.
			if (isForeign(currencyCode, evalCurrencyCode) && rateMap.get(currencyCode) == null) {
				return "币种“" + (StringUtils.isNotEmpty(bidPriceResult.getCurrencyName())
						? bidPriceResult.getCurrencyName() : currencyCode) + "”未设置汇率，请先设置汇率！";
			}
		}
		// 换算，并累计各投标人计入总价的评标价
		Map<String, BigDecimal> supplierTotalMap = new LinkedHashMap<String, BigDecimal>();
		for (BidPriceResult bidPriceResult : bidPriceResultList) {
			String currencyCode = bidPriceResult.getCurrencyCode();
			BigDecimal originalPrice = bidPriceResult.getEvaluationPriceOriginal();
			// A price saved by an earlier conversion is the starting point, so converting again
			// does not compound: 1000 USD at 7.1 and then at 7.2 gives 7200.00, not 7.2 × 7100.
			if (originalPrice == null) {
				originalPrice = bidPriceResult.getEvaluationPrice() != null ? bidPriceResult.getEvaluationPrice()
						: bidPriceResult.getBidPrice(bidPriceResult.getFinalBidPrice());
			}
			if (isForeign(currencyCode, evalCurrencyCode)) {
				BigDecimal evaluationPrice = BigDecimalUtils.mul(originalPrice, rateMap.get(currencyCode));
				bidPriceResult.setEvaluationPriceOriginal(originalPrice);
				// Rounded half up to cents, e.g. 123.45 × 6.789 = 838.10205 gives 838.10.
				bidPriceResult.setEvaluationPrice(evaluationPrice == null ? null : evaluationPrice.setScale(2, RoundingMode.HALF_UP));
			} else {
				// A line in the evaluation currency, or with no currency, drops any saved
				// original; a line converted before gets its pre-conversion price back.
				bidPriceResult.setEvaluationPriceOriginal(null);
				bidPriceResult.setEvaluationPrice(originalPrice);
			}
			// Only lines flagged 01 that have a price are summed per supplier; a supplier with no
			// such line stays out of the map and keeps its stored evaluation price.
			if ("01".equals(bidPriceResult.getToinTotal()) && bidPriceResult.getEvaluationPrice() != null) {
				supplierTotalMap.put(bidPriceResult.getSupplierId(), BigDecimalUtils
						.add(supplierTotalMap.get(bidPriceResult.getSupplierId()), bidPriceResult.getEvaluationPrice()));
			}
		}
		if (!new BidPriceResultService().batchUpdateProperty(bidPriceResultList,
				new String[] { "evaluationPrice", "evaluationPriceOriginal" })) {
			return "保存分项报价的评标价失败！";
		}
		SupplierOpeningResultService supplierOpeningResultService = new SupplierOpeningResultService();
		for (Map.Entry<String, BigDecimal> entry : supplierTotalMap.entrySet()) {
			SupplierOpeningResult supplierOpeningResult = supplierOpeningResultService
					.getSupplierOpeningResult(tenderProject.getId(), entry.getKey());
			// A supplier with no opening result is skipped; the first failed update stops the
			// loop, and the suppliers before it stay written.
			if (supplierOpeningResult != null) {
				supplierOpeningResult.setEvaluationPrice(entry.getValue());
				if (!supplierOpeningResultService.updateAssignProperty(supplierOpeningResult, new String[] { "evaluationPrice" })) {
					return "保存投标人的评标价失败！";
				}
			}
		}
		return null;
	}

	/** 是否是要换算的币种：有币种且不是评标币种 */
	private static boolean isForeign(String currencyCode, String evalCurrencyCode) {
		// With a null evaluation currency, every line that has a currency counts as foreign.
		return StringUtils.isNotEmpty(currencyCode) && !currencyCode.equals(evalCurrencyCode);
	}
}
