/*
 * Tests UserLogin.loginUser against the seeded database: success returns a true result and sets
 * Constants.USER, failure returns false with an account-or-password message and leaves it null.
 * Constants.USER is static, so it is cleared before each test to keep one test's login from
 * leaking into the next.
 */
package com.gx.obe.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.components.core.Constants;
import com.gx.obe.enttiytdo.BooleanResultDO;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserLoginTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@BeforeEach
	void noUser() {
		Constants.USER = null;
	}

	@Test
	void seedAdminLogsInWithDefaultPassword() {
		BooleanResultDO result = new UserLogin().loginUser("admin", "123456");
		assertTrue(result.isStatus());
		assertEquals("admin", Constants.USER.getUserAccount());
		// The seeded admin still uses the default password, flagged as "01".
		assertEquals("01", Constants.USER.getDefaultPassword());
	}

	@Test
	void wrongPasswordOrUnknownAccountIsRefused() {
		BooleanResultDO wrongPassword = new UserLogin().loginUser("admin", "1234567");
		assertFalse(wrongPassword.isStatus());
		assertTrue(wrongPassword.getStrMessage().contains("账号或密码错误"));
		BooleanResultDO unknown = new UserLogin().loginUser("nobody", "123456");
		assertFalse(unknown.isStatus());
		assertTrue(unknown.getStrMessage().contains("账号或密码错误"));
		// Both refusals carry the same message and neither sets the current user.
		assertNull(Constants.USER);
	}

	@Test
	void sameAccountLogsInAsTheUserWhosePasswordMatches() {
		UserService userService = new UserService();
		AuthUser first = new AuthUser();
		first.setUserAccount("worker");
		// Passwords are stored as MD5 hashes; two users share one account name, and login must
		// pick the row whose hash matches the typed password.
		first.setUserPassword(MD5Utils.getMD5String("first"));
		userService.saveOrUpdate(first);
		AuthUser second = new AuthUser();
		second.setUserAccount("worker");
		second.setUserPassword(MD5Utils.getMD5String("第二个密码"));
		userService.saveOrUpdate(second);

		assertTrue(new UserLogin().loginUser("worker", "第二个密码").isStatus());
		assertEquals(second.getId(), Constants.USER.getId());
	}
}
