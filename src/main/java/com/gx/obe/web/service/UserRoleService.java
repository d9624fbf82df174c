package com.gx.obe.web.service;

import com.gx.security.NowTimeUtils;
import com.gx.obe.web.entity.auth.AuthUserRole;

/**
 * 用户的角色
 */
public class UserRoleService extends BaseService<AuthUserRole> {

	public UserRoleService() {
		super(AuthUserRole.class);
	}

	/** 用户还没有任何角色时，授予角色 roleCode */
	public boolean initUserRole(String userId, String roleCode) {
		if (!list("user_id = ?", userId).isEmpty()) {
			return false;
		}
		Object roleId = queryValue("select id from auth_role where role_code = ?", roleCode);
		if (roleId == null) {
			return false;
		}
		AuthUserRole userRole = new AuthUserRole();
		userRole.setUserId(userId);
		userRole.setRoleId((String) roleId);
		userRole.setCreateTime(NowTimeUtils.getNowDate());
		return insertEntity(userRole);
	}
}
