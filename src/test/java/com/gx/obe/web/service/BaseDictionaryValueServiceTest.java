/*
 * Checks what BaseDictionaryValueService returns for the currency drop-down of the rule page, each
 * currency with its price units, and the values of a dictionary looked up by its code, in the
 * order returned.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.components.core.enumeration.CommonEnum;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.price.Currency;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标规则页的币种与单位下拉框的数据，以及按字典代码取字典值
 */
public class BaseDictionaryValueServiceTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void currenciesComeWithTheirPriceUnits() {
		BaseDictionaryValueService service = new BaseDictionaryValueService();
		List<Currency> currencyList = service.getCurrencyDictionaryList();
		assertEquals("CNY", currencyList.get(0).getCurrencyCode());
		assertEquals("人民币", currencyList.get(0).getCurrencyName());
		// 与 ProjectRuleComposite 没有币种时补上的人民币相同的单位
		Currency fallback = new Currency();
		fallback.addPriceUnit(CommonEnum.getPriceUintCN("00"));
		fallback.addPriceUnit(CommonEnum.getPriceUintCN("01"));
		assertEquals(fallback.getPriceUnitList(), currencyList.get(0).getPriceUnitList());
		assertEquals(List.of("元", "万元"), fallback.getPriceUnitList());
		// The six currency codes must come back in exactly this order, with CNY first.
		assertEquals(List.of("CNY", "USD", "EUR", "HKD", "JPY", "GBP"),
				currencyList.stream().map(Currency::getCurrencyCode).toList());

		// Dictionary values are checked by code and in order.
		List<DictionaryValue> caTypes = service.getDictionaryValueList("CA_TYPE");
		assertEquals(List.of("GXCA", "BJCA", "CFCA"), caTypes.stream().map(DictionaryValue::getDictValueCode).toList());
	}
}
