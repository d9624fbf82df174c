/*
 * Drives the expert page opened by the LoadExpertAction menu, with a fresh package per test so the
 * rows read back belong to that test alone. Data is seeded through ExpertData and the services,
 * the page is opened only after seeding, and results are checked both in the rendered grid rows
 * and in what ExpertService reads back. Each dialog is handled by a callback registered with
 * ScreenDriver.onNextShell before the click that opens it, so the handler is in place when the
 * dialog appears. Message boxes are captured with ScreenDriver.answer, which collects their texts
 * and replies with the given button.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 项目菜单“评标专家”：列出专家及其签到、评审小组、登录情况，新增与修改专家，生成临时账号，专家回避
 */
public class EvaluationExpertManagerCompositeTest {

	/**
	 * Runs once before any test instance exists, so the services built in the field initialisers
	 * below work against the prepared environment.
	 */
	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Services used to seed and read back the same data the page shows.
	 */
	private final UserService userService = new UserService();
	private final ExpertService expertService = new ExpertService();

	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	/** 项目 EX 的标段 */
	private static String newPackage(String id) {
		// Creates a project with the given id under the code EX and returns the package id, which
		// the page and the services use as tenderId.
		return ExpertData.newProject(id, "EX").getId();
	}

	@Test
	void listsTheExpertsWithLeaderGroupSignInAndLogin() {
		// Seeds a plain expert and a second one flagged "1", who is then listed as leader with
		// evaluation group and sign type set, and who is the only one with a login record.
		String tenderId = newPackage("EX-01");
		ExpertData.addExpert(tenderId, "ex01a", "覃丽华", "qinlihua", 2, "0");
		Expert leader = ExpertData.addExpert(tenderId, "ex01b", "莫志平", "mozhiping", 6, "1");
		leader.setEvalGroup("0102");
		leader.setSignType("01");
		// Persists the group and sign type set on the entity above; the page must open after this
		// to show them.
		expertService.updateAssignProperty(leader, new String[] { "evalGroup", "signType" });
		ExpertData.login(userService.findById("ex01b"), "01", "192.168.10.31", NowTimeUtils.getNowDate());

		Composite page = screen.open("LoadExpertAction", tenderId);
		// The row format is index|name|account|role|sign-in|group|login address|login state; the
		// leader comes first, and the plain expert has empty group and address columns.
		assertEquals(List.of("1|莫志平|mozhiping|专家（组长）|已签到|商务第2组|192.168.10.31|已登录",
				"2|覃丽华|qinlihua|专家|未签到|||未登录"), ExpertData.rows(ScreenDriver.grid(page)));
		//选中第一位：详情中是他的信息
		String details = ScreenDriver.labels(screen.shell());
		assertTrue(details.contains("姓名：莫志平账号：mozhiping"), details);
	}

	@Test
	void addsAnExpertThenEditsHim() {
		String tenderId = newPackage("EX-02");
		Composite page = screen.open("LoadExpertAction", tenderId);
		// Fills the add form by text-field position: 0 name, 1 account, 2 and 3 the password
		// twice, 4 the ID number and 9 the company, which ties the test to the form layout.
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("新增专家信息", dialog.getText());
			List<Text> texts = ScreenDriver.find(dialog, Text.class);
			texts.get(0).setText("黄振宇");
			texts.get(1).setText("huangzhenyu");
			texts.get(2).setText("Hzy@2026");
			texts.get(3).setText("Hzy@2026");
			texts.get(4).setText("450102197912011233");
			texts.get(9).setText("广西大学");
			//评标类别只选技术
			for (Button button : ScreenDriver.find(dialog, Button.class)) {
				if (List.of("商务", "技术", "价格").contains(button.getText())) {
					button.setSelection("技术".equals(button.getText()));
				}
			}
			ScreenDriver.click(dialog, "保存");
		});
		ScreenDriver.click(page, "新增");

		assertEquals(List.of("1|黄振宇|huangzhenyu|专家|未签到|||未登录"), ExpertData.rows(ScreenDriver.grid(page)));
		// The new expert is the only one in this package, so index 0 is him.
		Expert expert = expertService.getExpertList(tenderId, "03").get(0);
		// With only 技术 ticked, the stored evaluation type is expected to be 4.
		assertEquals(4, expert.getEvalBidType());
		AuthUser user = expert.getUser();
		// The password is stored as its MD5 string, so the expected value goes through the same
		// utility.
		assertEquals(MD5Utils.getMD5String("Hzy@2026"), user.getUserPassword());
		assertEquals("广西大学", user.getCompany());
		// A newly added expert's user carries exactly the EXPERT role.
		assertEquals(List.of("EXPERT"), roleCodes(user.getId()));

		//修改：改单位与评标类别，账号密码不变
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("修改专家信息", dialog.getText());
			ScreenDriver.find(dialog, Text.class).get(9).setText("广西医科大学");
			// Ticks 商务 while 技术 stays ticked; the stored type is then expected to move from 4 to
			// 6.
			for (Button button : ScreenDriver.find(dialog, Button.class)) {
				if ("商务".equals(button.getText())) {
					button.setSelection(true);
				}
			}
			ScreenDriver.click(dialog, "保存");
		});
		ScreenDriver.click(page, "修改");
		Expert edited = expertService.getExpertList(tenderId, "03").get(0);
		assertEquals(6, edited.getEvalBidType());
		assertEquals("广西医科大学", edited.getUser().getCompany());
		// The hash is unchanged, so editing leaves the account password as it was.
		assertEquals(MD5Utils.getMD5String("Hzy@2026"), edited.getUser().getUserPassword());
	}

	private static List<String> roleCodes(String userId) {
		// Lists the user's role codes through ExpertData with the "01" and EXPERT arguments; tests
		// compare the result with a one-element list to prove there is no other role.
		return ExpertData.roleCodes("01", userId, "EXPERT");
	}

	@Test
	void createsTemporaryAccountsThatCannotBeEdited() {
		String tenderId = newPackage("EX-03");
		Composite page = screen.open("LoadExpertAction", tenderId);
		createTemporaryAccounts(page);

		// Two accounts were requested, so exactly two rows are expected, named 专家1 and 专家2 in
		// order.
		List<String> rows = ExpertData.rows(ScreenDriver.grid(page));
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("1|专家1|"), rows.get(0));
		assertTrue(rows.get(1).startsWith("2|专家2|"), rows.get(1));
		for (Expert expert : expertService.getExpertList(tenderId, "03")) {
			// Every temporary user is stored with use status "00" and the password typed in the
			// dialog.
			assertEquals("00", expert.getUser().getUseStatus());
			assertEquals(MD5Utils.getMD5String("Tmp#2026"), expert.getUser().getUserPassword());
			assertEquals(List.of("EXPERT"), roleCodes(expert.getUserId()));
		}
		//临时专家不能修改：选中时“修改”不可用
		ScreenDriver.clickRow(ScreenDriver.grid(page), 1, 1);
		for (CLabel link : ScreenDriver.find(page, CLabel.class)) {
			if ("修改".equals(link.getText())) {
				assertFalse(link.getEnabled());
			}
		}
		//接着再生成一批：账号与前一批的不重复
		createTemporaryAccounts(page);
		List<String> accounts = new ArrayList<String>();
		for (Expert expert : expertService.getExpertList(tenderId, "03")) {
			accounts.add(expert.getUser().getUserAccount());
		}
		// Four accounts from two batches with four distinct values means the second batch reused
		// no account from the first.
		assertEquals(4, accounts.stream().distinct().count(), accounts.toString());
	}

	/** 生成两个临时账号（密码 Tmp#2026） */
	private static void createTemporaryAccounts(Composite page) {
		// Text 0 takes the number of accounts (2), text 1 the shared password.
		ScreenDriver.onNextShell(dialog -> {
			List<Text> texts = ScreenDriver.find(dialog, Text.class);
			texts.get(0).setText("2");
			texts.get(1).setText("Tmp#2026");
			ScreenDriver.click(dialog, "确定");
		});
		// This click opens the dialog handled above.
		ScreenDriver.click(page, "生成临时账号");
	}

	@Test
	void anExpertAvoidsWithAReasonButTheLeaderCannot() {
		String tenderId = newPackage("EX-04");
		// The first expert is flagged "1" as leader; the second is a plain expert.
		ExpertData.addExpert(tenderId, "ex04a", "莫志平", "mozhiping04", 6, "1");
		ExpertData.addExpert(tenderId, "ex04b", "蓝晓琴", "lanxiaoqin04", 10, "0");
		// An open sign-in step at sortNo 1 lets the test check the step state after an avoidance.
		EvaluationStep signStep = new EvaluationStep();
		signStep.setTenderId(tenderId);
		signStep.setStepName("专家签到");
		signStep.setStepType("01");
		signStep.setStepStatus("00");
		signStep.setSortNo(1);
		new EvaluationStepService().saveOrUpdate(signStep);
		Composite page = screen.open("LoadExpertAction", tenderId);
		Grid grid = ScreenDriver.grid(page);

		//组长不能回避
		List<String> messages = new ArrayList<String>();
		// The page opens with the first row, the leader, selected, so 回避 is refused with a message
		// naming him.
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "回避");
		assertEquals(List.of("莫志平是专家组长，不能回避，请先另指定组长！"), messages);

		// Selects the second expert; the avoid dialog takes the reason in text 0, and its 确定
		// raises a confirmation that is answered with 确定.
		ScreenDriver.clickRow(grid, 1, 1);
		messages.clear();
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("专家回避", dialog.getText());
			ScreenDriver.find(dialog, Text.class).get(0).setText("与投标人有利害关系");
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(dialog, "确定");
		});
		ScreenDriver.click(page, "回避");

		// Only the confirmation is collected, so no refusal was shown for a non-leader.
		assertEquals(List.of("确定要让该专家回避吗？"), messages);
		assertEquals("2|蓝晓琴|lanxiaoqin04|专家|已回避|||未登录", ExpertData.rows(grid).get(1));
		Expert avoided = expertService.getExpert(tenderId, "ex04b");
		// Avoidance is stored as sign type "02" with the reason kept in signResult.
		assertEquals("02", avoided.getSignType());
		assertEquals("与投标人有利害关系", avoided.getSignResult());
		//还有人未签到：签到步骤进行中
		assertEquals("01", new EvaluationStepService().getEvaluationStepBySortNo(tenderId, 1).getStepStatus());
	}
}
