/*
 * Checks the evaluation progress page opened by LoadEvaluationStepProgressAction. project seeds
 * two experts, four steps and per-expert step records with the static sql helper. The page's
 * StepProgressButtons whose text contains >> are read in order, the overall ones first and then
 * each expert's, and each button's colour is taken from its private bgColor field. Tests click
 * buttons and answer dialogs, then check the stored statuses through sql and TenderProjectService,
 * and check that bid files on disk are removed.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.gx.obe.UiEvents;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.button.StepProgressButton;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.dialog.StartEvaluationStepShell;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 评标进度：专家端写入的进度按步骤的参评规则显示，进度控制方式、人工开始步骤、重新授权、结束评标与清除投标文件
 */
public class EvaluationStepProgressCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	static void step(String t, int no, String type, String roleType, String status) {
		// The step id is t + "-S" + no, for example PG-1-S3; project and the SQL below rely on
		// this form.
		EvaluationStep step = EvaluationStep.initEvaluationStep(t + "-S" + no, "步骤" + no, t, type, no);
		step.setRoleType(roleType);
		step.setStepStatus(status);
		new EvaluationStepService().saveOrUpdate(step);
	}

	/** 专家 A（组长）、B；步骤 2 指定 A 参评，步骤 3 A 已完成、B 进行中，步骤 4 未开始 */
	private static void project(String t, String parentId) throws Exception {
		ExpertData.newProject(t, parentId);
		sql("insert into tender_project_rule (id, tender_id) values (?, ?)", t + "R", t);
		ExpertData.addExpert(t, t + "A", "张评委", t + "a", 6, "1");
		ExpertData.addExpert(t, t + "B", "李评委", t + "b", 6, "0");
		// Each row holds type, role type and status for steps 1 to 4; step 4 has a null status.
		String[][] steps = { { "04", "00", "02" }, { "04", "03", "02" }, { "05", "00", "01" }, { "05", "00", null } };
		for (int i = 0; i < 4; i++) {
			step(t, i + 1, steps[i][0], steps[i][1], steps[i][2]);
		}
		// Assigns step 2 to expert A alone.
		sql("insert into evaluation_step_expert (id, tender_id, step_id, user_id) values (?, ?, ?, ?)", t + "E", t, t + "-S2", t + "A");
		// Each row holds expert, step number and status, and the record id is t + expert + step,
		// for example PG-1A3; B has no record for step 2.
		for (String[] row : new String[][] { { "A", "1", "02" }, { "A", "2", "02" }, { "A", "3", "02" }, { "B", "1", "02" }, { "B", "3", "01" } }) {
			sql("insert into expert_evaluation_step (id, tender_id, step_id, user_id, step_status) values (?, ?, ?, ?, ?)",
					t + row[0] + row[1], t, t + "-S" + row[1], t + row[0], row[2]);
		}
	}

	/** 进度按钮：前 4 个为总进度，其后为各专家的 */
	private static List<StepProgressButton> buttons(Composite page) {
		return UiEvents.find(page, StepProgressButton.class).stream().filter(b -> b.getText().contains(">>")).collect(Collectors.toList());
	}

	/** 按钮的底色（ImageButton 自绘，在 bgColor 中） */
	static Object color(StepProgressButton button) throws Exception {
		// getDeclaredField finds only fields declared by that class, so the lookup goes to the
		// superclass that declares bgColor.
		java.lang.reflect.Field field = button.getClass().getSuperclass().getDeclaredField("bgColor");
		field.setAccessible(true);
		return field.get(button);
	}

	private Composite openPage(String t) {
		Composite page = driver.open("LoadEvaluationStepProgressAction", t);
		// Waits up to 5000 ms for at least 11 buttons: 4 overall, 4 for A and 3 for B, who skips
		// step 2.
		UiEvents.pumpUntil(() -> buttons(page).size() >= 11, 5000);
		return page;
	}

	@Test
	void showsProgressByStepRolesAndRebacksAnExpertStep() throws Exception {
		project("PG-1", null);
		// A summary row on step 3, which a reback of that step is expected to clear.
		sql("insert into supplier_evaluation_step (id, tender_id, step_id, supplier_id) values ('X', 'PG-1', 'PG-1-S3', 'S1')");
		Composite page = openPage("PG-1");
		List<StepProgressButton> buttons = buttons(page);
		assertEquals(11, buttons.size(), "B 不参评指定 A 的步骤 2");
		// Button 0 is step 1 overall and shows the complete colour.
		assertEquals(StepProgressButton.COMPLATE_COLOR, color(buttons.get(0)));
		// Buttons 0–3 are overall, 4–7 belong to A and 8–10 to B, so button 9 is B's step 3, in
		// progress.
		assertEquals(StepProgressButton.IN_PROGRESS_COLOR, color(buttons.get(9)));
		//重新授权 A 的步骤 3
		ScreenDriver.onNextShell(shell -> ScreenDriver.click(shell, "重新授权"));
		// Button 6 is A's step 3; the dialog it opens is answered with 重新授权.
		buttons.get(6).notifyListeners(SWT.MouseUp, new Event());
		assertEquals("03", sql("select step_status from expert_evaluation_step where id = 'PG-1A3'"));
		assertEquals("01", sql("select step_status from expert_evaluation_step where id = 'PG-1B3'"), "只退回所点的专家");
		assertEquals("03", sql("select step_status from evaluation_step where id = 'PG-1-S3'"));
		assertNull(sql("select id from supplier_evaluation_step where tender_id = 'PG-1'"), "汇总结果已清除");
	}

	@Test
	void manualModeStartsTheNextStep() throws Exception {
		project("PG-2", null);
		// With step 3 set to "02", step 4 is the next step not yet started.
		sql("update evaluation_step set step_status = '02' where id = 'PG-2-S3'");
		Composite page = openPage("PG-2");
		Button manual = UiEvents.find(page, Button.class).stream().filter(b -> "人工控制".equals(b.getText())).findFirst().get();
		manual.setSelection(true);
		manual.notifyListeners(SWT.MouseUp, new Event());
		// Choosing 人工控制 is stored as order_review "03".
		assertEquals("03", sql("select order_review from tender_project_rule where tender_id = 'PG-2'"));
		StartEvaluationStepShell start = null;
		for (Shell shell : driver.shell().getShells()) {
			// Keeps the last StartEvaluationStepShell among the main shell's child shells.
			start = shell instanceof StartEvaluationStepShell s ? s : start;
		}
		assertNotNull(start, "人工控制时下一个未开始的步骤有开始按钮");
		ScreenDriver.answer(new ArrayList<String>(), "开始");
		start.notifyListeners(SWT.MouseUp, new Event());
		assertEquals("05", sql("select control_status from evaluation_step where id = 'PG-2-S4'"));
	}

	@Test
	void endEvaluationOfAPackageEndsTheProjectOnlyWithTheLastPackage() throws Exception {
		ExpertData.newProject("PG-P", null);
		// PG-4 and PG-5 are both packages under PG-P.
		project("PG-4", "PG-P");
		ExpertData.newProject("PG-5", "PG-P");
		// All of PG-4's steps and its completion status are set to "02" before the page opens.
		sql("update evaluation_step set step_status = '02' where tender_id = 'PG-4'");
		sql("update tender_project set complate_status = '02' where id = 'PG-4'");
		Composite page = openPage("PG-4");
		List<String> messages = new ArrayList<String>();
		// The end dialog's 确认结束评标流程 leads to a message that is answered with 确定 and kept.
		ScreenDriver.onNextShell(shell -> {
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "确认结束评标流程");
		});
		ScreenDriver.click(page, "结束评标");
		assertTrue(messages.get(0).contains("已完成评标"), messages.toString());
		assertEquals("05", sql("select use_status from tender_project where id = 'PG-4'"));
		TenderProjectService service = new TenderProjectService();
		// PG-5 is not ended yet, so PG-P must not be "05".
		assertNotEquals("05", service.getById("PG-P").getUseStatus(), "另一标段未结束");
		// Ending the last package makes the parent project "05" as well.
		service.updateEvaluationComplateStatus("PG-5", "PG-P", "05");
		assertEquals("05", service.getById("PG-P").getUseStatus());
	}

	@Test
	void clearsTheCheckedBidFiles() throws Exception {
		project("PG-6", null);
		sql("insert into supplier (id, tender_id) values ('PG-6-S1', 'PG-6')");
		// Writes a bid file into the folder that FileConstants gives for this supplier.
		File folder = new File(FileConstants.getBidFilePath("PG-6", "PG-6-S1"));
		folder.mkdirs();
		java.nio.file.Files.writeString(new File(folder, "bid.ezb").toPath(), "投标文件");
		Composite page = openPage("PG-6");
		ScreenDriver.onNextShell(shell -> {
			// 清除 is clicked in the dialog and its confirmation answered 清除; the dialog is then
			// closed, and the whole folder is expected to be gone.
			ScreenDriver.answer(new ArrayList<String>(), "清除");
			ScreenDriver.click(shell, "清除");
			shell.close();
		});
		ScreenDriver.click(page, "清除投标文件");
		assertFalse(folder.exists());
	}
}
