/*
 * Fetches roles by a set of codes or by role type, sorted by sort number.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.auth.AuthRole;

import java.util.Collections;
import java.util.List;

/**
 * 角色
 */
public class RoleService extends BaseService<AuthRole> {

	public RoleService() {
		super(AuthRole.class);
	}

	/** 这些角色代码的角色，按排序号 */
	public List<AuthRole> getRoleListByRoleCode(String[] roleCodes) {
		// One placeholder per code; for example, three codes give three comma-separated
		// placeholders inside the in clause.
		String marks = String.join(", ", Collections.nCopies(roleCodes.length, "?"));
		// The cast passes the codes as the varargs array itself rather than as a single element.
		return list("role_code in (" + marks + ") order by sort_no", (Object[]) roleCodes);
	}

	/** 某类型（01 机构人员，02 专家）的角色，按排序号 */
	public List<AuthRole> getRoleListByRoleType(String roleType) {
		return list("role_type = ? order by sort_no", roleType);
	}
}
