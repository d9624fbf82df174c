/*
 * Checks the BigDecimalUtils rules that score and price code depends on: how null operands
 * propagate through add, sub, mul and div, how quotients are rounded and printed, and how
 * compareTo orders values and nulls.
 */
package com.gx.obe.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 分值、金额运算中调用方依赖的规则
 */
public class BigDecimalUtilsTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void missingScoresDoNotBreakTheSum() {
		// 同 ScoreFactorsManagerComposite：有比重的因素按 分值×比重/100 累加，分值未填的不计
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal[][] factors = { { new BigDecimal(30), new BigDecimal(50) }, { null, new BigDecimal(20) },
				{ new BigDecimal(10), null } };
		for (BigDecimal[] factor : factors) {
			if (factor[1] != null) {
				total = BigDecimalUtils.add(total, BigDecimalUtils.div(BigDecimalUtils.mul(factor[0], factor[1]), new BigDecimal(100)));
			} else {
				total = BigDecimalUtils.add(total, factor[0]);
			}
		}
		// compareTo is used instead of equals so that the scale of the result does not matter.
		assertEquals(0, new BigDecimal(25).compareTo(total));
		// 评标价与报价都没有时没有调整金额
		assertNull(BigDecimalUtils.sub(null, null));
		// A null operand next to a value counts as zero, so null − 100 gives −100.
		assertEquals(new BigDecimal("-100"), BigDecimalUtils.sub(null, new BigDecimal("100")));
	}

	@Test
	void quotientsArePlainAndRounded() {
		// 导出价格指标：偏差范围（元）换算成万元写入 XML
		assertEquals("0.05", ObjectUtils.getObjString(BigDecimalUtils.div(new BigDecimal(500), new BigDecimal(10000))));
		assertEquals("100", ObjectUtils.getObjString(BigDecimalUtils.div(new BigDecimal("10000.00"), new BigDecimal(100))));
		// Quotients are rounded to 10 decimal places.
		assertEquals("0.3333333333", BigDecimalUtils.div(BigDecimal.ONE, new BigDecimal(3)).toPlainString());
		// Division by zero, or a null operand, gives null instead of throwing.
		assertNull(BigDecimalUtils.div(BigDecimal.ONE, BigDecimal.ZERO));
		assertNull(BigDecimalUtils.div(null, new BigDecimal(10000)));
	}

	@Test
	void scoresCompareByValue() {
		// 应用到其他标段：分值相同（小数位不同）的指标可勾选
		assertEquals(0, BigDecimalUtils.compareTo(new BigDecimal("10"), new BigDecimal("10.00")));
		// Two nulls compare equal, and null sorts below any value.
		assertEquals(0, BigDecimalUtils.compareTo(null, null));
		assertEquals(-1, BigDecimalUtils.compareTo(null, BigDecimal.ZERO));
		assertEquals(1, BigDecimalUtils.compareTo(BigDecimal.ONE, null));
	}
}
