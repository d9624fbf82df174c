/*
 * Looks up one dictionary value by its code with a linear scan and returns the first match.
 * Currency codes are searched in the currency list, and a match is copied into a new
 * DictionaryValue; every other dictionary is searched in its own value list.
 */
package com.gx.utils;

import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.price.Currency;
import com.gx.obe.web.service.BaseDictionaryValueService;

/**
 * 数据字典的取值：字典 CURRENCY（币种）取自币种表 currency，其他字典取自 dictionary_value
 */
public class DictionaryUtils {

	/** 币种字典的代码 */
	private static final String CURRENCY = "CURRENCY";

	/**
	 * 字典中某代码的值
	 * @param dictCode 字典代码，如 CURRENCY
	 * @param dictValueCode 值的代码，如 USD
	 * @return 没有时为 null
	 */
	public static DictionaryValue getDictValue(String dictCode, String dictValueCode) {
		BaseDictionaryValueService dictionaryValueService = new BaseDictionaryValueService();
		if (CURRENCY.equals(dictCode)) {
			for (Currency currency : dictionaryValueService.getCurrencyDictionaryList()) {
				// A null dictValueCode never matches here or below, so the result is null.
				if (currency.getCurrencyCode().equals(dictValueCode)) {
					DictionaryValue dictionaryValue = new DictionaryValue();
					dictionaryValue.setId(currency.getId());
					dictionaryValue.setDictCode(CURRENCY);
					dictionaryValue.setDictValueCode(currency.getCurrencyCode());
					dictionaryValue.setDictValueName(currency.getCurrencyName());
					dictionaryValue.setSortNo(currency.getSortNo());
					return dictionaryValue;
				}
			}
			return null;
		}
		for (DictionaryValue dictionaryValue : dictionaryValueService.getDictionaryValueList(dictCode)) {
			if (dictionaryValue.getDictValueCode().equals(dictValueCode)) {
				return dictionaryValue;
			}
		}
		return null;
	}
}
