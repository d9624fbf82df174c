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
		for (Machine machine : list("machine_mac = ? and use_status = ? and eval_room_id is not null", machineMac, useStatus)) {
			roomIds.add(machine.getEvalRoomId());
		}
		return roomIds;
	}

	/** 申请登记机器 */
	public boolean applyMachine(Machine machine) {
		return insertEntity(machine);
	}
}
