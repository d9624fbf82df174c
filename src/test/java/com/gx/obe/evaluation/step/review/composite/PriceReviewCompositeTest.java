/*
 * Tests price-type operator steps that are loaded by LoadEvaluationResultCommonAction into a
 * visible shell, edited through KTable cells and completed, then checked with direct SQL. The
 * project helper builds bidders A, B and C with prices 100, 90 and 120. Steps within one test run
 * in sort order and each reads what the earlier ones stored: the rounds step shows the first-round
 * prices, and the evaluation-price step shows the second round. formulaRules calls
 * PriceScoreCalculator directly with a linear deviation rule and trimmed specimens.
 */
package com.gx.obe.evaluation.step.review.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.action.bean.Action;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.StepTestDriver;
import com.gx.obe.formula.CalculationParam;
import com.gx.obe.formula.DeviateRateItem;
import com.gx.obe.formula.FilterCountConditionItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.action.LoadEvaluationResultCommonAction;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import de.kupzog.ktable.KTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 操作员评审的价格类步骤：经 LoadEvaluationResultCommonAction 装入，录入或计算，完成步骤；及价格得分公式的规则
 */
public class PriceReviewCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		// The code under test reads the current user from Constants.USER, here a bare user with id
		// admin.
		Constants.USER = new AuthUser();
		Constants.USER.setId("admin");
	}

	/**
	 * A new instance per test resets the count of completion callbacks.
	 */
	private int completed;

	/** 项目 T：一位专家，投标人 A、B、C 的投标报价 100、90、120 */
	private static void project(String t) throws Exception {
		ExpertData.newProject(t, null);
		ExpertData.addExpert(t, "U" + t, "王", "acc" + t, 6, "1");
		String[][] suppliers = { { "A", "100" }, { "B", "90" }, { "C", "120" } };
		for (int i = 0; i < 3; i++) {
			// Supplier ids carry the project prefix, so PR-1 and PR-2 rows stay apart.
			sql("insert into supplier (id, tender_id, supplier_name, sort_no) values (?, ?, ?, ?)", t + suppliers[i][0], t, suppliers[i][0] + "公司", i + 1);
			sql("insert into supplier_opening_result (id, tender_id, supplier_id, bid_price) values (?, ?, ?, ?)", "O" + t + i, t, t + suppliers[i][0], suppliers[i][1]);
		}
	}

	private static EvaluationStep step(String t, String type, int sortNo) {
		EvaluationStep step = EvaluationStep.initEvaluationStep(t + type, "步骤" + type, t, type, sortNo);
		// Role type 02, as in the other operator-review tests.
		step.setRoleType("02");
		new EvaluationStepService().saveOrUpdate(step);
		return step;
	}

	/** 经结果页面的动作装入步骤，返回页面中的表格 */
	private KTable open(Composite parent, String t, EvaluationStep step) {
		Action action = new LoadEvaluationResultCommonAction();
		action.setTenderProject(new com.gx.obe.web.service.TenderProjectService().getById(t));
		action.setData("evaluationStep", step);
		action.setData("expertEvaluationListener", StepTestDriver.onComplete(() -> completed++));
		StepTestDriver.loadInto(action, parent);
		action.run();
		// Processes pending UI events, so the table is filled before it is searched and read.
		ScreenDriver.flush();
		return ScreenDriver.find(parent, KTable.class).get(0);
	}

	private static List<String> rows(KTable table, int cols) {
		List<String> rows = new ArrayList<String>();
		// Rows 0 to 3 are the header row and the three bidders, read over the first cols columns.
		for (int row = 0; row <= 3; row++) {
			List<String> cells = new ArrayList<String>();
			for (int col = 0; col < cols; col++) {
				cells.add(ScreenDriver.cell(table, col, row));
			}
			rows.add(String.join("|", cells));
		}
		return rows;
	}

	/** 点“完成评审”并确认，返回出现的消息 */
	private static List<String> complete(Composite parent, String... buttons) {
		List<String> messages = new ArrayList<String>();
		// The answer buttons are registered before the click, so the confirmation box is handled.
		ScreenDriver.answer(messages, buttons);
		ScreenDriver.click(parent, "完成评审");
		ScreenDriver.flush();
		return messages;
	}

	private static Composite page() {
		Shell shell = new Shell(Display.getDefault());
		shell.setSize(1000, 400);
		Composite parent = new Composite(shell, SWT.NONE);
		parent.setLayout(new FillLayout());
		shell.setLayout(new FillLayout());
		// Opens the sized shell so the table is laid out on screen while cells are edited and
		// read.
		shell.open();
		return parent;
	}

	@Test
	void editMultiRoundAndTotalPriceAreEnteredAndSaved() throws Exception {
		String t = "PR-1";
		project(t);
		Composite parent = page();
		KTable table = open(parent, t, step(t, "17", 1));
		// editCell takes (table, column, row, text): column 2 of row 1 is A's modified price, and
		// column 3 is the reason.
		ScreenDriver.editCell(table, 2, 1, "95");
		ScreenDriver.editCell(table, 3, 1, "算术错误");
		complete(parent, "确定");
		assertEquals("95.00|算术错误", sql("select concat(cast(final_bid_price as decimal(20,2)), '|', modify_reason) from supplier_opening_result where supplier_id = ?", t + "A"));
		assertEquals("02", sql("select step_status from evaluation_step where id = ?", t + "17"));
		assertEquals("02", sql("select step_status from expert_evaluation_step where step_id = ? and user_id = ?", t + "17", "U" + t));
		// Exactly one completion callback after the step is finished.
		assertEquals(1, completed);

		EvaluationStep round = step(t, "13", 2);
		table = open(parent, t, round);
		// The second-round column starts empty for every bidder.
		assertEquals(List.of("供应商名称|首轮报价（元）|第2轮报价（元）|最终报价（元）", "A公司|100||100", "B公司|90||90", "C公司|120||120"), rows(table, 4));
		ScreenDriver.editCell(table, 2, 1, "88");
		List<String> messages = complete(parent, "确定");
		// Only A's second-round price was entered, so completing names B as missing.
		assertTrue(messages.get(0).contains("请录入[B公司]各轮的报价"), messages.toString());
		ScreenDriver.editCell(table, 2, 2, "86");
		ScreenDriver.editCell(table, 2, 3, "110");
		complete(parent, "确定");
		// The second-round price is stored as round 2 in the price history.
		assertEquals("88.00", sql("select cast(bid_price as decimal(20,2)) from bid_price_his_result where supplier_id = ? and bid_price_round = 2", t + "A"));
		// C's second-round 110 becomes its final price.
		assertEquals("110.00", sql("select cast(final_bid_price as decimal(20,2)) from supplier_opening_result where supplier_id = ?", t + "C"));

		table = open(parent, t, step(t, "15", 3));
		// The evaluation-price step shows A's first round 100, second round 88, and 88 as final.
		assertEquals("A公司|100|88|88", rows(table, 4).get(1));
		// Column 3 of row 2 is B's evaluation price.
		ScreenDriver.editCell(table, 3, 2, "85");
		complete(parent, "确定");
		assertEquals("85.00", sql("select cast(evaluation_price as decimal(20,2)) from supplier_opening_result where supplier_id = ?", t + "B"));
		parent.getShell().dispose();
	}

	@Test
	void limitPriceRejectsAndPriceScoresTheValidBids() throws Exception {
		String t = "PR-2";
		project(t);
		sql("update tender_project set bid_price_limit = 110 where id = ?", t);
		Composite parent = page();
		KTable table = open(parent, t, step(t, "08", 1));
		// C's 120 is above the limit of 110, so it fails, and the completed step stores accessment
		// 02 for it.
		assertEquals(List.of("A公司|100|110|合格", "B公司|90|110|合格", "C公司|120|110|不合格（超过最高限价）"), rows(table, 4).subList(1, 4));
		complete(parent, "确定");
		assertEquals("02", sql("select accessment from supplier_evaluation_step where step_id = ? and supplier_id = ?", t + "08", t + "C"));

		//比值法，基准价为最低评标价，价格分值 30
		PriceParam param = new PriceParam();
		param.setPriceFactorScore(new BigDecimal(30));
		param.setPriceScorePoint(2);
		param.getCalculationParam().setCalculationType(CalculationParam.CALCULATION_RATIO);
		EvaluationFactor factor = new EvaluationFactor();
		factor.setId(t + "F");
		factor.setTenderId(t);
		factor.setFactorName("价格");
		factor.setAuditType("02");
		factor.setComputerParams(param.getPriceParamSerializable());
		new EvaluationFactorService().insert(factor);
		// The link row can be inserted before the step because the step id t+"06" is known in
		// advance.
		sql("insert into evaluation_step_factor (id, tender_id, step_id, factor_id) values ('SF', ?, ?, ?)", t, t + "06", t + "F");
		table = open(parent, t, step(t, "06", 2));
		// C was rejected in the previous step, so the base price is B's 90. A scores 90/100×30 =
		// 27 and B scores 30. C has no price score or rank.
		assertEquals(List.of("A公司|100|90|27|第2名", "B公司|90|90|30|第1名", "C公司|120||无效报价|"), rows(table, 5).subList(1, 4));
		complete(parent, "确定");
		// The rank is stored in sort_no.
		assertEquals("27.00|2", sql("select concat(cast(evaluation_score as decimal(20,2)), '|', sort_no) from supplier_evaluation_step where step_id = ? and supplier_id = ?", t + "06", t + "A"));
		assertEquals("90.00", sql("select cast(base_price as decimal(20,2)) from evaluation_factor_result where step_id = ? and supplier_id = ?", t + "06", t + "A"));
		parent.getShell().dispose();
	}

	@Test
	void formulaRules() {
		Map<String, BigDecimal> prices = Map.of("A", new BigDecimal(80), "B", new BigDecimal(100), "C", new BigDecimal(110), "D", new BigDecimal(150));
		//去掉 1 个最高、1 个最低后平均（105），下浮 5%：99.75；偏差率在 −2%～2% 得 30 分，高于每 1% 扣 1 分（最低 20），低于每 1% 加 0.5 分（最高 32）
		PriceParam param = new PriceParam();
		param.setPriceFactorScore(new BigDecimal(30));
		param.setPriceScorePoint(2);
		FilterCountConditionItem count = new FilterCountConditionItem();
		count.setInclude(true);
		count.setMorethanCount(4);
		count.setFilterHighest(1);
		count.setFilterLowest(1);
		param.getSpecimenParam().setSpecimenType("01");
		param.getSpecimenParam().getFilterCountConditionList().add(count);
		param.getBasePriceParam().setBasePriceType("02");
		param.getBasePriceParam().setBasePriceFloat(new BigDecimal(5));
		CalculationParam calc = param.getCalculationParam();
		calc.setCalculationType(CalculationParam.CALCULATION_LINEAR_DEVIATE);
		calc.setDeviateRangeMin(new BigDecimal(-2));
		calc.setDeviateRangeMax(new BigDecimal(2));
		calc.setInDeviateRangeScore(new BigDecimal(30));
		calc.setOtherDeviateRangeBaseScore(new BigDecimal(30));
		calc.getHigherDeviateRateList().add(item(2, 1, true, 1, 20));
		calc.getLowerDeviateRateList().add(item(2, 1, false, "0.5", 32));
		// The second constructor argument is given as 2, as is the score point of 2.
		PriceScoreCalculator calculator = new PriceScoreCalculator(param, 2);
		Map<String, BigDecimal> scores = calculator.calculate(prices, null);
		assertEquals("99.75", calculator.getBasePrice().toPlainString());
		//A −19.80%：30+17.8×0.5=38.9，封顶 32；B 0.25% 在范围内；C 10.28%：30−8.28=21.72；D 50.38%：封底 20
		assertEquals("32.00|30.00|21.72|20.00", scores.get("A") + "|" + scores.get("B") + "|" + scores.get("C") + "|" + scores.get("D"));
		// Trimming the highest, D, and the lowest, A, leaves B and C as the specimens.
		assertEquals(List.of("B", "C"), calculator.getSpecimenList());
	}

	/**
	 * Builds a deviation step from its start, unit, deduct-or-add flag, score per unit and bound
	 * score. The value goes through toString, so both 1 and "0.5" become exact BigDecimals.
	 */
	private static DeviateRateItem item(int start, int unit, boolean reduce, Object value, int bound) {
		DeviateRateItem item = new DeviateRateItem();
		item.setDeviateRateStart(new BigDecimal(start));
		item.setDeviatePercentUnit(new BigDecimal(unit));
		item.setReduceScore(reduce);
		item.setDeviatePercentValue(new BigDecimal(value.toString()));
		item.setDefaultScore(new BigDecimal(bound));
		return item;
	}
}
