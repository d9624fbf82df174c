/*
 * Grants roles to a user by role code, looking each code up in auth_role, and bulk-inserts
 * prepared rows.
 */
package com.gx.obe.web.service;

import com.gx.security.NowTimeUtils;
import com.gx.obe.web.entity.auth.AuthUserRole;

import java.util.List;

/**
 * 用户的角色
 */
public class UserRoleService extends BaseService<AuthUserRole> {

	public UserRoleService() {
		super(AuthUserRole.class);
	}

	/** 用户还没有任何角色时，授予角色 roleCode */
	public boolean initUserRole(String userId, String roleCode) {
		// Grants the role only if the user has no role rows; a user with any role gets false and
		// nothing is written.
		return list("user_id = ?", userId).isEmpty() && createUserRole(userId, new String[] { roleCode });
	}

	/** 授予用户这些角色 */
	public boolean createUserRole(String userId, String[] roleCodes) {
		boolean success = true;
		for (String roleCode : roleCodes) {
			Object roleId = queryValue("select id from auth_role where role_code = ?", roleCode);
			AuthUserRole userRole = new AuthUserRole();
			userRole.setUserId(userId);
			userRole.setRoleId((String) roleId);
			userRole.setCreateTime(NowTimeUtils.getNowDate());
			// A code with no role row makes the result false without an insert, but the loop goes
			// on: for codes A, missing, B, both A and B are granted and false is returned.
			success &= roleId != null && insertEntity(userRole);
		}
		return success;
	}

	/** 批量新增，返回成功的条数 */
	public int batchSave(List<AuthUserRole> userRoleList) {
		return insertAll(userRoleList);
	}
}
