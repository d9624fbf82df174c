/*
 * Covers a tender's staff page opened through LoadWorkerAction: listing staff with login state,
 * adding a new or existing user, refusing a duplicate account or ID number, resetting a password
 * and deleting staff. Each test creates its own project under the shared project id WK and seeds
 * users through UserService. It then links them as workers with member type 01 before opening the
 * page. Dialogs and message boxes are handled by onNextShell or answer callbacks registered before
 * the click that opens them. Results are checked both in the grid and through WorkerService and
 * UserService.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.entity.Worker;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.utils.NowTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 项目菜单“工作人员”：列出标段的工作人员及其登录情况，新增（新用户或已有用户）、重置密码、删除
 */
public class WorkerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final UserService userService = new UserService();
	private final WorkerService workerService = new WorkerService();

	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	/**
	 * Creates a user with a fixed MD5-hashed password and defaultPassword 00, so the reset test
	 * can tell a reset hash from this original one.
	 */
	private AuthUser newUser(String id, String name, String account) {
		AuthUser user = new AuthUser();
		user.setId(id);
		user.setUserName(name);
		user.setUserAccount(account);
		user.setUserPassword(MD5Utils.getMD5String("Old#2026"));
		user.setDefaultPassword("00");
		return userService.createUserInfo(user);
	}

	/** 把用户加为标段的工作人员 */
	private void addWorker(String tenderId, AuthUser user) {
		Worker worker = new Worker();
		// Project id WK matches the second argument of every newProject call here, so lookups by
		// project find these workers.
		worker.setProjectId("WK");
		worker.setTenderId(tenderId);
		worker.setUserId(user.getId());
		worker.setMemberType("01");
		workerService.insert(worker);
	}

	/** 工作人员表格的各行：序号|姓名|账号|登录IP|登录状态 */
	private static List<String> rows(Grid grid) {
		return ScreenDriver.rows(grid, 0, 1, 2, 3, 4);
	}

	private static List<String> roleCodes(String userId) {
		// Wraps ExpertData.roleCodes with the fixed arguments 00 and SYSTEM_MANAGER; the tests
		// compare the result with EVALUATOIN_WORKER.
		return ExpertData.roleCodes("00", userId, "SYSTEM_MANAGER");
	}

	@Test
	void listsTheStaffWithTheirLoginWithinADay() {
		String tenderId = ExpertData.newProject("WK-01", "WK").getId();
		AuthUser luo = newUser("wk01a", "罗志强", "luozhiqiang");
		AuthUser mo = newUser("wk01b", "莫小燕", "moxiaoyan");
		addWorker(tenderId, luo);
		addWorker(tenderId, mo);
		//罗志强刚登录，莫小燕两天前登录过
		ExpertData.login(luo, "00", "192.168.1.21", NowTimeUtils.getNowDate());
		// 2 * 24 * 3600 * 1000L is 172800000 ms, two days back. Such a login shows 未登录 with an
		// empty IP, while a login at the current time shows its IP and 已登录.
		ExpertData.login(mo, "00", "192.168.1.22", new Date(NowTimeUtils.getNowDate().getTime() - 2 * 24 * 3600 * 1000L));

		Composite page = screen.open("LoadWorkerAction", tenderId);
		// Rows are numbered from 1 in grid order.
		assertEquals(List.of("1|罗志强|luozhiqiang|192.168.1.21|已登录", "2|莫小燕|moxiaoyan||未登录"), rows(ScreenDriver.grid(page)));
	}

	/** 新增工作人员框中依次填入姓名、账号、密码、确认密码、身份证号 */
	private static void fill(Shell dialog, String name, String account, String password, String idCard) {
		// Relies on the first five Text fields being in this order; the same password goes into
		// both password fields, so they always match.
		List<Text> texts = ScreenDriver.find(dialog, Text.class);
		texts.get(0).setText(name);
		texts.get(1).setText(account);
		texts.get(2).setText(password);
		texts.get(3).setText(password);
		texts.get(4).setText(idCard);
	}

	@Test
	void addsANewUserAsStaff() {
		String tenderId = ExpertData.newProject("WK-02", "WK").getId();
		Composite page = screen.open("LoadWorkerAction", tenderId);
		// Registered before 新增 is clicked, because that click opens the dialog; the callback fills
		// the fields and saves inside it.
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("新增工作人员", dialog.getText());
			fill(dialog, "覃海燕", "qinhaiyan", "Qhy@2026", "450102198803152015");
			ScreenDriver.click(dialog, "保存");
		});
		ScreenDriver.click(page, "新增");

		assertEquals(List.of("1|覃海燕|qinhaiyan||未登录"), rows(ScreenDriver.grid(page)));
		// false with the tender id lists this tender's workers; the later call passes true with
		// project WK to look workers up by project.
		List<Worker> workers = workerService.getWorkerList(false, tenderId, "01");
		assertEquals(1, workers.size());
		AuthUser user = workers.get(0).getUser();
		assertEquals("qinhaiyan", user.getUserAccount());
		assertEquals(MD5Utils.getMD5String("Qhy@2026"), user.getUserPassword());
		// A user created from this dialog gets user type 04, the MD5 of the entered password and
		// the entered ID number.
		assertEquals("04", user.getUserType());
		assertEquals("450102198803152015", user.getUserIdcard());
		assertEquals(List.of("EVALUATOIN_WORKER"), roleCodes(user.getId()));
		//所属项目
		assertEquals(1, workerService.getWorkerList(true, "WK", "01").stream()
				.filter(w -> w.getUserId().equals(user.getId())).count());
	}

	@Test
	void anAccountOrIdCardOfAnotherUserIsRefused() {
		String tenderId = ExpertData.newProject("WK-03", "WK").getId();
		AuthUser existing = newUser("wk03a", "黄振华", "huangzhenhua");
		// Gives the existing user an ID number, so the second attempt below clashes on it.
		existing.setUserIdcard("450203197907223014");
		userService.updateAssignProperty(existing, new String[] { "userIdcard" });
		Composite page = screen.open("LoadWorkerAction", tenderId);
		List<String> messages = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			// The first attempt reuses the existing account with a new ID number, and the second
			// uses a new account with the existing ID number. Each save is refused with its own
			// message, and the messages are collected in order.
			fill(dialog, "黄振", "huangzhenhua", "Hz@20260", "450304199205101021");
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(dialog, "保存");
			fill(dialog, "黄振", "huangzhen", "Hz@20260", "450203197907223014");
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(dialog, "保存");
			// Closing the dialog ends the callback, so the test goes on after 新增 with nothing
			// saved.
			dialog.close();
		});
		ScreenDriver.click(page, "新增");

		assertEquals(List.of("huangzhenhua已存在，请重新输入！", "450203197907223014已经存在，每个身份证号只能对应一个账号！"), messages);
		assertEquals(0, ScreenDriver.grid(page).getItemCount());
		assertEquals(0, workerService.getWorkerList(false, tenderId, "01").size());
		// No user with the attempted name exists afterwards, so neither refused save created a
		// user.
		assertTrue(userService.getUserListByUserName(null, "黄振").isEmpty());
	}

	@Test
	void addsAnExistingUserFoundByName() {
		String tenderId = ExpertData.newProject("WK-04", "WK").getId();
		AuthUser existing = newUser("wk04a", "韦丽娟", "weilijuan");
		Composite page = screen.open("LoadWorkerAction", tenderId);
		ScreenDriver.onNextShell(dialog -> {
			// Only the name is typed. 检测 looks up users with that name and opens a selection
			// shell, which the nested onNextShell handles because it is registered before the
			// click.
			ScreenDriver.find(dialog, Text.class).get(0).setText("韦丽娟");
			//“检测”：有同名用户时选用
			ScreenDriver.onNextShell(select -> {
				ScreenDriver.clickRow(ScreenDriver.find(select, Grid.class).get(0), 0, 1);
				ScreenDriver.click(select, "确定");
			});
			ScreenDriver.click(dialog, "检测");
		});
		ScreenDriver.click(page, "新增");

		assertEquals(List.of("1|韦丽娟|weilijuan||未登录"), rows(ScreenDriver.grid(page)));
		List<Worker> workers = workerService.getWorkerList(false, tenderId, "01");
		assertEquals(1, workers.size());
		assertEquals(existing.getId(), workers.get(0).getUserId());
		// Still one user with that name: the existing user was linked, not duplicated.
		assertEquals(1, userService.getUserListByUserName(null, "韦丽娟").size());
		assertEquals(List.of("EVALUATOIN_WORKER"), roleCodes(existing.getId()));
	}

	@Test
	void resetsAPasswordAndDeletesStaffUntilTheEvaluationStarts() {
		String tenderId = ExpertData.newProject("WK-05", "WK").getId();
		AuthUser lan = newUser("wk05a", "蓝天明", "lantianming");
		AuthUser pan = newUser("wk05b", "潘雪梅", "panxuemei");
		AuthUser liang = newUser("wk05c", "梁伟", "liangwei");
		addWorker(tenderId, lan);
		addWorker(tenderId, pan);
		addWorker(tenderId, liang);
		Composite page = screen.open("LoadWorkerAction", tenderId);
		Grid grid = ScreenDriver.grid(page);
		// The grid order differs from the order the workers were added in, so row positions below
		// follow this listing.
		assertEquals(List.of("1|梁伟|liangwei||未登录", "2|潘雪梅|panxuemei||未登录", "3|蓝天明|lantianming||未登录"), rows(grid));

		//右键菜单“修改密码”：重置为初始密码，登录时须修改
		List<String> messages = new ArrayList<String>();
		// Selects the second row; answer then supplies replies for the confirmation and the info
		// box, in that order.
		ScreenDriver.clickRow(grid, 1, 3);
		ScreenDriver.answer(messages, "确认重置密码", "确定");
		ScreenDriver.clickMenu("修改密码");
		assertEquals(List.of("是否将[潘雪梅]重置密码！", "已重置为初始化密码[123456]！"), messages);
		AuthUser reset = userService.findById(pan.getId());
		assertEquals(MD5Utils.getMD5String("123456"), reset.getUserPassword());
		assertEquals("01", reset.getDefaultPassword());
		// The other worker keeps the original hash, so only the selected user was reset.
		assertEquals(MD5Utils.getMD5String("Old#2026"), userService.findById(lan.getId()).getUserPassword());

		//删除选中的一位：其后的序号前移，用户还在
		messages.clear();
		ScreenDriver.clickRow(grid, 0, 1);
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "删除");
		assertEquals(List.of("确定要删除“梁伟”吗？"), messages);
		assertEquals(List.of("1|潘雪梅|panxuemei||未登录", "2|蓝天明|lantianming||未登录"), rows(grid));
		// Deleting removes only the worker link, so the user record still exists with its name.
		assertEquals(2, workerService.getWorkerList(false, tenderId, "01").size());
		assertEquals("梁伟", userService.findById(liang.getId()).getUserName());

		//开始评标（评标步骤已开始）后不能删除
		EvaluationStep step = new EvaluationStep();
		step.setTenderId(tenderId);
		step.setStepType("16");
		step.setStepStatus("01");
		new EvaluationStepService().saveOrUpdate(step);
		messages.clear();
		ScreenDriver.answer(messages, "确定");
		// Only the refusal message is expected here, and grid and service still hold two workers.
		ScreenDriver.click(page, "删除");
		assertEquals(List.of("已进入评标，不能进行此操作！"), messages);
		assertEquals(2, grid.getItemCount());
		assertEquals(2, workerService.getWorkerList(false, tenderId, "01").size());

		//评标步骤退回草稿后可以全部删除
		step.setStepStatus("00");
		new EvaluationStepService().saveOrUpdate(step);
		messages.clear();
		ScreenDriver.clickRow(grid, 0, 3);
		ScreenDriver.answer(messages, "确定");
		// The context menu's 全部删除 removes every worker of the tender, emptying both the grid and
		// the service list.
		ScreenDriver.clickMenu("全部删除");
		assertEquals(0, grid.getItemCount());
		assertEquals(0, workerService.getWorkerList(false, tenderId, "01").size());
		//没有选中的工作人员：“修改”不可用
		assertFalse(ScreenDriver.find(page, CLabel.class).stream().filter(link -> "修改".equals(link.getText()))
				.findFirst().orElseThrow().getEnabled());
	}
}
