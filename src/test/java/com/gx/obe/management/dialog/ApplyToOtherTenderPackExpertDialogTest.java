/*
 * Runs the expert page's "apply to other packages" dialog end to end and then checks the database.
 * It seeds three packages in one group: the first gets two experts, with its leader signed in; the
 * other two get one expert each; and the third gets a started evaluation step. The test opens the
 * page for the first package and registers a handler for the next shell before clicking the
 * button, because the dialog is modal and the click returns only after it closes. The experts
 * helper flattens each stored expert into one string, so whole lists can be compared.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 专家页面“应用到其他包”：把本包的专家复制到选中的包（替换其原有专家，不带签到），已开始评审的包不能选
 */
public class ApplyToOtherTenderPackExpertDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final ExpertService expertService = new ExpertService();

	/**
	 * Joins user name, leader flag, eval bid type and sign type with no separator, using an empty
	 * string when the sign type is null. An unsigned leader with type 6 therefore becomes the name
	 * followed by "16", and a signed one with sign type "01" gets "1601".
	 */
	private List<String> experts(String tenderId) {
		List<String> names = new ArrayList<String>();
		for (Expert expert : expertService.getExpertList(tenderId, "03")) {
			names.add(expert.getUser().getUserName() + expert.getIsLeader() + expert.getEvalBidType()
					+ (expert.getSignType() == null ? "" : expert.getSignType()));
		}
		return names;
	}

	@Test
	void copiesTheExpertsToTheCheckedPackages() {
		ExpertData.newProject("AP-01", "AP");
		ExpertData.newProject("AP-02", "AP");
		ExpertData.newProject("AP-03", "AP");
		Expert leader = ExpertData.addExpert("AP-01", "ap01a", "莫志平", "mozhiping", 6, "1");
		leader.setSignType("01");
		leader.setSignTime(NowTimeUtils.getNowDate());
		// Only the sign fields are written, so the source package has a sign-in that the later
		// assertions can show was not carried over.
		expertService.updateAssignProperty(leader, new String[] { "signType", "signTime" });
		ExpertData.addExpert("AP-01", "ap01b", "覃丽华", "qinlihua", 2, "0");
		ExpertData.addExpert("AP-02", "ap02a", "黎旧", "lijiu", 4, "0");
		ExpertData.addExpert("AP-03", "ap03a", "甘三", "gansan", 4, "0");
		// A step with status "01" on AP-03 is what makes that package list as already evaluated,
		// with its checkbox hidden, so its own expert must stay.
		EvaluationStep step = new EvaluationStep();
		step.setTenderId("AP-03");
		step.setStepType("01");
		step.setStepStatus("01");
		new EvaluationStepService().saveOrUpdate(step);

		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadExpertAction", "AP-01");
			List<List<String>> packs = new ArrayList<List<String>>();
			ScreenDriver.onNextShell(dialog -> {
				Grid grid = ScreenDriver.find(dialog, Grid.class).get(0);
				for (GridItem item : grid.getItems()) {
					// Each row records package id, column 2, the status text in column 3 and the
					// check state; AP-02 starts checked and AP-03 unchecked.
					packs.add(List.of(item.getText(0), item.getText(2), item.getText(3), String.valueOf(item.getChecked(0))));
				}
				ScreenDriver.click(dialog, "确定");
				// After confirming, row 0's column 2 goes from "1" to "2", matching the two copied
				// experts, and its checkbox becomes hidden.
				packs.add(List.of(grid.getItem(0).getText(2), String.valueOf(grid.getItem(0).getCheckVisible(0))));
				ScreenDriver.click(dialog, "关闭");
			});
			ScreenDriver.click(page, "应用到其他包");

			assertEquals(List.of(List.of("AP-02", "1", "未评审", "true"), List.of("AP-03", "1", "已评审", "false"),
					List.of("2", "false")), packs);
			// AP-02's former expert is replaced and the copies have no sign type; AP-03 is
			// untouched; the source keeps its own sign type.
			assertEquals(List.of("莫志平16", "覃丽华02"), experts("AP-02"));
			assertEquals(List.of("甘三04"), experts("AP-03"));
			assertEquals(List.of("莫志平1601", "覃丽华02"), experts("AP-01"));
		} finally {
			// Disposing in finally keeps a failed assertion from leaving the page's shell open for
			// later tests.
			shell.dispose();
		}
	}
}
