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
}
