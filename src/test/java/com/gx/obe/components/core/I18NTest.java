/*
 * Checks that I18N.getString picks wording by tender type code: 01 gives 标段, 04 gives 投标人, 02
 * gives 包, 03 gives 供应商 and 05 gives 标项. A null or unknown type such as 99 falls back to the
 * default wording, and billFactor takes no type.
 */
package com.gx.obe.components.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 随项目类型变化的称呼（项目列表、标段列表的“标段：”“投标人：”等）
 */
public class I18NTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void wordingFollowsTheTenderType() {
		// 建设工程
		assertEquals("标段", I18N.getString("subPackage", "01"));
		assertEquals("投标人", I18N.getString("supplierName", "04"));
		// 政府采购
		assertEquals("包", I18N.getString("subPackage", "02"));
		assertEquals("供应商", I18N.getString("supplierName", "03"));
		// 企业采购
		assertEquals("标项", I18N.getString("subPackage", "05"));
		// 类型未知或为空时用默认称呼
		assertEquals("标段", I18N.getString("subPackage", null));
		assertEquals("投标人", I18N.getString("supplierName", "99"));
		// 与类型无关的称呼
		assertEquals("清单", I18N.getString("billFactor"));
	}
}
