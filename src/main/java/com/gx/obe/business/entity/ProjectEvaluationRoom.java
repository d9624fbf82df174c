/*
 * Assigns one evaluation room to a tender. It flags whether this is the primary room and can carry
 * the room object itself, which is not saved.
 */
package com.gx.obe.business.entity;

import com.gx.obe.web.entity.evaluation.EvaluationRoom;

/**
 * 项目（标段）分配的评标室：一个标段可在多个评标室评标，其中一个为主评标室
 */
public class ProjectEvaluationRoom {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评标室主键 */
	private String evaluationRoomId;

	/** 是否主评标室：1 是，0 否（新分配的评标室不是主评标室） */
	private String isPrimaryRoom = "0";

	/** 对应的评标室（不保存） */
	private transient EvaluationRoom evalBidRoom;

	public String getId() {
		return id;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public void setEvaluationRoomId(String evaluationRoomId) {
		this.evaluationRoomId = evaluationRoomId;
	}

	public String getEvaluationRoomId() {
		return evaluationRoomId;
	}

	public String getIsPrimaryRoom() {
		return isPrimaryRoom;
	}

	/**
	 * Takes "1" or "0". New instances start at "0", so a room becomes primary only when this is
	 * called with "1".
	 */
	public void setIsPrimaryRoom(String isPrimaryRoom) {
		this.isPrimaryRoom = isPrimaryRoom;
	}

	public EvaluationRoom getEvalBidRoom() {
		return evalBidRoom;
	}

	/**
	 * The field is transient, so Java serialization leaves the attached room out.
	 */
	public void setEvalBidRoom(EvaluationRoom evalBidRoom) {
		this.evalBidRoom = evalBidRoom;
	}
}
