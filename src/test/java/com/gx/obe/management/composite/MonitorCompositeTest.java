/*
 * Drives the project supervisors page, which shows supervisors (monitor type 00) and purchaser
 * supervisors (type 01) in two separate grids. The tests cover adding a supervisor, deleting one,
 * deleting all purchaser supervisors, and copying supervisors to other packages of the same
 * project. Fixtures are written directly through UserService and WorkerService. Results are read
 * back through WorkerService, so both the grids and the stored workers are checked. The two tests
 * use different project and package ids, so their rows do not overlap.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gx.obe.business.entity.Worker;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 项目菜单“监督人员”：监督人员与采购人监督分列，新增、删除、全部删除，把监督人员复制到项目的其他包
 */
public class MonitorCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final UserService userService = new UserService();
	private final WorkerService workerService = new WorkerService();

	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	/** 新用户作为标段的监督人员（monitorType 00）或采购人监督（01） */
	private void addMonitor(String projectId, String tenderId, String userId, String name, String monitorType) {
		// The user is created only when no user has this id, so the helper can be called again
		// with the same user without making a second user.
		AuthUser user = userService.findById(userId);
		if (user == null) {
			user = new AuthUser();
			user.setId(userId);
			user.setUserName(name);
			user.setUserAccount(userId);
			userService.createUserInfo(user);
		}
		Worker worker = new Worker();
		worker.setProjectId(projectId);
		worker.setTenderId(tenderId);
		worker.setUserId(userId);
		// Every fixture worker uses member type 00, the same value monitors() filters on. Only
		// monitorType tells a supervisor from a purchaser supervisor.
		worker.setMemberType("00");
		worker.setMonitorType(monitorType);
		workerService.insert(worker);
	}

	/**
	 * Lists every member-type-00 worker of the package as user name followed by monitor type, for
	 * example a supervisor becomes "<name>00". The expected lists below follow the order
	 * getWorkerList returns.
	 */
	private List<String> monitors(String tenderId) {
		List<String> monitors = new ArrayList<String>();
		for (Worker worker : workerService.getWorkerList(false, tenderId, "00")) {
			monitors.add(worker.getUser().getUserName() + worker.getMonitorType());
		}
		return monitors;
	}

	@Test
	void listsAddsAndDeletesSupervisorsApartFromPurchaseSupervisors() {
		addMonitor("MN1", "MN1-01", "mn_liu", "刘建新", "00");
		addMonitor("MN1", "MN1-01", "mn_chen", "陈志刚", "00");
		addMonitor("MN1", "MN1-01", "mn_he", "何丽", "01");
		ExpertData.newProject("MN1-01", "MN1");
		// The page is opened after all fixtures are stored, so both grids load from them.
		Composite page = screen.open("LoadMonitorAction", "MN1-01");
		List<Grid> grids = ScreenDriver.find(page, Grid.class);
		// Grid 0 holds the two type-00 supervisors numbered from 1. Grid 1 holds only the type-01
		// purchaser supervisor.
		assertEquals(List.of("1|刘建新", "2|陈志刚"), ScreenDriver.rows(grids.get(0), 0, 1));
		assertEquals(List.of("1|何丽"), ScreenDriver.rows(grids.get(1), 0, 1));

		//新增的监督人员：新用户，监督人员角色
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("新增监督人员", dialog.getText());
			// The text fields are filled in widget order: name, account, password, password again
			// and ID number. Then the dialog is saved.
			List<Text> texts = ScreenDriver.find(dialog, Text.class);
			texts.get(0).setText("杨帆");
			texts.get(1).setText("yangfan");
			texts.get(2).setText("Yf#12345");
			texts.get(3).setText("Yf#12345");
			texts.get(4).setText("440524188001010014");
			ScreenDriver.click(dialog, "保存");
		});
		// The dialog handler is registered before this click, so it runs when the add dialog
		// opens. The new row must appear as number 3.
		ScreenDriver.click(page, "新增");
		assertEquals(List.of("1|刘建新", "2|陈志刚", "3|杨帆"), ScreenDriver.rows(grids.get(0), 0, 1));
		AuthUser yang = userService.getUserListByUserName(null, "杨帆").get(0);
		// The new user must get user type 03 and exactly one role under the system manager,
		// EVALUATION_MONITOR.
		assertEquals("03", yang.getUserType());
		assertEquals(List.of("EVALUATION_MONITOR"), ExpertData.roleCodes("00", yang.getId(), "SYSTEM_MANAGER"));

		//采购人监督表的右键菜单只删除全部采购人监督
		List<String> messages = new ArrayList<String>();
		// A row of the purchaser grid is clicked to raise its context menu. The confirmation
		// answer is queued before the menu command so the prompt is recorded and accepted.
		ScreenDriver.clickRow(grids.get(1), 0, 3);
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.clickMenu("全部删除");
		assertEquals(List.of("确定要删除全部采购监督人吗？"), messages);
		assertEquals(0, grids.get(1).getItemCount());
		// Only the purchaser supervisor is removed. All three type-00 supervisors stay stored.
		assertEquals(List.of("刘建新00", "杨帆00", "陈志刚00"), monitors("MN1-01"));

		//删除一位监督人员
		messages.clear();
		// Row index 1 (the second supervisor) is selected and deleted. The remaining rows are
		// renumbered 1 and 2.
		ScreenDriver.clickRow(grids.get(0), 1, 1);
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "删除");
		assertEquals(List.of("1|刘建新", "2|杨帆"), ScreenDriver.rows(grids.get(0), 0, 1));
		assertEquals(List.of("刘建新00", "杨帆00"), monitors("MN1-01"));

		//删除剩下的两位：没有选中的监督人员，“修改”不可用
		ScreenDriver.answer(messages, "确定");
		// Two more confirmed deletes empty the grid. With no supervisor selected, the "修改" link
		// must then be disabled.
		ScreenDriver.click(page, "删除");
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "删除");
		assertEquals(0, grids.get(0).getItemCount());
		assertFalse(ScreenDriver.find(page, CLabel.class).stream().filter(link -> "修改".equals(link.getText()))
				.findFirst().orElseThrow().getEnabled());
	}

	@Test
	void copiesTheSupervisorsToTheCheckedPackagesOfTheProject() {
		ExpertData.newProject("MN2-01", "MN2");
		ExpertData.newProject("MN2-02", "MN2");
		ExpertData.newProject("MN2-03", "MN2");
		addMonitor("MN2", "MN2-01", "mn_wei", "韦国庆", "00");
		addMonitor("MN2", "MN2-01", "mn_qin", "覃丽萍", "00");
		addMonitor("MN2", "MN2-01", "mn_lu", "陆明", "01");
		//第2包原有的监督人员被替换；第3包已开始评审，不选
		addMonitor("MN2", "MN2-02", "mn_old", "黎旧", "00");
		addMonitor("MN2", "MN2-02", "mn_buy", "农采", "01");
		addMonitor("MN2", "MN2-03", "mn_three", "甘三", "00");
		// An evaluation step of type 01 with status 01 on MN2-03 makes the copy dialog show that
		// package as reviewed. Its own supervisor must survive.
		EvaluationStep step = new EvaluationStep();
		step.setTenderId("MN2-03");
		step.setStepType("01");
		step.setStepStatus("01");
		new EvaluationStepService().saveOrUpdate(step);

		Composite page = screen.open("LoadMonitorAction", "MN2-01");
		List<List<String>> packs = new ArrayList<List<String>>();
		// The copy dialog lists the other packages with both rows checked at first. The test
		// unchecks MN2-03 (row 1) and confirms. Then it records column 2 of row 0 and whether that
		// row's check box is still visible, before closing.
		ScreenDriver.onNextShell(dialog -> {
			Grid grid = ScreenDriver.find(dialog, Grid.class).get(0);
			for (GridItem item : grid.getItems()) {
				packs.add(List.of(item.getText(0), item.getText(3), String.valueOf(item.getChecked(0))));
			}
			grid.getItem(1).setChecked(0, false);
			ScreenDriver.click(dialog, "确定");
			packs.add(List.of(grid.getItem(0).getText(2), String.valueOf(grid.getItem(0).getCheckVisible(0))));
			ScreenDriver.click(dialog, "关闭");
		});
		ScreenDriver.click(page, "应用到其他包");

		// Column 3 shows the review state of each package. After confirming, row 0 reads "2" in
		// column 2 and its check box is hidden.
		assertEquals(List.of(List.of("MN2-02", "未评审", "true"), List.of("MN2-03", "已评审", "true"), List.of("2", "false")), packs);
		// MN2-02 loses both its old supervisor and its purchaser supervisor and gets only the two
		// type-00 supervisors. The type-01 purchaser supervisor is not copied. MN2-03, left
		// unchecked, keeps its single supervisor.
		assertEquals(List.of("覃丽萍00", "韦国庆00"), monitors("MN2-02"));
		assertEquals(List.of("甘三00"), monitors("MN2-03"));
		// The source package keeps all three of its workers. The project-wide count checked next
		// is 6: three on MN2-01, two copies on MN2-02 and one on MN2-03, all stored under project
		// MN2.
		assertEquals(List.of("覃丽萍00", "陆明01", "韦国庆00"), monitors("MN2-01"));
		//复制的人员属于同一项目
		assertEquals(6, workerService.getWorkerList(true, "MN2", "00").size());
	}
}
