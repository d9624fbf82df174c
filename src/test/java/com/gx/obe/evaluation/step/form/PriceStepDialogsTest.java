/*
 * Opens each price, recommendation, veto and scrap step dialog through StepDialogsTest.open on a
 * fresh project. It saves a new step, reopens it for editing and checks what is stored. The
 * parameterised test takes its cases from dialogs() and reads the stored value with a per-type
 * function. project builds the data the dialogs need, and row finds an input by its label. Two
 * further tests check choosing veto clauses from the project's list and the messages that stop a
 * save.
 */
package com.gx.obe.evaluation.step.form;

import static com.gx.obe.evaluation.step.form.StepDialogsTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.evaluation.step.form.StepDialogsTest.Factory;
import com.gx.obe.formula.CalculationParam;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.FactorData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.BidRegulationsService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * 价格、推荐、否决、废标类步骤的对话框：新建时排在最后并保存本类型的值，编辑时带出保存的值；轮数、可修正报价、价格公式的校验
 */
public class PriceStepDialogsTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private static final EvaluationStepService stepService = new EvaluationStepService();

	/** 项目（标段）：评标规则、价格因素“价格分”（formula 时已设置公式）、报价项“设备费”、两条否决条款 */
	private static TenderProjectEntity project(String id, boolean formula) {
		TenderProjectEntity tender = ExpertData.newProject(id, null);
		FactorData.add(id, id + "-P", null, "价格分", "02", 1, "30", null);
		if (formula) {
			EvaluationFactor factor = new EvaluationFactorService().findById(id + "-P");
			PriceParam priceParam = new PriceParam();
			// With formula set, the price factor gets a ratio calculation serialised into
			// computerParams, and only that property is updated. Without it, the price score
			// dialog refuses to save.
			priceParam.getCalculationParam().setCalculationType(CalculationParam.CALCULATION_RATIO);
			factor.setComputerParams(priceParam.getPriceParamSerializable());
			new EvaluationFactorService().updateAssignProperty(factor, new String[] { "computerParams" });
		}
		BidPrice bidPrice = new BidPrice();
		bidPrice.setTenderId(id);
		bidPrice.setBidPriceCode("SBF");
		bidPrice.setBidPriceName("设备费");
		// SBF is the only bid price item, which is why the edit-price step is expected to store
		// BID_PRICE_TOTAL_CODE,SBF.
		new BidPriceService().insert(bidPrice);
		// Order matters: the veto test checks item 1 and expects the second clause.
		new BidRegulationsService().saveBidRegulations(id, List.of("未按要求签字盖章的", "报价超过最高限价的"));
		// An empty rule is stored so getProjectRule finds one when the price score dialog is
		// built.
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId(id);
		new ProjectRuleService().saveOrUpdate(rule);
		return tender;
	}

	/** 表单中名称为 name 的一行的输入框 */
	private static Text row(Shell shell, String name) {
		for (Label label : ScreenDriver.find(shell, Label.class)) {
			// Labels end in a full-width colon. The input is the sibling right after the label:
			// either a Text or a composite whose first Text is used.
			if ((name + "：").equals(label.getText())) {
				Control[] controls = label.getParent().getChildren();
				Control next = controls[List.of(controls).indexOf(label) + 1];
				return next instanceof Text text ? text : ScreenDriver.find((org.eclipse.swt.widgets.Composite) next, Text.class).get(0);
			}
		}
		throw new AssertionError("没有：" + name);
	}

	/** 步骤类型、对话框、本类型的行（为 null 时没有要填的行）、新建和编辑时填的值、新建和编辑后保存的值 */
	static Stream<Arguments> dialogs() {
		// Each function turns a stored step into the text compared with the expected columns.
		// rounds, for example, joins the round count and the price source with |, as in 3|00.
		Function<EvaluationStep, Object> rounds = step -> step.getEvaluationParamByKey("PARAM_BID_PRICE_ROUNDS") + "|" + step.getEvaluationParamByKey("BidPriceSource");
		Function<EvaluationStep, Object> recommend = EvaluationStep::getFinalistNumber;
		// The price limit is kept on the project, not on the step; trim drops trailing zeros so
		// 980000 compares as written.
		Function<EvaluationStep, Object> limit = step -> NumberFormatUtils.trim(new TenderProjectService().getById(step.getTenderId()).getBidPriceLimit());
		Function<EvaluationStep, Object> veto = step -> step.getEvaluationParamByKey("PARAM_VETO_CLAUSES");
		Function<EvaluationStep, Object> editPrice = step -> step.getEvaluationParamByKey("PARAM_EDIT_PRICE_CODES") + "|" + step.getEvalBidType();
		Function<EvaluationStep, Object> factors = step -> new EvaluationStepFactorService().getFactorIdLsitByStepId(step.getId()) + "|" + step.getEvalBidType() + "|" + step.getRoleType();
		Function<EvaluationStep, Object> roles = step -> step.getEvalBidType() + "|" + step.getRoleType();
		// Arguments: step type, dialog factory, label of the row to fill (null when there is
		// none), then create and edit input. Next come the value expected after create and after
		// edit (null means unchanged), and the reader.
		return Stream.of(Arguments.of("13", (Factory) MultiRoundsPriceEvaluationStepDialog::new, "报价轮数", "3", "4", "3|00", "4|00", rounds),
				Arguments.of("07", (Factory) RecommonedEvaluationStepDialog::new, "推荐人数", "2", "1", "2", "1", recommend),
				Arguments.of("09", (Factory) RecommendRankEvaluationStepDialog::new, "推荐人数", "5", "4", "5", "4", recommend),
				Arguments.of("08", (Factory) LimitPriceEvaluationStepDialog::new, "最高限价", "980000", "990000.5", "980000", "990000.5", limit),
				Arguments.of("10", (Factory) VetoBidEvaluationStepDialog::new, "否决条款", "条款一", "条款二", "条款一", "条款二", veto),
				Arguments.of("17", (Factory) EditPriceStepDialog::new, null, null, null, "BID_PRICE_TOTAL_CODE,SBF|03", null, editPrice),
				Arguments.of("06", (Factory) (shell, tender, step) -> new PriceScoreEvaluationStepDialog(shell, tender,
						new ProjectRuleService().getProjectRule(tender.getId()), step), null, null, null, "[PS-06-P]|03|02", null, factors),
				Arguments.of("15", (Factory) TotalPriceEvaluationStepDialog::new, null, null, null, "03|02", null, roles),
				Arguments.of("14", (Factory) WasteBidStepDialog::new, null, null, null, "null|00", null, roles));
	}

	@ParameterizedTest
	@MethodSource("dialogs")
	void createsTheStepAndEditsItWithTheStoredValues(String stepType, Factory factory, String row, String createInput, String editInput,
			String created, String edited, Function<EvaluationStep, Object> stored) {
		// Each case gets its own project id, so cases never see each other's steps.
		String id = "PS-" + stepType;
		TenderProjectEntity tender = project(id, true);
		// A sign step at sort 1 is stored first, so a new step is expected last, at sort 2.
		stepService.saveOrUpdate(EvaluationStep.initEvaluationStep(id + "-S0", "签到", id, "01", 1));
		Shell parent = new Shell(Display.getDefault());
		try {
			List<EvaluationStep> saved = new ArrayList<EvaluationStep>();
			Shell shell = open(factory.open(parent, tender, null), saved);
			if (row != null) {
				row(shell, row).setText(createInput);
			}
			ScreenDriver.click(shell, "保存");
			// A successful save closes the dialog.
			assertTrue(shell.isDisposed());
			// The step reported through saved is reread from the database, so the check covers
			// what was written.
			EvaluationStep step = stepService.getById(saved.get(0).getId());
			// The reader's result goes through String.valueOf, so numbers and nulls compare as
			// text, as in null|00.
			assertEquals(List.of(stepType, 2, created), List.of(step.getStepType(), step.getSortNo(), String.valueOf(stored.apply(step))));

			// 编辑：带出保存的值，改名称和本类型的值
			shell = open(factory.open(parent, tender, step), saved);
			if (row != null) {
				assertEquals(createInput, row(shell, row).getText());
				row(shell, row).setText(editInput);
			}
			// The dialog's first Text is taken as the step name.
			ScreenDriver.find(shell, Text.class).get(0).setText("改名步骤");
			ScreenDriver.click(shell, "保存");
			step = stepService.getById(step.getId());
			// Editing keeps sort 2 and adds no step, so the project still has two. Where there is
			// no row to edit, the created value must survive.
			assertEquals(List.of("改名步骤", 2, 2, edited != null ? edited : created), List.of(step.getStepName(), step.getSortNo(),
					stepService.getEvaluationStepList(id).size(), String.valueOf(stored.apply(step))));
			// The edit reports the same step as saved a second time.
			assertEquals(step.getId(), saved.get(1).getId());
		} finally {
			parent.dispose();
		}
	}

	@Test
	void vetoClausesAreChosenFromTheProjectRegulations() {
		TenderProjectEntity tender = project("PS-VETO", true);
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(new VetoBidEvaluationStepDialog(parent, tender, null), new ArrayList<EvaluationStep>());
			ScreenDriver.onNextShell(select -> {
				// Checks item 1, the second regulation, in column 0 and confirms; the handler is
				// registered before the click that opens the selector.
				ScreenDriver.find(select, Grid.class).get(0).getItem(1).setChecked(0, true);
				ScreenDriver.click(select, "确定");
			});
			ScreenDriver.click(shell, "选择否决条款");
			// The chosen clause text is copied into the 否决条款 row.
			assertEquals("报价超过最高限价的", row(shell, "否决条款").getText());
		} finally {
			parent.dispose();
		}
	}

	@Test
	void refusesTooFewRoundsNoEditablePriceAndAPriceFactorWithoutFormula() {
		// Without formula the price factor has no price formula, so the price score dialog refuses
		// to save.
		TenderProjectEntity tender = project("PS-VAL", false);
		Shell parent = new Shell(Display.getDefault());
		try {
			List<EvaluationStep> saved = new ArrayList<EvaluationStep>();
			Shell shell = open(new MultiRoundsPriceEvaluationStepDialog(parent, tender, null), saved);
			// One round is below the minimum of 2. This message arrives as a short message, not a
			// message box.
			row(shell, "报价轮数").setText("1");
			ScreenDriver.click(shell, "保存");
			assertEquals(List.of("多轮报价至少为2轮！"), ScreenDriver.takeShortMessages());

			List<String> messages = new ArrayList<String>();
			shell = open(new EditPriceStepDialog(parent, tender, null), saved);
			// Clearing every check box leaves no editable price selected.
			for (Button button : ScreenDriver.find(shell, Button.class)) {
				if ((button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(false);
				}
			}
			// answer records the message box text and closes it with 确定, so it is set again before
			// each save that raises one.
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "保存");

			shell = open(new PriceScoreEvaluationStepDialog(parent, tender, new ProjectRuleService().getProjectRule("PS-VAL"), null), saved);
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "保存");
			assertTrue(messages.get(0).contains("请选择可修正的报价！"), messages.get(0));
			assertTrue(messages.get(1).contains("价格因素[价格分]尚未设置价格公式"), messages.get(1));
			// None of the three dialogs saved a step. The project has no steps at all, since no
			// sign step is stored here.
			assertEquals(List.of(), saved);
			assertEquals(0, stepService.getEvaluationStepList("PS-VAL").size());
		} finally {
			parent.dispose();
		}
	}
}
