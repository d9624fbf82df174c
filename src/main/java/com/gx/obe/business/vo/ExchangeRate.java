/*
 * Holds currency codes mapped to rates in insertion order; the setter replaces null with an empty
 * LinkedHashMap, so the getter never returns null, while a non-null argument is stored as that
 * same map.
 */
package com.gx.obe.business.vo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 项目（标段）的币种汇率：键为报价币种代码（如 USD），值为 1 单位该币种折合评标币种的数额。
 * 保存在评标规则的参数 exchangeRate 中（TenderProjectRuleEntity.getParamByKey("exchangeRate")）
 */
public class ExchangeRate {

	/** 币种代码 → 汇率 */
	private Map<String, BigDecimal> exchangeRateMap = new LinkedHashMap<String, BigDecimal>();

	public Map<String, BigDecimal> getExchangeRateMap() {
		return exchangeRateMap;
	}

	public void setExchangeRateMap(Map<String, BigDecimal> exchangeRateMap) {
		this.exchangeRateMap = exchangeRateMap == null ? new LinkedHashMap<String, BigDecimal>() : exchangeRateMap;
	}
}
