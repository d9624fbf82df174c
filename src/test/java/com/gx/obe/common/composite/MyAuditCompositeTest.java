/*
 * Tests the my-tasks page. Five task rows are inserted directly by SQL so that only two match user
 * admin, project T1 and task type 12. The page grid must list just those two, with the not-started
 * task first. Rows 3, 4 and 5 each differ from the expected rows in exactly one of project, type
 * or user.
 */
package com.gx.obe.common.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 我的任务：只列登录用户在本项目中的审核（12）任务，未开始的在前 */
public class MyAuditCompositeTest {

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	@Test
	void listsMyAuditTasksOfTheProject() throws Exception {
		ExpertData.newProject("T1", null);
		ExpertData.newProject("T2", null);
		String insert = "insert into task (id, user_id, tender_id, task_name, task_type, state, create_time) values (?, ?, ?, ?, ?, ?, ?)";
		sql(insert, "1", "admin", "T1", "审核评标报告", "12", "01", "2026-01-02 09:00:00");
		sql(insert, "2", "admin", "T1", "审核评标结果", "12", "00", "2026-01-01 09:00:00");
		sql(insert, "3", "admin", "T2", "其他项目", "12", "00", "2026-01-01 09:00:00");
		sql(insert, "4", "admin", "T1", "其他类型", "11", "00", "2026-01-01 09:00:00");
		sql(insert, "5", "other", "T1", "他人的任务", "12", "00", "2026-01-01 09:00:00");
		Composite page = screen.open("MyAuditAction", "T1");
		String project = "[T1]南宁市第一人民医院医疗设备采购（T1）";
		// Task 2 comes before task 1 although its id is higher: state 00 shows as not started and
		// sorts ahead of state 01.
		assertEquals(List.of("1|审核评标结果|" + project + "|2026-01-01 09:00:00|未开始", "2|审核评标报告|" + project + "|2026-01-02 09:00:00|已开始"),
				rows(grid(page), 0, 1, 2, 3, 4));
	}
}
