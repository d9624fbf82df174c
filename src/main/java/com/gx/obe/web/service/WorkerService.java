package com.gx.obe.web.service;

import com.gx.obe.business.entity.Worker;

import java.util.List;

/**
 * 项目（标段）的工作人员和监督人员
 */
public class WorkerService extends BaseService<Worker> {

	private final UserService userService = new UserService();

	public WorkerService() {
		super(Worker.class);
	}

	/**
	 * 项目（标段）的人员，带用户信息
	 * @param byProject true 时 tenderId 为所属项目的主键，查项目及其全部标段的人员；false 时只查该项目（标段）的
	 * @param tenderId 项目（标段）主键
	 * @param memberType 00 监督人员，01 工作人员；为空时为全部
	 */
	public List<Worker> getWorkerList(boolean byProject, String tenderId, String memberType) {
		String sql = "select w.* from worker w left join auth_user u on u.id = w.user_id where w."
				+ (byProject ? "project_id" : "tender_id") + " = ?";
		List<Worker> workerList;
		if (memberType == null) {
			workerList = query(Worker.class, sql + " order by w.member_type, u.user_name", tenderId);
		} else {
			workerList = query(Worker.class, sql + " and w.member_type = ? order by u.user_name", tenderId, memberType);
		}
		for (Worker worker : workerList) {
			worker.setUser(userService.findById(worker.getUserId()));
		}
		return workerList;
	}

	/** 新增一个人员，返回新增的条数 */
	public int insert(Worker worker) {
		return insertEntity(worker) ? 1 : 0;
	}

	/** 批量新增人员，返回新增的条数 */
	public int batchSave(List<Worker> workerList) {
		return insertAll(workerList);
	}

	/**
	 * 把用户从项目（标段）的人员中删除
	 * @param tenderId 项目（标段）主键
	 * @param userId 用户主键
	 * @param memberType 00 监督人员，01 工作人员
	 */
	public boolean deleteWorker(String tenderId, String userId, String memberType) {
		return execute("delete from worker where tender_id = ? and user_id = ? and member_type = ?", tenderId, userId,
				memberType) > 0;
	}

	/**
	 * 删除项目（标段）的全部某类人员，没有可删的也算成功
	 * @param tenderId 项目（标段）主键
	 * @param memberType 00 监督人员，01 工作人员
	 * @param monitorType 只删该监督类型（00 监督人员，01 采购监督人）的，为空时不限
	 */
	public boolean delAllWorkers(String tenderId, String memberType, String monitorType) {
		if (monitorType == null) {
			return execute("delete from worker where tender_id = ? and member_type = ?", tenderId, memberType) >= 0;
		}
		return execute("delete from worker where tender_id = ? and member_type = ? and monitor_type = ?", tenderId,
				memberType, monitorType) >= 0;
	}
}
