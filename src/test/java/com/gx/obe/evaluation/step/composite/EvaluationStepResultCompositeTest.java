/*
 * Builds project RS-01 with three experts, three bidders and one evaluation step per type, and
 * writes the experts' results straight into the database. It then loads each result Action into
 * the same Composite and compares the grid, header row first, with the expected rows. Steps are
 * numbered in creation order, and every action also gets the ranking step under the key "09". The
 * expected rows record the summary rules: trimmed or plain mean, majority pass, rank sums, last
 * price as the final price, and the scrap vote.
 */
package com.gx.obe.evaluation.step.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiTexts;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.evaluation.step.StepTestDriver;
import com.gx.obe.evaluation.step.resutl.action.*;
import com.gx.obe.evaluation.step.review.action.AbandonEvalutionAction;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 各类评审步骤的结果动作：专家端写入的结果（直接写入数据库）按步骤类型显示，及汇总的规则
 */
public class EvaluationStepResultCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private static final String T = "RS-01";

	/**
	 * JUnit makes a new instance per test, so numbering starts at 1 in each test.
	 */
	private int stepNo;

	private EvaluationStep step(String type, String roleType, String summaryType) {
		// Step ids are "ST" plus the type, which the raw SQL below relies on for ST06 and ST16.
		EvaluationStep step = EvaluationStep.initEvaluationStep("ST" + type, "步骤" + type, T, type, ++stepNo);
		if (roleType != null) {
			step.setRoleType(roleType);
		}
		step.setSummaryType(summaryType);
		new EvaluationStepService().saveOrUpdate(step);
		return step;
	}

	/** 专家端写入的结果：专家 user 对投标人 S+supplier 的得分、结论、名次、意见 */
	private static void result(EvaluationStep step, String user, String supplier, String score, String accessment,
			Integer sortNo, String opinion) throws Exception {
		// The row id joins step, user and bidder, so each expert's row per bidder is distinct. A
		// null bidder, as in the scrap vote, stores no supplier_id and adds "null" to the id.
		sql("insert into expert_evaluation_result (id, tender_id, step_id, user_id, supplier_id, evaluation_score,"
				+ " accessment, sort_no, supplier_opinion) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", step.getId() + user + supplier,
				T, step.getId(), user, supplier == null ? null : "S" + supplier, score,
				accessment, sortNo, opinion);
	}

	private static void summary(EvaluationStep step, String supplier, String score, int sortNo) throws Exception {
		// Writes one bidder's summarised score and place for the step; the price and ranking steps
		// get only these rows.
		sql("insert into supplier_evaluation_step (id, tender_id, step_id, supplier_id, evaluation_score, sort_no)"
				+ " values (?, ?, ?, ?, ?, ?)", step.getId() + supplier, T, step.getId(), "S" + supplier, score, sortNo);
	}

	/** 结果页面的表头与各行，列以“|”分隔 */
	private static List<String> table(Composite page) {
		Grid grid = ScreenDriver.grid(page);
		List<String> lines = new ArrayList<String>();
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < grid.getColumnCount(); i++) {
			headers.add(grid.getColumn(i).getText());
		}
		lines.add(String.join("|", headers));
		// Every column index is passed, so each row holds all its cells.
		lines.addAll(ScreenDriver.rows(grid, IntStream.range(0, grid.getColumnCount()).toArray()));
		return lines;
	}

	@Test
	void eachStepTypeShowsTheExpertsResultsAndTheSummary() throws Exception {
		TenderProjectEntity project = ExpertData.newProject(T, null);
		ExpertData.addExpert(T, "U1", "王", "wangjg", 2, "1");
		ExpertData.addExpert(T, "U2", "李", "liming", 4, "0");
		ExpertData.addExpert(T, "U3", "张", "zhangw", 6, "0");
		for (String s : new String[] { "A", "B", "C" }) {
			StepTestDriver.addSupplier(T, "S" + s, s + "公司");
		}
		// U1 signed in with a time, U2 declined with a reason and U3 has no sign data, giving the
		// three statuses the sign step expects.
		sql("update expert set sign_type = '01', sign_time = ? where user_id = 'U1'", Timestamp.valueOf("2025-03-01 09:00:00"));
		sql("update expert set sign_type = '02', sign_result = '利害关系' where user_id = 'U2'");
		EvaluationStep sign = step("01", null, null);

		EvaluationStep compliance = step("04", null, null);
		// Each row is a bidder, then the codes from U1, U2 and U3. C lacks U3's result, so its
		// overall result stays blank.
		String[][] passes = { { "A", "01", "01", "02" }, { "B", "01", "02", "02" }, { "C", "01", "01", null } };
		EvaluationStep score = step("05", null, "01");
		// Scores from U1 to U3. With summary type 01 the expected total drops the highest and
		// lowest: A keeps 80 of 70, 80 and 90.5. B and C both keep 86 and share 第1名.
		String[][] scores = { { "A", "70", "80", "90.5" }, { "B", "85", "86", "88" }, { "C", "86", "86", "99" } };
		for (int i = 0; i < 3; i++) {
			for (int u = 1; u <= 3; u++) {
				if (passes[i][u] != null) {
					result(compliance, "U" + u, passes[i][0], null, passes[i][u], null, null);
				}
				result(score, "U" + u, scores[i][0], scores[i][u], null, null, null);
			}
		}
		EvaluationStep credit = step("12", null, "00");
		for (int u = 1; u <= 3; u++) {
			// Only bidder A is scored. With summary type 00 the expected total is the plain mean
			// (80 + 81 + 81) / 3 = 80.67, and B and C stay empty.
			result(credit, "U" + u, "A", u == 1 ? "80" : "81", null, null, null);
		}

		EvaluationStep price = step("06", null, null);
		summary(price, "A", "30", 2);
		summary(price, "C", "35", 1);
		// A base price for A only, expected as 980,000.
		sql("insert into evaluation_factor_result (id, tender_id, step_id, user_id, supplier_id, base_price) values"
				+ " ('F1', ?, 'ST06', 'admin', 'SA', 980000)", T);

		EvaluationStep round = step("13", null, null);
		// A has two rounds and a final price of 94. B has one round and no final price, so 110 is
		// expected as its final price.
		sql("insert into bid_price_his_result (id, tender_id, supplier_id, bid_price_round, bid_price, final_bid_price) values"
				+ " ('R1', ?, 'SA', 1, 100, null), ('R2', ?, 'SA', 2, 95, 94), ('R3', ?, 'SB', 1, 110, null)", T, T, T);

		EvaluationStep recommend = step("07", "00", null);
		// places[i][u - 1] is the place expert u gives bidder i. A sums 1 + 1 + 2 = 4 and B 2 + 2
		// + 1 = 5, so A ranks first. U3 gives C no place (0), so C gets none.
		int[][] places = { { 1, 1, 2 }, { 2, 2, 1 }, { 3, 3, 0 } };
		for (int i = 0; i < 3; i++) {
			for (int u = 1; u <= 3; u++) {
				if (places[i][u - 1] > 0) {
					result(recommend, "U" + u, "ABC".substring(i, i + 1), null, null, places[i][u - 1], null);
				}
			}
		}
		EvaluationStep rank = step("09", null, null);
		// The ranking step puts B before A. It reaches every action under "09" and fills the 推荐排序
		// column.
		summary(rank, "A", null, 2);
		summary(rank, "B", null, 1);

		EvaluationStep waste = step("14", null, null);
		// Two of three experts agree, with the reason 不足三家, which the page reports as the
		// conclusion 废标 next to the step status.
		result(waste, "U1", null, null, "01", null, "不足三家");
		result(waste, "U2", null, null, "01", null, "不足三家");
		result(waste, "U3", null, null, "02", null, null);

		EvaluationStep pre = step("16", null, null);
		// Puts only U2 in the pre-evaluation group for A, so the page has a single expert column.
		sql("insert into evaluation_group (id, tender_id, step_id, supplier_id, group_type, user_id) values ('G1', ?, 'ST16', 'SA', '02', 'U2')", T);
		result(pre, "U2", "A", null, null, null, "参数偏离");

		// Each case: action class, step, expected table and, optionally, a label that must appear
		// on the page.
		Object[][] cases = {
			{ ExpertSignResutlAction.class, sign, List.of("序号|姓名|专家类型|签到状态|签到时间|备注",
					"1|王|专家（组长）|已签到|2025-03-01 09:00:00|", "2|李|专家|已回避||利害关系", "3|张|专家|未签到||") },
			{ ComplianceEvaluationResultAction.class, compliance, List.of("序号|供应商名称|王|李|张|评审结果",
					"1|A公司|合格|合格|不合格|合格", "2|B公司|合格|不合格|不合格|不合格", "3|C公司|合格|合格||") },
			//除最高、最低后平均；得分相同的名次相同
			{ ScoreEvaluationResultAction.class, score, List.of("序号|供应商名称|王|李|张|汇总得分|排名",
					"1|A公司|70|80|90.5|80|第3名", "2|B公司|85|86|88|86|第1名", "3|C公司|86|86|99|86|第1名") },
			{ CreditEvaluationResultAction.class, credit, List.of("序号|供应商名称|王|李|张|汇总得分|排名",
					"1|A公司|80|81|81|80.67|第1名", "2|B公司|||||", "3|C公司|||||") },
			//操作员评审：步骤已汇总，取汇总的结果
			{ PriceEvaluationResultAction.class, price, List.of("序号|供应商名称|基准价|汇总得分|排名",
					"1|A公司|980,000|30|第2名", "2|B公司|||", "3|C公司||35|第1名") },
			{ MultiWheelPriceEvaluationResultAction.class, round, List.of("序号|供应商名称|第1轮报价|第2轮报价|最终报价",
					"1|A公司|100|95|94", "2|B公司|110||110", "3|C公司|||") },
			//名次之和小者在前，有专家未推荐的没有名次；一并显示推荐排序步骤的排序
			{ RecommonedEvaluationResultAction.class, recommend, List.of("序号|供应商名称|王|李|张|名次|推荐排序",
					"1|A公司|第1名|第1名|第2名|第1名|第2名", "2|B公司|第2名|第2名|第1名|第2名|第1名", "3|C公司|第3名|第3名|||") },
			{ AbandonEvalutionAction.class, waste, List.of("序号|姓名|专家类型|评审意见|理由", "1|王|专家（组长）|同意废标|不足三家",
					"2|李|专家|同意废标|不足三家", "3|张|专家|不同意废标|"), "步骤14（未开始）　评审结论：废标" },
			//预评审：分到该步骤评审小组的专家
			{ PreEvaluationResultAction.class, pre, List.of("序号|供应商名称|李", "1|A公司|参数偏离", "2|B公司|", "3|C公司|") },
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			final Composite parent = new Composite(shell, SWT.NONE);
			// One parent for all cases. loadInto clears it each time an action loads, so table
			// reads only the current page.
			parent.setLayout(new FillLayout());
			for (Object[] c : cases) {
				Action action = ActionUtil.getAction(((Class<?>) c[0]).getName());
				action.setTenderProject(project);
				action.setData("evaluationStep", c[1]);
				action.setData("09", rank);
				StepTestDriver.loadInto(action, parent);
				action.run();
				// The simple class name tells which case failed.
				assertEquals(c[2], table(parent), ((Class<?>) c[0]).getSimpleName());
				if (c.length > 3) {
					assertTrue(UiTexts.labels(parent).contains((String) c[3]), UiTexts.labels(parent));
				}
			}
		} finally {
			shell.dispose();
		}
	}
}
