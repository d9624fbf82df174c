/*
 * UI tests for the expert page's "下载" button and its "更新专家" context menu, run against a local
 * platform from the TestPlatform extension. Each test saves a fixed package project with
 * GX_PLATFORM as its trading server, then drives the page through ScreenDriver. Dialog handlers
 * are registered with onNextShell before the click that opens the dialog, so they run when the
 * modal shell appears. Assertions check both the grid rows and the database records that result.
 */
package com.gx.obe.management.action;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 专家页面“下载”：从交易平台（替身，样例项目 GXTP2026120001 的 01 包）下载评标专家；右键“更新专家”：用平台上的一位专家替换选中的专家
 */
public class DownloadExpertActionTest {

	/**
	 * Static so the platform is started once for the class and used by both tests.
	 */
	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final ExpertService expertService = new ExpertService();

	/**
	 * Instance extension, giving each test its own page-opening helper.
	 */
	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	/** 平台上的 01 包（交易平台为本机的替身） */
	private static String platformPackage() {
		// saveOrUpdate lets every test call this again on the same id without a duplicate-key
		// failure; the transaction server id is what points the page at the platform.
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("GXTP2026120001B01");
		tenderProject.setParentId("GXTP2026120001");
		tenderProject.setTenderNo("GXZC2026-G1-01588-GXGX-01");
		tenderProject.setTenderName("01包：彩色多普勒超声诊断仪");
		tenderProject.setTenderType("02");
		tenderProject.setTransactionServerId("GX_PLATFORM");
		new TenderProjectService().saveOrUpdate(tenderProject);
		return tenderProject.getId();
	}

	@Test
	void downloadsTheExpertsOfThePackage() throws Exception {
		String tenderId = platformPackage();
		//以前下载、平台上已没有的专家，本地添加的专家
		ExpertData.addExpert(tenderId, "dl01x", "韦旧", "weijiu", 4, "0");
		sql("update auth_user set source = '01' where id = 'dl01x'");
		ExpertData.addExpert(tenderId, "dl01y", "韦本地", "weibendi", 4, "0");
		Composite page = screen.open("LoadExpertAction", tenderId);
		List<String> messages = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			// Waits up to 10 seconds for the progress dialog to show "处理结束" before reading its
			// text, because the download runs off the UI thread.
			UiEvents.pumpUntil(() -> ScreenDriver.labels(dialog).contains("处理结束"), 10000);
			messages.add(ScreenDriver.find(dialog, StyledText.class).get(0).getText());
			dialog.close();
		});
		ScreenDriver.click(page, "下载");

		assertTrue(messages.get(0).contains("成功下载5位评标专家！"), messages.get(0));
		List<String> rows = ExpertData.rows(ScreenDriver.grid(page));
		// Five downloaded experts plus the one locally added expert make six rows.
		assertEquals(6, rows.size());
		assertTrue(rows.stream().noneMatch(row -> row.contains("|韦旧|")) && find(rows, "韦本地") != null, rows.toString());
		assertEquals("1|莫志平|mozhiping|专家（组长）|未签到|||未登录", rows.get(0));
		assertTrue(find(rows, "周文斌").endsWith("|周文斌|zhouwenbin_nnyy|招标人代表|未签到|||未登录"), find(rows, "周文斌"));
		Expert lan = expertService.getExpert(tenderId, new UserService().getUserByIdOrAccont("lanxiaoqin", null).getId());
		assertEquals(10, lan.getEvalBidType());
		AuthUser user = new UserService().findById(lan.getUserId());
		assertEquals("广西华审会计师事务所", user.getCompany());
		// The stored password is the MD5 of "123456", the login password derived from the platform
		// data.
		assertEquals(MD5Utils.getMD5String("123456"), user.getUserPassword());
		assertEquals(List.of("EXPERT"), ExpertData.roleCodes("01", user.getId(), "EXPERT"));
	}

	/**
	 * Matches "|name|" with the separators so a name cannot match inside a longer name. The thrown
	 * error lists all rows, so a failure shows what the grid held.
	 */
	private static String find(List<String> rows, String name) {
		for (String row : rows) {
			if (row.contains("|" + name + "|")) {
				return row;
			}
		}
		throw new AssertionError("没有 " + name + "：" + rows);
	}

	@Test
	void replacesTheSelectedExpertWithOneFromThePlatform() {
		String tenderId = platformPackage();
		// Clears the package first, because platformPackage reuses the same id and the other test
		// may already have filled it.
		expertService.deleteAllExperts(tenderId);
		ExpertData.addExpert(tenderId, "dl02a", "韦旧", "weijiu", 4, "0");
		Composite page = screen.open("LoadExpertAction", tenderId);
		Grid grid = ScreenDriver.grid(page);

		List<String> listed = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("选择更新专家", dialog.getText());
			//取完平台上的专家时进度条隐藏
			UiEvents.pumpUntil(() -> !ScreenDriver.find(dialog, ProgressBar.class).get(0).getVisible(), 10000);
			Grid experts = ScreenDriver.find(dialog, Grid.class).get(0);
			for (int i = 0; i < experts.getItemCount(); i++) {
				listed.add(experts.getItem(i).getText(0));
			}
			// Selects the second listed platform expert, whose name must then replace the only
			// local row.
			ScreenDriver.clickRow(experts, 1, 1);
			ScreenDriver.click(dialog, "更新");
		});
		// Selects the first expert row so that the context menu acts on it.
		ScreenDriver.clickRow(grid, 0, 3);
		ScreenDriver.clickMenu("更新专家");

		assertEquals(List.of("莫志平", "覃丽华", "黄振宇", "蓝晓琴", "周文斌"), listed);
		assertEquals(List.of("1|覃丽华|qinlihua|专家|未签到|||未登录"), ExpertData.rows(grid));
		List<Expert> experts = expertService.getExpertList(tenderId, "03");
		assertEquals(1, experts.size());
		assertEquals(6, experts.get(0).getEvalBidType());
		assertEquals("广西壮族自治区人民医院", experts.get(0).getUser().getCompany());
		//被替换的用户仍在
		assertEquals("韦旧", new UserService().findById("dl02a").getUserName());
	}
}
