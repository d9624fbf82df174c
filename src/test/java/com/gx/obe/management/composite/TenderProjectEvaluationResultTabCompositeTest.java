/*
 * Seeds project RT-1 with two experts, two suppliers and three steps of different types. It writes
 * one expert result row for each expert, supplier and step, then opens the evaluation result page
 * and checks the grid of each step tab. Tabs are switched by clicking the step buttons, and
 * ScreenDriver.rows reads the chosen columns of the current grid.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static com.gx.obe.management.composite.EvaluationStepProgressCompositeTest.step;
import static org.junit.jupiter.api.Assertions.*;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;

import java.util.List;

import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 评审结果：每个步骤一个页签，按步骤类型显示专家端写入的结果，已完成的步骤打勾
 */
public class TenderProjectEvaluationResultTabCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	private static final String T = "RT-1";

	@Test
	void eachStepTabShowsItsResults() throws Exception {
		ExpertData.newProject(T, null);
		ExpertData.addExpert(T, "UA", "张评委", "rta", 6, "1");
		ExpertData.addExpert(T, "UB", "李评委", "rtb", 6, "0");
		// Each placeholder takes the tender id, so T is passed twice.
		sql("insert into supplier (id, tender_id, supplier_name, sort_no) values ('SA', ?, '广西甲公司', 1), ('SB', ?, '广西乙公司', 2)", T, T);
		step(T, 1, "18", "00", "02");
		step(T, 2, "11", "00", "01");
		step(T, 3, "03", "00", null);
		// Each row is {user, supplier, score, accessment}. The inner loop copies it into steps
		// RT-1-S1 to RT-1-S3, and the step number is prefixed to keep ids unique, for example
		// 1UASA.
		for (String[] r : new String[][] { { "UA", "SA", "80", "01" }, { "UB", "SA", "90", "01" }, { "UA", "SB", "70", "02" }, { "UB", "SB", "75", "01" } }) {
			for (int i = 1; i <= 3; i++) {
				sql("insert into expert_evaluation_result (id, tender_id, step_id, user_id, supplier_id, evaluation_score, accessment, supplier_opinion)"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?)", i + r[0] + r[1], T, T + "-S" + i, r[0], r[1], r[2], r[3], r[0] + "意见");
			}
		}
		Composite page = driver.open("EvaluationAndResultAction", T);
		List<ImageButton> tabs = UiEvents.find(page, ImageButton.class);
		assertNotNull(tabs.get(0).getImage(), "已完成的步骤打勾");
		//商务否决：少数服从多数
		assertEquals(List.of("广西甲公司|合格|合格|合格", "广西乙公司|不合格|合格|不合格"), ScreenDriver.rows(ScreenDriver.grid(page), 1, 2, 3, 4));
		//清单（商务）评审：打分取平均
		ScreenDriver.click(page, "步骤2");
		// SB's average is (70 + 75) / 2 = 72.5, which ranks it behind SA's (80 + 90) / 2 = 85.
		assertEquals(List.of("广西甲公司|80|90|85|第1名", "广西乙公司|70|75|72.5|第2名"), ScreenDriver.rows(ScreenDriver.grid(page), 1, 2, 3, 4, 5));
		//清标：各专家的意见
		ScreenDriver.click(page, "步骤3");
		// This step shows each expert's opinion text, which was built as the user id plus 意见.
		assertEquals(List.of("广西甲公司|UA意见|UB意见", "广西乙公司|UA意见|UB意见"), ScreenDriver.rows(ScreenDriver.grid(page), 1, 2, 3));
	}
}
