/*
 * Counts a user's tasks in one state and lists the user's tasks of one type, optionally for one
 * tender.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.Task;

import java.util.List;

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
		// A null or non-numeric count falls back to 0.
		return count instanceof Number number ? number.intValue() : 0;
	}

	/**
	 * 用户某类型的任务：未开始的在前，再按创建时间从新到旧
	 * @param tenderId 只取该项目（标段）的任务，为 null 时取全部
	 */
	public List<Task> getTaskList(String userId, String tenderId, String taskType) {
		if (tenderId == null) {
			// Sorts ascending by state code first, then by creation time from newest to oldest.
			return list("user_id = ? and task_type = ? order by state, create_time desc", userId, taskType);
		}
		return list("user_id = ? and tender_id = ? and task_type = ? order by state, create_time desc", userId, tenderId, taskType);
	}
}
