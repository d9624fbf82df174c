/*
 * Checks TaskService.getTaskCount: the count must cover only the given user's tasks in the
 * NOT_STARTED state, and a user without tasks must get 0.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.business.enumeration.TaskEnum;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 主窗口“我的任务”的角标：只数本人未开始的任务
 */
public class TaskServiceTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void countsOnlyNotStartedTasksOfTheUser() throws Exception {
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// Four rows: t1 and t2 belong to admin with state '00', t3 has a different state, and
			// t4 belongs to another user.
			st.execute("insert into task (id, user_id, tender_id, task_name, state, create_time) values "
					+ "('t1', 'admin', 'p1', '审核评标报告', '00', current_timestamp),"
					+ "('t2', 'admin', 'p2', '审核评标报告', '00', current_timestamp),"
					+ "('t3', 'admin', 'p3', '审核评标报告', '01', current_timestamp),"
					+ "('t4', 'other', 'p1', '审核评标报告', '00', current_timestamp)");
		}
		TaskService taskService = new TaskService();
		// Only t1 and t2 match, which gives the expected 2.
		assertEquals(2, taskService.getTaskCount("admin", TaskEnum.STATE.NOT_STARTED.getKey()));
		// A user with no rows gets 0.
		assertEquals(0, taskService.getTaskCount("nobody", TaskEnum.STATE.NOT_STARTED.getKey()));
	}
}
