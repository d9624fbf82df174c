/*
 * One expert's progress record in one evaluation step of a tender, holding status codes and a
 * start time.
 */
package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 专家在评标步骤中的进度：一个专家在一个项目（标段）的一个评标步骤中一条
 */
public class ExpertEvaluationStep {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评标步骤主键 */
	private String stepId;

	/** 专家的用户主键 */
	private String userId;

	/** 专家在该步骤的状态：01 进行中，02 已完成，03 已重新授权，11、12 进行中（待确认） */
	private String stepStatus;

	/** 申请状态：01 已申请（如申请重新评审） */
	private String applyStatus;

	/** 开始时间 */
	private Date startTime;

	public String getId() {
		return id;
	}

	public String getTenderId() {
		return tenderId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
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

	public String getStepStatus() {
		return stepStatus;
	}

	/**
	 * Takes the codes listed on the field. Three codes, 01, 11 and 12, all mean in progress, so a
	 * check for ongoing work must accept each of them.
	 */
	public void setStepStatus(String stepStatus) {
		this.stepStatus = stepStatus;
	}

	/**
	 * No setter is declared for applyStatus or id, so code here can read them but cannot change
	 * them.
	 */
	public String getApplyStatus() {
		return applyStatus;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
}
