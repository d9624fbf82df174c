/*
 * Queries evaluation_room rows within one evaluation area: a duplicate-name check, the rooms in
 * use, and the rooms linked to a tender through project_evaluation_room.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.web.entity.evaluation.EvaluationRoom;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 评标室：属于一个评标区，可分配给项目（标段）
 */
public class EvaluationRoomService extends BaseService<EvaluationRoom> {

	public EvaluationRoomService() {
		super(EvaluationRoom.class);
	}

	/**
	 * 评标区中与 evalRoomName 同名的其他评标室的主键（新增或修改评标室时检查重名）
	 * @param id 正在修改的评标室（不算在内），新增时为空
	 */
	public List<Object> getEvaluationRoomIdList(String id, String evalRoomName, String evaluationAreaId) {
		// coalesce turns a null id into an empty string so the inequality still filters rows
		// instead of becoming unknown. When adding a room, every same-named room in the area is
		// returned.
		return queryColumn("select id from evaluation_room where eval_room_name = ? and evaluation_area_id = ?"
				+ " and id <> coalesce(?, '')", evalRoomName, evaluationAreaId, id);
	}

	/** 评标区中有效的评标室，按创建时间、名称 */
	public List<EvaluationRoom> getEvaluatoinRoomList(String evaluationAreaId) {
		// Only rooms with use_status '01' are listed; the name breaks ties in create_time.
		return list("evaluation_area_id = ? and use_status = '01' order by create_time, eval_room_name", evaluationAreaId);
	}

	/** 评标区中已分配给项目（标段）的评标室，按创建时间、名称 */
	public List<EvaluationRoom> getProjectEvaluationRoomList(String tenderId, String evaluationAreaId) {
		// The area id is bound first and the tender id second, matching the order of the
		// placeholders.
		return list("evaluation_area_id = ? and id in (select evaluation_room_id from project_evaluation_room"
				+ " where tender_id = ?) order by create_time, eval_room_name", evaluationAreaId, tenderId);
	}
}
