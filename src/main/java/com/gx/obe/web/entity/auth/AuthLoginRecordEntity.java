/*
 * Records one login as plain fields: who logged in, from which system, from which address and
 * machine code, in which room and project, and when. The room is kept both as an id that is stored
 * and as a room object filled in on query.
 */
package com.gx.obe.web.entity.auth;

import com.gx.obe.web.entity.evaluation.EvaluationRoom;

import java.util.Date;

/**
 * 登录记录
 */
public class AuthLoginRecordEntity {

	/** 主键 */
	private String id;

	/** 用户 */
	private String userId;

	/** 账号 */
	private String userAccount;

	/** 登录的系统：00 评标管理，01 专家评标 */
	private String systemType;

	/** IP 地址 */
	private String ip;

	/** 机器码 */
	private String mac;

	/** 所在评标室 */
	private String evaluationRoomId;

	/** 所在评标室（查询时填入） */
	private transient EvaluationRoom evaluationRoom;

	/** 所在项目 */
	private String tenderId;

	/** 登录时间 */
	private Date loginTime;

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

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * Setting the room id does not touch the room object, and setting the object does not change
	 * the id, so callers keep the two in step.
	 */
	public String getEvaluationRoomId() {
		return evaluationRoomId;
	}

	public void setEvaluationRoomId(String evaluationRoomId) {
		this.evaluationRoomId = evaluationRoomId;
	}

	/**
	 * Null unless a query filled it in; the field is transient, so Java serialization leaves it
	 * out.
	 */
	public EvaluationRoom getEvaluationRoom() {
		return evaluationRoom;
	}

	public void setEvaluationRoom(EvaluationRoom evaluationRoom) {
		this.evaluationRoom = evaluationRoom;
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}


}
