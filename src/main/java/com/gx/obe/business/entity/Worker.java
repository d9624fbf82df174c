/*
 * Links a user to a project or tender as staff or supervisor. The memberType and monitorType codes
 * tell the roles apart.
 */
package com.gx.obe.business.entity;

import com.gx.obe.web.entity.auth.AuthUser;

/**
 * 项目的工作人员或监督人员（memberType 区分）：把一个用户关联到一个项目（标段）
 */
public class Worker {

	/** 主键 */
	private String id;

	/** 所属项目主键（标段的父项目，项目本身时为项目主键） */
	private String projectId;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 用户主键 */
	private String userId;

	/** 人员类型：00 监督人员，01 工作人员 */
	private String memberType;

	/** 监督类型（监督人员才有）：00 监督人员，01 采购监督人 */
	private String monitorType;

	/** 对应的用户（不保存） */
	private transient AuthUser user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * For a section this is the parent project's id; for a project itself, it is the project's own
	 * id.
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * "00" means supervisor and "01" means staff; monitorType applies only to "00".
	 */
	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public String getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}

	public AuthUser getUser() {
		return user;
	}

	/**
	 * The user object is transient and not saved. It should match userId when it is set.
	 */
	public void setUser(AuthUser user) {
		this.user = user;
	}
}
