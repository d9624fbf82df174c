/*
 * Describes one role as plain fields: codes for the kind of person it applies to and the system it
 * belongs to, a group code and a sort order.
 */
package com.gx.obe.web.entity.auth;

/**
 * 角色
 */
public class AuthRole {

	/** 主键 */
	private String id;

	/** 角色代码 */
	private String roleCode;

	/** 角色名称 */
	private String roleName;

	/** 角色类型：01 机构人员，02 专家 */
	private String roleType;

	/** 所属系统：00 评标管理，01 专家评标 */
	private String systemType;

	/** 角色分组 */
	private String parentCode;

	/** 排序 */
	private Integer sortNo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * While this role is set on AuthUser as the login role, this code is what AuthUser.getUserType
	 * returns.
	 */
	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleType() {
		return roleType;
	}

	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	/**
	 * Boxed, so it may be null when no order was stored.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}


}
