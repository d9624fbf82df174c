/*
 * Checks MoneyUtils conversions between amounts stored in yuan and text shown or typed in the
 * rule's price unit. 万元 divides by 10000 on display and multiplies back on input, while 元 and a
 * null unit leave the amount as it is. % shows the number with no conversion, and text that is not
 * a number parses to null instead of throwing.
 */
package com.gx.obe.components.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 标书费、保证金表格中金额的显示与录入：金额以元保存，按评标价单位（元、万元）显示、录入
 */
public class MoneyUtilsTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void amountsAreShownAndEnteredInTheRulesUnit() {
		BigDecimal fee = new BigDecimal("1234.5");
		assertEquals("1234.50", MoneyUtils.getMoneyFormatByUnit(fee, "元"));
		// 1234.5 / 10000 = 0.12345 keeps all five decimals, while 500000 / 10000 = 50 is padded to
		// two, giving 50.00.
		assertEquals("0.12345", MoneyUtils.getMoneyFormatByUnit(fee, "万元"));
		assertEquals("50.00", MoneyUtils.getMoneyFormatByUnit(new BigDecimal(500000), "万元"));
		assertEquals("0.12345万元", MoneyUtils.getMoneyWidthUnit(fee, "万元"));
		// 未设单位按元
		assertEquals("1234.50", MoneyUtils.getMoneyFormatByUnit(fee, null));
		assertEquals("", MoneyUtils.getMoneyFormatByUnit(null, "元"));

		// 录入的数按单位换算成元
		assertEquals(0, new BigDecimal("5000").compareTo(MoneyUtils.getMoneyFromText("0.5", "万元")));
		assertEquals(0, new BigDecimal("1234.5").compareTo(MoneyUtils.getMoneyFromText("1,234.5", "元")));
		// 显示的文字再录入时金额不变（万元精确到分）
		BigDecimal cents = new BigDecimal("98765.43");
		// 98765.43 yuan shows as 9.876543 万元, and parsing that text back must give exactly
		// 98765.43.
		assertEquals(0, cents.compareTo(MoneyUtils.getMoneyFromText(MoneyUtils.getMoneyFormatByUnit(cents, "万元"), "万元")));
	}

	@Test
	void textThatIsNoNumberGivesNoAmount() {
		// 表格编辑后直接换算，不能抛出异常
		assertNull(MoneyUtils.getMoneyFromText("五百", "元"));
		assertNull(MoneyUtils.getMoneyFromText("  ", "万元"));
		assertNull(MoneyUtils.getMoneyFromText(null, "元"));
		// 报价表先取出数字部分
		assertEquals("1234.5", MoneyUtils.extractDigits("1,234.5万元"));
		assertEquals(0, new BigDecimal("12345000").compareTo(
				MoneyUtils.getMoneyFromText(MoneyUtils.extractDigits("1,234.5万元"), "万元")));
	}

	@Test
	void ratesAreNotConverted() {
		assertEquals("%", MoneyUtils.PRICE_PERENT);
		// No conversion for %, but trailing zeros are trimmed: 3.500 shows as 3.5 and 100.00 as
		// 100.
		assertEquals("3.5", MoneyUtils.getMoneyFormatByUnit(new BigDecimal("3.500"), MoneyUtils.PRICE_PERENT));
		assertEquals("100", MoneyUtils.getMoneyFormatByUnit(new BigDecimal("100.00"), MoneyUtils.PRICE_PERENT));
		assertEquals(0, new BigDecimal("3.5").compareTo(MoneyUtils.getMoneyFromText("3.5", MoneyUtils.PRICE_PERENT)));
	}
}
