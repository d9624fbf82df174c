/*
 * Checks an account and password against the stored users and records the matching user as the
 * logged-in one.
 */
package com.gx.obe.business;

import com.gx.obe.components.core.Constants;
import com.gx.obe.enttiytdo.BooleanResultDO;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.util.List;

/**
 * 账号密码登录
 */
public class UserLogin {

	private UserService userService = new UserService();

	/**
	 * 按账号查找用户，比对密码的 MD5；成功时把该用户设为当前登录用户 Constants.USER
	 */
	public BooleanResultDO loginUser(String account, String password) {
		String md5Password = MD5Utils.getMD5String(password);
		List<AuthUser> userList = userService.getUserAllByUserAccount(account);
		// Several users may share one account; the first one whose stored hash matches, ignoring
		// case, is logged in.
		for (AuthUser user : userList) {
			if (md5Password.equalsIgnoreCase(user.getUserPassword())) {
				Constants.USER = user;
				return new BooleanResultDO(true, null);
			}
		}
		// Returned both for an unknown account (empty list) and for a wrong password, with the
		// same message.
		return new BooleanResultDO(false, "账号或密码错误，请重新输入！");
	}
}
