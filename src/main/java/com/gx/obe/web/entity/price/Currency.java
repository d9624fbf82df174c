/*
 * Models a currency together with the price units allowed for it, stored as one comma-joined
 * string. addPriceUnit appends to that string and getPriceUnitList splits it back, so the order
 * units were added is the order returned.
 */
package com.gx.obe.web.entity.price;

import java.util.ArrayList;
import java.util.List;

/**
 * 币种及其可用的价格单位
 */
public class Currency {

	/** 价格单位之间的分隔符 */
	private static final String UNIT_SEPARATOR = ",";

	/** 主键 */
	private String id;

	/** 币种代码，如 CNY */
	private String currencyCode;

	/** 币种名称，如 人民币 */
	private String currencyName;

	/** 可用的价格单位，以逗号分隔，如 元,万元 */
	private String priceUnits;

	/** 排序 */
	private Integer sortNo;

	/** 加一个可用的价格单位 */
	public void addPriceUnit(String priceUnit) {
		// The first unit gets no leading comma. For example, null plus "元" gives "元", then plus
		// "万元" gives "元,万元". Nothing checks for duplicates or for commas inside the unit, so
		// adding "元" twice lists it twice.
		priceUnits = priceUnits == null || priceUnits.length() == 0 ? priceUnit : priceUnits + UNIT_SEPARATOR + priceUnit;
	}

	/** 可用的价格单位（按加入的先后） */
	public List<String> getPriceUnitList() {
		List<String> list = new ArrayList<String>();
		if (priceUnits != null) {
			// Splitting on the comma, trimming each piece and dropping blank pieces means stored
			// text like "元, ,万元" yields [元, 万元]. Null or empty text yields an empty list.
			for (String unit : priceUnits.split(UNIT_SEPARATOR)) {
				if (unit.trim().length() > 0) {
					list.add(unit.trim());
				}
			}
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getPriceUnits() {
		return priceUnits;
	}

	public void setPriceUnits(String priceUnits) {
		this.priceUnits = priceUnits;
	}

	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
}
