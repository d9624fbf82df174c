/*
 * Queries machines registered to evaluation rooms, either by machine code or through the rooms
 * assigned to a tender, and inserts registration requests.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.Machine;

import java.util.ArrayList;
import java.util.List;

/**
 * 评标室的机器
 */
public class MachineService extends BaseService<Machine> {

	public MachineService() {
		super(Machine.class);
	}

	/** 机器码登记在哪些评标室（按使用状态） */
	public List<String> getEvalRoomIdByMachineMacAndUseStatus(String machineMac, String useStatus) {
		List<String> roomIds = new ArrayList<String>();
		// Rows without a room are excluded. A room id is added once per matching machine row.
		for (Machine machine : list("machine_mac = ? and use_status = ? and eval_room_id is not null", machineMac, useStatus)) {
			roomIds.add(machine.getEvalRoomId());
		}
		return roomIds;
	}

	/**
	 * 项目（标段）所用评标室的机器
	 * @param tenderId 项目（标段）
	 * @param evalRoomId 只查该评标室，为空时查项目的全部评标室
	 * @param useStatus 只查该使用状态（01 已授权，00 申请中），为空时不限
	 */
	public List<Machine> getProjectMachineList(String tenderId, String evalRoomId, String useStatus) {
		// The subquery limits results to rooms linked to the tender in project_evaluation_room,
		// and the optional filters below are ANDed onto it.
		StringBuilder where = new StringBuilder("eval_room_id in (select evaluation_room_id from project_evaluation_room where tender_id = ?)");
		List<Object> params = new ArrayList<Object>();
		params.add(tenderId);
		// Each appended placeholder is paired with a parameter in the same order. For example,
		// giving both filters yields three parameters: tenderId, evalRoomId, useStatus.
		if (evalRoomId != null) {
			where.append(" and eval_room_id = ?");
			params.add(evalRoomId);
		}
		if (useStatus != null) {
			where.append(" and use_status = ?");
			params.add(useStatus);
		}
		return list(where.toString(), params.toArray());
	}

	/** 申请登记机器 */
	public boolean applyMachine(Machine machine) {
		return insertEntity(machine);
	}
}
