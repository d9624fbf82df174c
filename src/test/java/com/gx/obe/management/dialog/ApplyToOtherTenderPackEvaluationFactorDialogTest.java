/*
 * Tests the dialog that copies evaluation factors from pack A1 to the other packs of project A,
 * then regenerates A2's steps with CreateEvaluationStepThread. A1 gets a factor tree and six
 * steps, A2 holds an old factor, and A3 holds one step with status 01. steps() renders each A2
 * step as sortNo, name, score, evaluation type and factor names. The two expected lists compare
 * the copy that follows A1's steps with the default steps generated afterwards.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.FactorData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.thread.CreateEvaluationStepThread;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 复制评审指标（及按本包步骤生成的步骤）到其他包；没有步骤模板时生成默认的步骤 */
public class ApplyToOtherTenderPackEvaluationFactorDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final EvaluationFactorService factorService = new EvaluationFactorService();

	private static void addStep(String id, String name, String tenderId, String stepType, int sortNo) {
		EvaluationStep step = EvaluationStep.initEvaluationStep(id, name, tenderId, stepType, sortNo);
		// A3 is the only pack whose step status is 01; the pack rows below differ in this, with A3
		// shown as 已评审 and A2 as 未评审.
		step.setStepStatus(tenderId.equals("A3") ? "01" : "00");
		step.setPassType(name.equals("合格") ? "01" : "00");
		step.setEvaluationParam("EVALUATION_TYPE", "EVALUATION_TYPE_SINGLE");
		new EvaluationStepService().saveOrUpdate(step);
	}

	private List<String> steps(String tenderId) {
		List<String> rows = new ArrayList<String>();
		for (EvaluationStep step : new EvaluationStepService().getEvaluationStepList(tenderId)) {
			List<String> factors = new ArrayList<String>();
			// Each factor id linked to the step is resolved to its factor name through the factor
			// service.
			for (Object factorId : new EvaluationStepFactorService().getFactorIdLsitByStepId(step.getId())) {
				factors.add(factorService.findById((String) factorId).getFactorName());
			}
			// A null score prints as empty, which leaves two spaces, as in "1签到  SINGLE []".
			// String.valueOf turns a missing param into "null", and the EVALUATION_TYPE_ prefix is
			// stripped.
			rows.add(step.getSortNo() + step.getStepName() + " " + (step.getScore() == null ? ""
					: step.getScore().intValue()) + " " + String.valueOf(step.getEvaluationParamByKey("EVALUATION_TYPE")).replace("EVALUATION_TYPE_", "") + " " + factors);
		}
		return rows;
	}

	@Test
	void copiesTheFactorsWithStepsAfterTheTemplateOrTheDefaultOnes() {
		ExpertData.newProject("A2", "A");
		ExpertData.newProject("A3", "A");
		FactorData.add("A1", "a1", null, "资格", "00", 1, null, null);
		FactorData.add("A1", "a2", null, "商务", "01", 2, "10", "01");
		FactorData.add("A1", "a21", "a2", "财务", "01", 1, null, "03");
		FactorData.add("A1", "a22", "a2", "业绩", "01", 2, "10", "01");
		FactorData.add("A1", "a3", null, "技术", "01", 3, "40", "04");
		FactorData.add("A1", "a4", null, "报价", "02", 4, "30", "01");
		FactorData.add("A2", "b1", null, "旧的", "00", 1, null, null);
		addStep("s1", "签到", "A1", "01", 1);
		addStep("s2", "技术", "A1", "05", 2);
		addStep("s3", "业绩", "A1", "05", 3);
		addStep("s4", "合格", "A1", "05", 4);
		addStep("s5", "资格性审查", "A1", "04", 5);
		addStep("s6", "报价", "A1", "06", 6);
		addStep("s7", "签到", "A3", "01", 1);
		List<String> packs = new ArrayList<String>();
		Shell shell = new Shell(Display.getDefault());
		try {
			// Registered before open() because open() blocks until the dialog closes. The handler
			// presses 确定, then reads columns 0, 2 and 3 of every row and closes.
			ScreenDriver.onNextShell(dialog -> {
				Grid grid = ScreenDriver.find(dialog, Grid.class).get(0);
				ScreenDriver.click(dialog, "确定");
				for (int i = 0; i < grid.getItemCount(); i++) {
					packs.add(grid.getItem(i).getText(0) + grid.getItem(i).getText(2) + grid.getItem(i).getText(3));
				}
				ScreenDriver.click(dialog, "关闭");
			});
			// The source project A1 is created inline as the dialog's argument.
			new ApplyToOtherTenderPackEvaluationFactorDialog(shell, ExpertData.newProject("A1", "A")).open();
		} finally {
			shell.dispose();
		}
		assertEquals(List.of("A26未评审", "A30已评审"), packs);
		assertEquals(List.of("1签到  SINGLE []", "2技术 40 AI [技术]",
				"3业绩 10 SINGLE [商务, 业绩]", "4合格  SINGLE [商务, 财务]",
				"5资格性审查  SINGLE [资格]", "6报价 30 SINGLE [报价]"), steps("A2"));

		// run() executes in the test thread, so the steps exist when the next assertion reads
		// them.
		new CreateEvaluationStepThread(new TenderProjectService().getById("A2"), null, new CallBack()).run();
		// The detailed evaluation's 50 is 10 for 业绩 plus 40 for 技术, the two scored factors it
		// holds, and the price step keeps 报价's 30.
		assertEquals(List.of("1专家签到  null []", "2符合性评审  COLLECT [资格]",
				"3财务  COLLECT [商务, 财务]", "4详细评审 50 AI [商务, 业绩, 技术]",
				"5价格评审 30 COLLECT [报价]", "6推荐中标候选人  null []"), steps("A2"));
	}
}
