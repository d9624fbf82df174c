/*
 * Checks SpellHelper.getEname. It turns each Chinese character into the lowercase first letter of
 * its pinyin, lowercases Latin letters, keeps digits and drops every other character, so a string
 * made only of such characters gives an empty string.
 */
package com.gx.obe.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 拼音首字母：专家、人员的账号由姓名生成，项目按名称首字母查询
 */
public class SpellHelperTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void initialsOfChineseNames() {
		assertEquals("zs", SpellHelper.getEname("张三"));
		assertEquals("lxm", SpellHelper.getEname("李晓明"));
		assertEquals("oyf", SpellHelper.getEname("欧阳峰"));
		assertEquals("zwq", SpellHelper.getEname("赵文强"));
		// 各分界处的字：啊（a 的第一个字）、座（z 的最后一个字）、芭（b 的第一个字）
		assertEquals("azb", SpellHelper.getEname("啊座芭"));
	}

	@Test
	void keepsLettersAndDigitsAndDropsOtherCharacters() {
		// The hyphen and the full-width brackets are dropped: GXZC gives gxzc, 2024 stays, and
		// 物业服务 gives wyfw.
		assertEquals("gxzc2024wyfw", SpellHelper.getEname("GXZC-2024（物业服务）"));
		assertEquals("", SpellHelper.getEname("·"));
	}
}
