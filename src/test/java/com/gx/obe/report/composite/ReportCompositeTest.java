/*
 * Generates the evaluation and inquiry Word reports from their pages and checks the text
 * WordPoiUtil extracts, the file grid, and deletion. env() builds project R1 with one expert,
 * three suppliers with opening prices and final results, and a compliance step that supplier B
 * fails. It also builds R2 with no results, for the refusal case. generate() clicks the page
 * button and returns the file where the report is expected, named from the project id and report
 * name.
 */
package com.gx.obe.report.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.utils.WordPoiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 评标报告与询价报告：由评标结果生成 Word 报告、列出并打开、删除；没有结果时不生成 */
public class ReportCompositeTest {

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		//投标人 A（报价 300）、B（200，专家评为不合格）、C（250）；专家端写入的评标结果：C 第 1 名，A 第 2 名
		ExpertData.newProject("R1", null);
		ExpertData.addExpert("R1", "U1", "王伟", "wangw", 14, "1");
		// Each row holds the id, bid price, accessment and sort_no. The final score is 100 minus
		// sort_no, so C gets 99, A 98 and B 100.
		Object[][] suppliers = { { "A", 300, "01", 2 }, { "B", 200, "02", 0 }, { "C", 250, "01", 1 } };
		for (Object[] s : suppliers) {
			sql("insert into supplier (id, tender_id, supplier_name) values (?, 'R1', ?)", s[0], s[0] + "公司");
			sql("insert into supplier_opening_result (id, tender_id, supplier_id, bid_price, bid_opening_status, revoke_status)"
					+ " values (?, 'R1', ?, ?, '01', '00')", s[0], s[0], s[1]);
			sql("insert into supplier_evaluation_result (id, tender_id, supplier_id, accessment, sort_no, evaluation_final_score)"
					+ " values (?, 'R1', ?, ?, ?, ?)", s[0], s[0], s[2], s[3], 100 - (Integer) s[3]);
		}
		sql("insert into evaluation_step (id, tender_id, step_name, step_type, sort_no) values ('S1', 'R1', '符合性审查', '04', 1)");
		// B also fails the compliance step, which the report lists by name.
		sql("insert into supplier_evaluation_step (id, tender_id, step_id, supplier_id, accessment) values ('S1B', 'R1', 'S1', 'B', '02')");
		ExpertData.newProject("R2", null);
	}

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	/** 在页面上生成项目 R1 的报告（评标报告、询价报告），返回报告文件 */
	private static File generate(Composite page, String reportName) {
		click(page, "生成" + reportName);
		// The report is named "[project id]" followed by the report name, in the project's report
		// folder.
		return new File(FileConstants.getReportFilePath("R1") + "[R1]" + reportName + ".docx");
	}

	private static String text(File file) {
		return WordPoiUtil.getText(file.getAbsolutePath());
	}

	@Test
	void evaluationReportIsCreatedListedAndOpened() {
		Composite page = screen.open("EvaluationReportAction", "R1");
		File report = generate(page, "评标报告");
		String content = text(report);
		//评标结果：合格的按排名，不合格的在后且不是候选人
		String result = content.substring(content.indexOf("五、评标结果"));
		// B has the top score of 100 but is listed after A as unqualified, so qualification
		// decides placement before score.
		assertTrue(result.contains("1\tC公司\t\t99\t合格") && result.indexOf("A公司") < result.indexOf("\tB公司\t\t100\t不合格"), result);
		assertTrue(content.contains("推荐的中标候选人：第1名：C公司；第2名：A公司\n"), content);
		assertTrue(content.contains("符合性审查") && content.contains("王伟"), content);
		// Column 1 of the grid holds file names, and only the one generated report is listed.
		assertEquals(List.of("[R1]评标报告.docx"), rows(grid(page), 1));
		// The first Text on the page previews the report content.
		assertTrue(find(page, Text.class).get(0).getText().contains("推荐的中标候选人"));
	}

	@Test
	void inquiryReportRanksQualifiedSuppliersByPriceAndReportsAreDeleted() {
		Composite page = screen.open("InquireReportAction", "R1");
		File report = generate(page, "询价报告");
		String content = text(report);
		// Only qualified suppliers are ranked, by price: C at 250 before A at 300. B at 200 is
		// cheapest but unqualified, so there is no third place.
		assertTrue(content.contains("第1名：C公司") && content.contains("第2名：A公司") && !content.contains("第3名"), content);
		assertTrue(content.contains("推荐的成交供应商：C公司"), content);

		// Selects the inquiry report's row by finding its index among the names in column 1.
		clickRow(grid(page), rows(grid(page), 1).indexOf("[R1]询价报告.docx"), 1);
		List<String> messages = new ArrayList<String>();
		answer(messages, "确定");
		click(page, "删除");
		assertEquals(List.of("确定删除【[R1]询价报告.docx】吗？"), messages);
		assertFalse(report.exists());
		assertFalse(rows(grid(page), 1).contains("[R1]询价报告.docx"));
	}

	@Test
	void noReportWithoutResults() {
		Composite page = screen.open("EvaluationReportAction", "R2");
		List<String> messages = new ArrayList<String>();
		answer(messages, "确定");
		click(page, "生成评标报告");
		assertEquals(List.of("还没有评标结果，不能生成评标报告！"), messages);
		// Refusing must not even create the project's report folder.
		assertFalse(new File(FileConstants.getReportFilePath("R2")).exists());

		page = screen.open("InquireReportAction", "R2");
		// messages keeps the first refusal, so the inquiry report's refusal is the second entry.
		answer(messages, "确定");
		click(page, "生成询价报告");
		assertEquals("没有开标成功的供应商，不能生成询价报告！", messages.get(1));
	}
}
