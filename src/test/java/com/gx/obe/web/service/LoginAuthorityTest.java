/*
 * Checks the role rules used at login. managementRoles repeats the login steps: add the default
 * EVALUATION_MANAGER role, then list the management roles. Admin gets two roles in a fixed order.
 * A user with no role gets EVALUATION_MANAGER exactly once. A user who holds the expert role gets
 * none and passes valLoginAuthority for "01" but not for "00". CA login finds a user by name and
 * by a certificate serial taken from the user's binding list.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.AuthUserRole;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LoginDialog.getAuthRole / valCaLoginUser 的角色规则
 */
class LoginAuthorityTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final UserService userService = new UserService();
	private final UserRoleService userRoleService = new UserRoleService();

	/** 登录时的做法：先补默认角色，再取评标管理端的角色 */
	private List<AuthRole> managementRoles(String userId) {
		// The role is added before the query, so a user without roles already sees
		// EVALUATION_MANAGER on the first call.
		userRoleService.initUserRole(userId, "EVALUATION_MANAGER");
		return userService.getUserRoleList("00", userId, "SYSTEM_MANAGER");
	}

	private AuthUser newUser(String account) {
		AuthUser user = new AuthUser();
		user.setUserAccount(account);
		user.setUseStatus("01");
		// The tests read getId after this save, so they expect saveOrUpdate to fill in the id.
		userService.saveOrUpdate(user);
		return user;
	}

	@Test
	void adminHasTwoManagementRolesToChooseFrom() {
		List<AuthRole> roles = managementRoles("admin");
		assertEquals(2, roles.size());
		assertEquals("SYSTEM_MANAGER", roles.get(0).getRoleCode());
		assertEquals("EVALUATION_MANAGER", roles.get(1).getRoleCode());
		assertTrue(userService.valLoginAuthority("admin", "00"));
	}

	@Test
	void userWithoutRolesGetsEvaluationManagerOnce() {
		AuthUser user = newUser("noRole");
		// Before the default role is added, this user has no authority for "00".
		assertFalse(userService.valLoginAuthority(user.getId(), "00"));
		List<AuthRole> roles = managementRoles(user.getId());
		assertEquals(1, roles.size());
		assertEquals("EVALUATION_MANAGER", roles.get(0).getRoleCode());
		// 第二次登录不再重复授予
		assertEquals(1, managementRoles(user.getId()).size());
		assertTrue(userService.valLoginAuthority(user.getId(), "00"));
	}

	@Test
	void expertGetsNoManagementRole() {
		AuthUser expert = newUser("expert");
		AuthUserRole userRole = new AuthUserRole();
		userRole.setUserId(expert.getId());
		userRole.setRoleId("ROLE_EXPERT");
		userRoleService.saveOrUpdate(userRole);

		// The test expects initUserRole to add nothing for a user who already holds a role, here
		// ROLE_EXPERT.
		assertTrue(managementRoles(expert.getId()).isEmpty());
		assertFalse(userService.valLoginAuthority(expert.getId(), "00"));
		assertTrue(userService.valLoginAuthority(expert.getId(), "01"));
	}

	/** CA 登录按绑定列表中的证书序号找用户（CABindingDialog 存“厂商名称_证书序号;…”） */
	@Test
	void caLoginFindsTheCertificateInTheBindingList() {
		AuthUser user = newUser("ca_user");
		user.setUserName("张三");
		user.setBindingCa("广西CA_12345;北京CA_678");
		userService.saveOrUpdate(user);
		assertEquals(user.getId(), userService.caLogin("张三", "678").getId());
		assertEquals(null, userService.caLogin("张三", "67"));
		assertEquals(null, userService.caLogin("李四", "678"));
	}
}
