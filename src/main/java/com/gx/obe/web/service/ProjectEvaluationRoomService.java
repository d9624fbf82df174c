/*
 * Lists a tender's assigned evaluation rooms and attaches each room's details with a second query
 * per row. It also bulk-inserts and removes room assignments.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.ProjectEvaluationRoom;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;

import java.util.List;

/**
 * 项目（标段）分配的评标室
 */
public class ProjectEvaluationRoomService extends BaseService<ProjectEvaluationRoom> {

	public ProjectEvaluationRoomService() {
		super(ProjectEvaluationRoom.class);
	}

	/**
	 * 项目（标段）分配的评标室，带评标室信息，主评标室在前，其余按评标室的创建时间、名称
	 */
	public List<ProjectEvaluationRoom> getProjectEvalRoomList(String tenderId) {
		// The left join serves only the ordering. The primary room ('1') sorts as 0 and comes
		// first, and the rest follow by room creation time and name. Assignments whose room row is
		// missing are still returned.
		List<ProjectEvaluationRoom> list = query(ProjectEvaluationRoom.class, "select p.* from project_evaluation_room p"
				+ " left join evaluation_room r on r.id = p.evaluation_room_id where p.tender_id = ?"
				+ " order by case when p.is_primary_room = '1' then 0 else 1 end, r.create_time, r.eval_room_name", tenderId);
		for (ProjectEvaluationRoom projectEvaluationRoom : list) {
			// One extra query per assignment. When the room row is missing, the assignment gets a
			// null room.
			List<EvaluationRoom> rooms = query(EvaluationRoom.class, "select * from evaluation_room where id = ?",
					projectEvaluationRoom.getEvaluationRoomId());
			projectEvaluationRoom.setEvalBidRoom(rooms.isEmpty() ? null : rooms.get(0));
		}
		return list;
	}

	/** 批量分配评标室，返回成功的条数 */
	public int batchSave(List<ProjectEvaluationRoom> list) {
		return insertAll(list);
	}

	/** 取消项目（标段）的一个评标室，返回删除的条数 */
	public int deleteByTenderIdAndEvaluationRoomId(String tenderId, String evaluationRoomId) {
		// Returns execute's result directly, so callers see the number of rows deleted.
		return execute("delete from project_evaluation_room where tender_id = ? and evaluation_room_id = ?", tenderId,
				evaluationRoomId);
	}
}
