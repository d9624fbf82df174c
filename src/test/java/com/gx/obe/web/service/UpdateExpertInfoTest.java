/*
 * Tests how UserService.updateExpertInfo points an existing expert record at an account downloaded
 * from the platform. env seeds users U1 (with an id card) and U2 (account lisi), plus two expert
 * rows, E1 and E2 on P1, both belonging to U1. The single test first replaces E1 using the account
 * lisi, which already exists, and then replaces E2 using wangwu, which does not exist. Between the
 * two calls it checks that E2 and U1 were not touched.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.expert.ExpertService;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UpdateExpertDialog 的“更新”：用从交易平台下载的专家替换项目中的一位专家
 */
public class UpdateExpertInfoTest {

	private static final UserService userService = new UserService();
	private static final ExpertService expertService = new ExpertService();

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			st.execute("insert into auth_user (id, user_account, user_name, user_idcard, user_type, use_status) values"
					+ " ('U1', 'zhangsan', '张三', '450101198001010011', '02', '01'),"
					+ " ('U2', 'lisi', '李四（旧）', null, '02', '01')");
			st.execute("insert into expert (id, project_id, tender_id, user_id, is_leader, eval_bid_type) values"
					+ " ('E1', 'P1', 'P1', 'U1', '0', 2), ('E2', 'P1', 'P1', 'U1', '0', 2)");
		}
	}

	@Test
	void theReplacedExpertPointsToTheDownloadedAccount() {
		// 系统中已有该账号：更新该用户的信息，原专家记录改为该用户
		Expert downloaded = downloaded("lisi", "李四", "1", 4);
		// The existing user found by account is passed as the third argument; passing null, as in
		// the second call, means no such account exists.
		AuthUser existing = userService.getUserByIdOrAccont("lisi", null);
		assertTrue(userService.updateExpertInfo(downloaded, expertService.findById("E1"), existing));
		Expert replaced = expertService.findById("E1");
		// E1 now belongs to U2 and takes isLeader and evalBidType from the downloaded record. U2's
		// stored name is replaced by the downloaded name.
		assertEquals("U2", replaced.getUserId());
		assertEquals("1", replaced.getIsLeader());
		assertEquals(Integer.valueOf(4), replaced.getEvalBidType());
		assertEquals("李四", userService.findById("U2").getUserName());
		// E2, which still belongs to U1, is unaffected by replacing E1.
		assertEquals("U1", expertService.findById("E2").getUserId());

		// 没有该账号：新建专家用户并授予专家角色
		assertTrue(userService.updateExpertInfo(downloaded("wangwu", "王五", null, 8), expertService.findById("E2"), null));
		Expert created = expertService.findById("E2");
		assertNotEquals("U1", created.getUserId());
		assertEquals("0", created.getIsLeader());
		AuthUser user = userService.findById(created.getUserId());
		assertEquals("wangwu", user.getUserAccount());
		assertEquals("02", user.getUserType());
		assertEquals("EXPERT", userService.getUserRoleList("01", user.getId(), "EXPERT").get(0).getRoleCode());
		// Creating wangwu leaves U1 and its id-card lookup unchanged.
		assertEquals("张三", userService.getUserByIdCard("450101198001010011").getUserName());
	}

	/**
	 * Builds an unsaved Expert with a nested AuthUser carrying the account, name and a fixed
	 * password value, plus isLeader and evalBidType.
	 */
	private static Expert downloaded(String account, String userName, String isLeader, int evalBidType) {
		AuthUser user = new AuthUser();
		user.setUserAccount(account);
		user.setUserName(userName);
		user.setUserPassword("e14fcd72fc01736928c70c08a0328de5");
		Expert expert = new Expert();
		expert.setUser(user);
		expert.setIsLeader(isLeader);
		expert.setEvalBidType(evalBidType);
		return expert;
	}
}
