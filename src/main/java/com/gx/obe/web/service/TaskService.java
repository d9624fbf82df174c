package com.gx.obe.web.service;

import com.gx.obe.business.entity.Task;

/**
 * 待办任务
 */
public class TaskService extends BaseService<Task> {

	public TaskService() {
		super(Task.class);
	}

	/** 用户某状态的任务数 */
	public int getTaskCount(String userId, String state) {
		Object count = queryValue("select count(*) from task where user_id = ? and state = ?", userId, state);
		return count instanceof Number number ? number.intValue() : 0;
	}
}
