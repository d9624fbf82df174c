/*
 * Loads every row of the currency table, ordered by sort_no, through the inherited query helper,
 * returning each row as a Currency.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.price.Currency;

import java.util.List;

/**
 * 数据字典：字典的值（getDictionaryValueList），以及币种字典（币种表 currency）。
 * 与 DictionaryValueService 是同一服务，本类是其完整的形式。
 */
public class BaseDictionaryValueService extends DictionaryValueService {

	/** 全部币种（按排序），各带可用的价格单位 */
	public List<Currency> getCurrencyDictionaryList() {
		return query(Currency.class, "select * from currency order by sort_no");
	}
}
