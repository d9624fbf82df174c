/*
 * Maps price-unit codes to their Chinese names and back by scanning the constants, filtered by the
 * type field.
 */
package com.gx.obe.components.core.enumeration;

/**
 * 通用的代码及其中文名称：价格单位类型（priceUnitType）
 */
public enum CommonEnum {

	/** 价格单位 00：元 */
	PRICE_UNIT_YUAN("priceUnitType", "00", "元"),
	/** 价格单位 01：万元 */
	PRICE_UNIT_TEN_THOUSAND_YUAN("priceUnitType", "01", "万元"),
	/** 价格单位 02：%（费率报价） */
	PRICE_UNIT_PERCENT("priceUnitType", "02", "%");

	/** 代码的类别 */
	private final String type;

	/** 代码 */
	private final String code;

	/** 中文名称 */
	private final String name;

	private CommonEnum(String type, String code, String name) {
		this.type = type;
		this.code = code;
		this.name = name;
	}

	/** 价格单位类型的中文名称，如 "01" 为“万元”；未知时为 null */
	public static String getPriceUintCN(String priceUnitType) {
		for (CommonEnum value : values()) {
			// Calling equals on the constant's code means a null argument matches nothing and
			// returns null.
			if (value.type.equals("priceUnitType") && value.code.equals(priceUnitType)) {
				return value.name;
			}
		}
		return null;
	}

	/** 价格单位（中文名称）的类型代码，如“万元”为 "01"；未知时为 null */
	public static String getPriceUnitType(String priceUnitCN) {
		for (CommonEnum value : values()) {
			// Reverse lookup by display name: “元” gives "00". MoneyUtils uses this to tell which
			// unit a price uses.
			if (value.type.equals("priceUnitType") && value.name.equals(priceUnitCN)) {
				return value.code;
			}
		}
		return null;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
