/*
 * Tests three dialogs of the evaluation step page by constructing each on a new Shell and calling
 * open(), which blocks. Each test therefore registers its next-shell handler before opening the
 * dialog. The first test installs the step template in a temporary install area and seeds factors
 * on three packages, an old step on CD-01 and a started step on CD-03. It then generates default
 * steps for CD-01 and copies them to the other packages. The second test saves a scoring step.
 * steps() renders each package's stored steps so the results can be compared as strings.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.common.widget.button.StepButton;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.FactorData;
import com.gx.obe.management.InstallArea;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 评标步骤页打开的对话框：生成默认步骤、复制到其他标段、打分评审步骤 */
public class EvaluationStepDialogsTest {

	/**
	 * Static, so the static steps() helper can use it.
	 */
	private static final EvaluationStepService service = new EvaluationStepService();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 有安装目录下的模板时先给出按模板的方案，再给单独、分离评审的；选中的替换原有步骤。再复制到未开始评审的标段 */
	@Test
	void generatesStepsFromTheTemplateAndCopiesThem() throws Exception {
		// The template XML is copied from the source tree into evaluationStep under a temporary
		// directory, and InstallArea is pointed there so the dialog finds it.
		File install = Files.createTempDirectory("install").toFile();
		new File(install, "evaluationStep").mkdir();
		Files.copy(new File("src/main/install/evaluationStep/evaluationStep.xml").toPath(),
				new File(install, "evaluationStep/evaluationStep.xml").toPath());
		InstallArea.set(install);
		// Each package gets one "00" factor and two "01" factors scored 10 and 40; only CD-01 also
		// gets a "02" factor scored 30.
		for (String id : List.of("CD-01", "CD-02", "CD-03")) {
			FactorData.add(id, id + "c", null, "资格审查", "00", 1, null, null);
			FactorData.add(id, id + "s", null, "商务部分", "01", 1, "10", "01");
			FactorData.add(id, id + "t", null, "技术方案", "01", 2, "40", "01");
		}
		FactorData.add("CD-01", "p1", null, "投标报价", "02", 1, "30", "01");
		// The old step must be gone after a plan is chosen, which shows the plan replaces existing
		// steps.
		service.saveOrUpdate(EvaluationStep.initEvaluationStep("old", "旧步骤", "CD-01", "05", 1));
		EvaluationStep started = EvaluationStep.initEvaluationStep("cd3", "签到", "CD-03", "01", 1);
		started.setStepStatus("01");
		service.saveOrUpdate(started);

		List<String> shown = new ArrayList<String>();
		// Records the step names shown in each Group, then picks the plan in the first group.
		ScreenDriver.onNextShell(dialog -> {
			for (Group group : UiEvents.find(dialog, Group.class)) {
				StringBuilder names = new StringBuilder();
				UiEvents.find(group, StepButton.class).forEach(step -> names.append(step.getText()).append(' '));
				shown.add(names.toString().trim());
			}
			UiEvents.click(UiEvents.find(dialog, Group.class).get(0), "选择");
		});
		new CreateDefaultEvauationStepDialog(new Shell(), ExpertData.newProject("CD-01", "CD")).open();
		String single = "专家签到 符合性评审 详细评审 价格评审 推荐中标候选人";
		// The first two plans list the same steps; the third gives each "01" factor its own step.
		assertEquals(List.of(single, single, "专家签到 符合性评审 商务部分 技术方案 价格评审 推荐中标候选人"), shown);
		// The detailed review's 50 is the two "01" scores, 10 + 40; the price step's 30 comes from
		// the single "02" factor.
		assertEquals(List.of("1专家签到 01  []", "2符合性评审 04  [资格审查]", "3详细评审 05 50 [商务部分, 技术方案]",
				"4价格评审 06 30 [投标报价]", "5推荐中标候选人 07  []"), steps("CD-01"));

		shown.clear();
		ScreenDriver.onNextShell(dialog -> {
			// The grid is read before 确定 and again before 关闭. A row counts as selected only when
			// its checkbox is both visible and checked.
			for (String button : List.of("确定", "关闭")) {
				for (GridItem item : ScreenDriver.grid(dialog).getItems()) {
					shown.add(item.getText(0) + "|" + item.getText(3) + "|" + (item.getCheckVisible(0) && item.getChecked(0)));
				}
				UiEvents.click(dialog, button);
			}
		});
		ExpertData.newProject("CD-02", "CD");
		ExpertData.newProject("CD-03", "CD");
		new ApplyToOtherTenderPackDialog(new Shell(), ExpertData.newProject("CD-01", "CD"), service.getEvaluationStepList("CD-01")).open();
		// CD-02 starts selected and is cleared after the copy; CD-03, already evaluated, is never
		// selectable.
		assertEquals(List.of("CD-02|未评审|true", "CD-03|已评审|false", "CD-02|未评审|false", "CD-03|已评审|false"), shown);
		// CD-02 receives four steps with no price step, and the recommendation step is numbered 4.
		assertEquals(List.of("1专家签到 01  []", "2符合性评审 04  [资格审查]", "3详细评审 05 50 [商务部分, 技术方案]",
				"4推荐中标候选人 07  []"), steps("CD-02"));
		// CD-03 keeps only its started step.
		assertEquals(List.of("1签到 01  []"), steps("CD-03"));
	}

	/** 打分评审：默认选中未分配的评分因素，须选参评专家，保存步骤与因素后交给页面 */
	@Test
	void savesAScoreStepWithItsFactors() {
		FactorData.add("FF-01", "s1", null, "类似业绩", "01", 1, "10", "01");
		FactorData.add("FF-01", "s2", null, "技术方案", "01", 2, "40", "01");
		List<Object> calls = new ArrayList<Object>();
		ScreenDriver.onNextShell(dialog -> {
			UiEvents.find(dialog, Text.class).get(0).setText("商务技术评审");
			// The first save must be refused for want of a selected expert; the message box it
			// raises is answered with 确定.
			ScreenDriver.answer(new ArrayList<String>(), "确定");
			UiEvents.click(dialog, "保存");
			// A step count of 0 between the two saves shows the refused save wrote nothing.
			calls.add(steps("FF-01").size());
			// The first Button selects all experts; setting its selection does not fire the
			// listener, so a Selection event is sent by hand.
			Button all = UiEvents.find(dialog, Button.class).get(0);
			all.setSelection(true);
			all.notifyListeners(SWT.Selection, null);
			UiEvents.click(dialog, "保存");
		});
		FixedFactorEvaluationStepDialog dialog = new FixedFactorEvaluationStepDialog(new Shell(), ExpertData.newProject("FF-01", null), null);
		dialog.setCallBack(new CallBack() {
			@Override
			public void callBackObject(Object step) {
				calls.add(((EvaluationStep) step).getRoleType());
			}
		});
		dialog.open();
		// The callback receives the saved step, and its role type "00" is recorded after the 0
		// from the refused save.
		assertEquals(List.of(0, "00"), calls);
		// Both unassigned factors were preselected, so the step's score is 10 + 40 = 50.
		assertEquals(List.of("1商务技术评审 21 50 [类似业绩, 技术方案]"), steps("FF-01"));
	}

	/** 标段的步骤：排序号名称 类型 分值 [评审的因素] */
	static List<String> steps(String tenderId) {
		List<String> rows = new ArrayList<String>();
		for (EvaluationStep step : service.getEvaluationStepList(tenderId)) {
			List<String> factors = new ArrayList<String>();
			for (Object factorId : new EvaluationStepFactorService().getFactorIdLsitByStepId(step.getId())) {
				factors.add(new EvaluationFactorService().findById((String) factorId).getFactorName());
			}
			rows.add(step.getSortNo() + step.getStepName() + " " + step.getStepType() + " "
					+ (step.getScore() == null ? "" : step.getScore().intValue()) + " " + factors);
		}
		return rows;
	}
}
