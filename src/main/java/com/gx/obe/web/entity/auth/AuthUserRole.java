/*
 * Links one user to one role, one record per pair, with the creator and creation time; the creator
 * id has only a setter here, so it is written for storage and not read through this class.
 */
package com.gx.obe.web.entity.auth;

import java.util.Date;

/**
 * 用户与角色的关联
 */
public class AuthUserRole {

	/** 主键 */
	private String id;

	/** 用户 */
	private String userId;

	/** 角色 */
	private String roleId;

	/** 创建人 */
	private String createUserId;

	/** 创建时间 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}
}
