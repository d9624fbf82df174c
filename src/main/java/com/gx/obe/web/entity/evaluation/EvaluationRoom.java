/*
 * Holds one evaluation room's name, address, type, area link, status and audit fields; only the
 * id, name, address and type can be read here, while the area, status and audit fields are set for
 * storage.
 */
package com.gx.obe.web.entity.evaluation;

import java.util.Date;

/**
 * 评标室：属于一个评标区，评标室的机器登记在其下（Machine.evalRoomId）
 */
public class EvaluationRoom {

	/** 主键 */
	private String id;

	/** 评标室名称 */
	private String evalRoomName;

	/** 评标室地址 */
	private String evalRoomAddress;

	/** 评标室类型：00 异地，01 本地 */
	private String evalRoomType;

	/** 所属评标区 */
	private String evaluationAreaId;

	/** 使用状态：01 有效 */
	private String useStatus;

	/** 创建时间 */
	private Date createTime;

	/** 创建人（用户主键） */
	private String createUserId;

	/** 修改时间 */
	private Date modifyTime;

	/** 修改人（用户主键） */
	private String modifyUserId;

	/**
	 * No setter is defined, so the id is never assigned through this class's methods.
	 */
	public String getId() {
		return id;
	}

	public String getEvalRoomName() {
		return evalRoomName;
	}

	public void setEvalRoomName(String evalRoomName) {
		this.evalRoomName = evalRoomName;
	}

	public String getEvalRoomAddress() {
		return evalRoomAddress;
	}

	public void setEvalRoomAddress(String evalRoomAddress) {
		this.evalRoomAddress = evalRoomAddress;
	}

	public String getEvalRoomType() {
		return evalRoomType;
	}

	public void setEvalRoomType(String evalRoomType) {
		this.evalRoomType = evalRoomType;
	}

	/**
	 * The area id is the only link to the room's area; no area object is held.
	 */
	public void setEvaluationAreaId(String evaluationAreaId) {
		this.evaluationAreaId = evaluationAreaId;
	}

	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	/**
	 * The class does not stamp audit times itself; callers pass them in.
	 */
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setModifyUserId(String modifyUserId) {
		this.modifyUserId = modifyUserId;
	}
}
