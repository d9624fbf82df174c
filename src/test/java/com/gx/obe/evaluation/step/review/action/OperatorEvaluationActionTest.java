/*
 * Tests operator-review steps that are loaded by type through LoadEvaluationResultCommonAction
 * into a shared composite, filled in through its Text widgets, saved or completed, and then
 * checked with direct SQL. Project OP-01 with one expert and bidders SA, SB and SC is built once
 * for the class. Each test adds a step whose id is "ST" plus the step type. The recommend test
 * first deletes every supplier_evaluation_step row and then seeds its own. The completed counter
 * records completion callbacks, and the base-price test calls BusinessScoreCalculator directly
 * without any UI.
 */
package com.gx.obe.evaluation.step.review.action;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.UiTexts;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.StepTestDriver;
import com.gx.obe.evaluation.step.entity.BusinessParam;
import com.gx.obe.evaluation.step.review.composite.BusinessScoreCalculator;
import com.gx.obe.evaluation.step.review.composite.OperatorEvaluationComposite;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.action.LoadEvaluationResultCommonAction;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 操作员评审的步骤（信誉 CreditEvaluationAction、清单 BusinessEvaluationAction、否决投标 VetoBidEvaluationAction、
 * 推荐 RecommonedEvaluationAction）：录入、计算、保存和完成评审
 */
public class OperatorEvaluationActionTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Tender id shared by the one-time data setup and the step helper.
	 */
	private static final String T = "OP-01";

	private static TenderProjectEntity project;

	private Shell shell;

	private Composite parent;

	/**
	 * A new instance per test resets this to zero, so the credit test can expect exactly one
	 * completion.
	 */
	private int completed;

	@BeforeAll
	static void data() throws Exception {
		project = ExpertData.newProject(T, null);
		ExpertData.addExpert(T, "U1", "王", "wangjg", 2, "1");
		for (String s : new String[] { "A", "B", "C" }) {
			StepTestDriver.addSupplier(T, "S" + s, s + "公司");
		}
		// Factor results are expected under user_id 'admin', the user set here.
		Constants.USER = new UserService().findById("admin");
	}

	@BeforeEach
	void open() {
		// A fresh shell and composite per test. close() disposes the shell, so the loaded page is
		// the composite's first child.
		shell = new Shell(Display.getDefault());
		parent = new Composite(shell, SWT.NONE);
		parent.setLayout(new FillLayout());
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** 查询结果的各行，列以“|”分隔 */
	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DBHelper.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				List<String> cols = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// Strips trailing zeros from BigDecimal values, so 18.00 reads "18" and 19.10
					// reads "19.1". SQL nulls become "null" through String.valueOf.
					cols.add(value instanceof java.math.BigDecimal d ? d.stripTrailingZeros().toPlainString() : String.valueOf(value));
				}
				rows.add(String.join("|", cols));
			}
		}
		return rows;
	}

	private static List<String> stepResult(String stepId) throws Exception {
		// The step id is concatenated into the SQL text. Callers pass only fixed ids.
		return rows("select supplier_id, evaluation_score, evaluation_final_score, accessment, sort_no, supplier_opinion"
				+ " from supplier_evaluation_step where step_id = '" + stepId + "' order by supplier_id");
	}

	/** 操作员评审的步骤，factor 不为空时评审该因素（满分 100，权重 20） */
	private static EvaluationStep step(String type, int sortNo, String factor, String auditType, String params) throws Exception {
		// Step id "ST" plus the type, role type 02, status 01, and one finalist.
		EvaluationStep step = EvaluationStep.initEvaluationStep("ST" + type, "步骤" + type, T, type, sortNo);
		step.setRoleType("02");
		step.setStepStatus("01");
		step.setFinalistNumber(1);
		new EvaluationStepService().saveOrUpdate(step);
		if (factor != null) {
			// With weight 20, each final score is 20% of the entered score: 90 gives 18 and 95.5
			// gives 19.1.
			sql("insert into evaluation_factor (id, tender_id, factor_name, factor_score, factor_max_score, factor_min_score,"
					+ " factor_final_weight, audit_type, computer_params, sort_no) values (?, ?, ?, 100, 100, 0, 20, ?, ?, 1)",
					factor, T, "因素" + type, auditType, params);
			// The factor id is reused as the id of the step–factor link row.
			sql("insert into evaluation_step_factor (id, tender_id, step_id, factor_id) values (?, ?, ?, ?)", factor, T, step.getId(), factor);
		}
		return step;
	}

	/** 由结果页签的 LoadEvaluationResultCommonAction 按步骤类型运行操作员评审的动作 */
	private void run(EvaluationStep step) {
		// The action is looked up by class name, and it chooses the composite from the step type.
		Action action = ActionUtil.getAction(LoadEvaluationResultCommonAction.class.getName());
		action.setTenderProject(new TenderProjectService().getById(step.getTenderId()));
		action.setData("evaluationStep", step);
		action.setData("expertEvaluationListener", StepTestDriver.onComplete(() -> completed++));
		StepTestDriver.loadInto(action, parent);
		action.run();
		// Fails early if the action did not place an OperatorEvaluationComposite into the parent.
		assertTrue(parent.getChildren()[0] instanceof OperatorEvaluationComposite);
	}

	/**
	 * Fills the composite's Text widgets in find order from index 0. Widgets beyond the given
	 * values are left unchanged.
	 */
	private void enter(String... values) {
		List<Text> texts = UiEvents.find(parent, Text.class);
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
	}

	@Test
	void creditScoresAreSavedAndBelowTheBaseScoreIsRejectedOnComplete() throws Exception {
		// The parameters select a base score of 85 with three bidders.
		EvaluationStep step = step("12", 1, "CF", "04", "{\"isSelBaseScore\":\"01\",\"baseScore\":85,\"bidderCount\":3}");
		run(step);
		enter("90", "80", "95.5");
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(parent, "完成评审");
		// SA 90 gives 18 and passes. SB 80 is below the base score 85, so it is rejected (02) with
		// 16. SC 95.5 gives 19.1. Ranks follow the scores, SC 1, SA 2, SB 3, and the rejected SB
		// is ranked too.
		assertEquals(List.of("SA|90|18|01|2|null", "SB|80|16|02|3|null", "SC|95.5|19.1|01|1|null"), stepResult("ST12"));
		assertEquals(List.of("SA|CF|90|18"), rows("select supplier_id, factor_id, evaluation_score, evaluation_final_score"
				+ " from evaluation_factor_result where step_id = 'ST12' and supplier_id = 'SA' and user_id = 'admin'"));
		assertEquals(List.of("02"), rows("select step_status from evaluation_step where id = 'ST12'"));
		// Completing the step also sets the expert's own step row to 02.
		assertEquals(List.of("U1|02"), rows("select user_id, step_status from expert_evaluation_step where step_id = 'ST12'"));
		assertEquals(1, completed);
	}

	@Test
	void businessScoreOutOfRangeIsRefused() throws Exception {
		// The second entry, 101, exceeds the factor maximum of 100. The message names B's company
		// and factor "因素11", and no results are stored.
		run(step("11", 2, "BF", "03", null));
		enter("90", "101", "50");
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(parent, "保存");
		assertTrue(messages.get(0).contains("B公司的因素11"), messages.toString());
		assertEquals(List.of(), stepResult("ST11"));
	}

	/** 清单评审的商务指标：评分基准价为有效投标人（之前步骤未被否决）投标总报价的次低价（03），高出、低于按比例扣分 */
	@Test
	void businessFactorIsScoredFromTheBasePriceOfTheValidBidders() throws Exception {
		// A separate project, so these five bidders do not mix with SA, SB and SC.
		String b = "OP-B";
		ExpertData.newProject(b, null);
		sql("insert into tender_project_rule (id, tender_id, eval_method_type, score_round) values ('RB', ?, '03', 2)", b);
		for (String[] bid : new String[][] { { "BA", "100" }, { "BB", "90" }, { "BC", "120" }, { "BD", "80" } }) {
			StepTestDriver.addSupplier(b, bid[0], bid[0] + "公司");
			sql("insert into supplier_opening_result (id, tender_id, supplier_id, bid_price) values (?, ?, ?, ?)", "O" + bid[0], b, bid[0], bid[1]);
		}
		//BE 没有投标总报价，算不出得分，由操作员录入
		StepTestDriver.addSupplier(b, "BE", "BE公司");
		//BD 在之前的步骤中被否决，不参与基准价计算（否则次低价为 90）
		sql("insert into evaluation_step (id, tender_id, step_type, sort_no) values ('STBV', ?, '10', 1)", b);
		// Accessment 02 in an earlier step (sort number 1) marks BD as rejected.
		sql("insert into supplier_evaluation_step (id, tender_id, step_id, supplier_id, accessment) values ('RBD', ?, 'STBV', 'BD', '02')", b);
		// The parameters deduct 1 point per 1% above the base price and 1 point per 2% below it.
		sql("insert into evaluation_factor (id, tender_id, factor_name, factor_score, factor_max_score, factor_min_score, factor_final_weight,"
				+ " audit_type, factor_type, computer_params, sort_no) values ('BUS', ?, '商务指标', 100, 100, 0, 20, '03', '10', ?, 1)", b,
				"{\"scoreCalculation\":{\"highBasePricePercentage\":1,\"highBasePriceDeductPoints\":1,\"lowBasePricePercentage\":2,\"lowBasePriceDeductPoints\":1}}");
		EvaluationStep step = EvaluationStep.initEvaluationStep("STB", "清单评审", b, "11", 2);
		step.setRoleType("02");
		step.setStepStatus("01");
		new EvaluationStepService().saveOrUpdate(step);
		sql("insert into evaluation_step_factor (id, tender_id, step_id, factor_id) values ('SFB', ?, 'STB', 'BUS')", b);
		run(step);
		// The valid prices are 100, 90 and 120 (BD is rejected and BE has none), so the second
		// lowest, 100, is the base price.
		assertTrue(UiTexts.labels(parent).contains("评分基准价：100 元"), UiTexts.labels(parent));
		List<Text> texts = UiEvents.find(parent, Text.class);
		// BB's 90 is 10% below 100, giving 5 points off and 95. The computed score is read-only.
		assertEquals("95", texts.get(1).getText());
		assertTrue(!texts.get(1).getEditable());
		// BE has no price, so its field is blank and left open for the operator.
		assertEquals("", texts.get(4).getText());
		assertTrue(texts.get(4).getEditable());
		texts.get(4).setText("85");
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(parent, "完成评审");
		// BA 100 gives 20. BB 95 gives 19. BC 120 is 20% above, giving 80 and 16. BD 80 is 20%
		// below, giving 90 and 18, so it is still scored. BE 85 gives 17. The ranks follow the
		// scores.
		assertEquals(List.of("BA|100|20|01|1|null", "BB|95|19|01|2|null", "BC|80|16|01|5|null", "BD|90|18|01|3|null", "BE|85|17|01|4|null"),
				stepResult("STB"));
		// The base price is stored on each bidder's factor result row.
		assertEquals("100", rows("select base_price from evaluation_factor_result where step_id = 'STB' and supplier_id = 'BC'").get(0));
		assertEquals(List.of("02"), rows("select step_status from evaluation_step where id = 'STB'"));
	}

	/** 评分基准价的 A：有效投标家数≥20 时去掉最高、最低各 20%（取整，不四舍五入）；平均价格法 A×C1×Q1+B×C2×Q2 */
	@Test
	void basePriceTrimsTwentyPercentAndWeightsTheLimitPrice() {
		//24 家：4 家 10、1 家 50、15 家 100、4 家 1000，去掉最低、最高各 4 家：A=(50+15×100)/16=96.88，C=95%
		List<BigDecimal> prices = new ArrayList<BigDecimal>();
		for (int i = 0; i < 24; i++) {
			prices.add(new BigDecimal(i < 4 ? 10 : i == 4 ? 50 : i < 20 ? 100 : 1000));
		}
		BusinessParam.BasePriceCalculation param = new BusinessParam.BasePriceCalculation();
		param.setExtractPercentageC(95);
		// A is rounded to two places before C is applied: 96.88×95% = 92.036, which rounds to
		// 92.04. The unrounded 96.875 would give 92.03.
		assertEquals(new BigDecimal("92.04"), BusinessScoreCalculator.getBasePrice("06", param, prices, null));
		//A=100，B=200：100×95%×40%+200×90%×60%
		param.setExtractPercentageC1(95);
		param.setExtractPercentageC2(90);
		param.setWeightPercentageQ1(new BigDecimal(40));
		param.setWeightPercentageQ2(new BigDecimal(60));
		// With three prices there is no trimming, so A = (110+90+100)/3 = 100. Then 100×0.95×0.4 =
		// 38 and 200×0.9×0.6 = 108, giving 146.00.
		assertEquals(new BigDecimal("146.00"), BusinessScoreCalculator.getBasePrice("07", param,
				List.of(new BigDecimal(110), new BigDecimal(90), new BigDecimal(100)), new BigDecimal(200)));
	}

	@Test
	void vetoNeedsAReason() throws Exception {
		// Veto step, type 10, with no factor.
		run(step("10", 3, null, null, null));
		// The second combo belongs to SB. Choosing index 1 rejects SB.
		UiEvents.find(parent, Combo.class).get(1).select(1);
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(parent, "保存");
		// Saving a rejection without a reason gives exactly one message, and nothing is checked as
		// stored yet.
		assertEquals(1, messages.size());
		// The second Text is SB's reason. The first is left empty.
		enter("", "报价超过最高限价");
		UiEvents.click(parent, "保存");
		assertEquals(List.of("SA|null|null|01|null|", "SB|null|null|02|null|报价超过最高限价", "SC|null|null|01|null|"), stepResult("ST10"));
		// Drains the short messages the save produced.
		UiEvents.takeShortMessages();
	}

	@Test
	void recommendRanksByTheEarlierStepsAndLeavesOutTheRejected() throws Exception {
		// Clears the whole table, so only the rows seeded next feed the ranking.
		sql("delete from supplier_evaluation_step");
		sql("insert into supplier_evaluation_step (id, tender_id, step_id, supplier_id, evaluation_score, evaluation_final_score, accessment)"
				+ " values ('R1', ?, 'STX1', 'SA', 80, 16, '01'), ('R2', ?, 'STX1', 'SB', 90, 18, '02'), ('R3', ?, 'STX1', 'SC', 95, 19, '01'),"
				+ " ('R4', ?, 'STX2', 'SA', 40, null, null), ('R5', ?, 'STX2', 'SC', 30, null, null)", T, T, T, T, T);
		// Earlier steps X1 and X2 must exist with sort numbers below the recommend step's 9.
		step("X1", 1, null, null, null);
		step("X2", 2, null, null, null);
		run(step("07", 9, null, null, null));
		UiEvents.click(parent, "保存");
		// The totals equal STX1's final score plus STX2's score: SA 16+40 = 56 and SC 19+30 = 49.
		// SB is left out as rejected in STX1. With one finalist, SC in second place is marked 02.
		assertEquals(List.of("SA|56|null|01|1|null", "SB|null|null|02|null|null", "SC|49|null|02|2|null"), stepResult("ST07"));
		UiEvents.takeShortMessages();
	}
}
