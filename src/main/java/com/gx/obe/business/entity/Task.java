/*
 * A to-do task for one user within one tender, with name, type, state code and creation time.
 */
package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 待办任务
 */
public class Task {

	/** 主键 */
	private String id;

	/** 处理人 */
	private String userId;

	/** 所属项目 */
	private String tenderId;

	/** 任务名称 */
	private String taskName;

	/** 任务类型（如 12 审核） */
	private String taskType;

	/** 状态，见 TaskEnum.STATE */
	private String state;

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

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskType() {
		return taskType;
	}

	/**
	 * The type is a code string, for example "12" for review.
	 */
	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getState() {
		return state;
	}

	/**
	 * Holds the key of a TaskEnum.STATE, such as NOT_STARTED's "00", not the enum constant itself.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
