/*
 * Exercises the two factor pages, ComplianceFactorsComposite and ScoreFactorsManagerComposite,
 * built directly in a throwaway shell from FactorData.pageAction for a project seeded with
 * FactorData.add. Each test seeds a small parent-child factor tree, waits for the grid to show the
 * expected row count, edits through the page's text fields and buttons by position, and reads
 * results back through EvaluationFactorService. Message boxes are captured with
 * ScreenDriver.answer into a list whose size and order the tests check. Shells are disposed in
 * finally, so a failing assertion does not leave one open.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.business.entity.ScoreItem;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.FactorData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.SerializeUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 评标因素页面的符合性评审因素与评分因素两个分类 */
public class EvaluationFactorCompositesTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 符合性因素：名称排序号 评审选项 条款类型 */
	private static List<String> factors() {
		// Reads the CF project's factors and formats each one as name plus sortNo, evaluation
		// content and clause type, so a single string compares a whole factor; a null field prints
		// as "null".
		EvaluationFactorService service = new EvaluationFactorService();
		return service.findIds(service.getFactorIdList("CF", "00")).stream()
				.map(f -> f.getFactorName() + f.getSortNo() + " " + f.getEvalContent() + " " + f.getClauseType()).toList();
	}

	/** 页面的因素树，等它显示出 rows 行 */
	private static Grid grid(Composite page, int rows) {
		// Takes the page's first Grid and pumps events for up to 5000 ms until it holds the given
		// number of items, so the checks do not run before the rows arrive.
		Grid grid = ScreenDriver.find(page, Grid.class).get(0);
		UiEvents.pumpUntil(() -> grid.getItemCount() == rows, 5000);
		return grid;
	}

	@Test
	void addsMovesDeletesFactorsAndAppliesTheClauseTypeToChildren() {
		ExpertData.newProject("CF", null);
		// Seeds 资格 with the child 执照, and 报价 as a second top-level factor.
		FactorData.add("CF", "c1", null, "资格", "00", 1, null, null);
		FactorData.add("CF", "c11", "c1", "执照", "00", 1, null, null);
		FactorData.add("CF", "c2", null, "报价", "00", 2, null, null);
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = new ComplianceFactorsComposite(shell, FactorData.pageAction("CF"), SWT.NONE);
			Grid grid = grid(page, 3);
			// Button 1 switches the clause type; ticking it and firing MouseUp asks for a
			// confirmation, and the final assertion expects the clause type "02" on 资格 and on its
			// child 执照.
			Button deviate = ScreenDriver.find(page, Button.class).get(1);
			deviate.setSelection(true);
			List<String> messages = new ArrayList<String>();
			ScreenDriver.answer(messages, "确定");
			deviate.notifyListeners(SWT.MouseUp, new Event());
			// Waits for the tree to reload with its 3 rows.
			grid(page, 3);

			ScreenDriver.clickRow(grid, 2, 1);
			ScreenDriver.click(page, "新增");
			List<Text> texts = ScreenDriver.find(page, Text.class);
			// Text 0 is the name, text 1 the evaluation options.
			texts.get(0).setText("保证金");
			texts.get(1).setText("已缴纳");
			// The first save, with the single option 已缴纳, is refused; the message becomes the
			// second entry, after the confirmation, and is checked at the end.
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(page, "保存");
			UiEvents.pumpUntil(() -> messages.size() == 2, 5000);
			// Options separated by a Chinese comma are accepted, and the final check shows them
			// stored with an ASCII comma.
			texts.get(1).setText("已缴纳，未缴纳");
			ScreenDriver.click(page, "保存");
			grid(page, 4);
			// The rows run 资格, 执照, 报价, 保证金; 上移 makes them 资格, 执照, 保证金, 报价, so row 3 deleted next
			// is 报价.
			ScreenDriver.click(page, "上移");
			ScreenDriver.clickRow(grid, 3, 1);
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(page, "删除");
			// Waits on the database until the delete leaves three factors.
			UiEvents.pumpUntil(() -> factors().size() == 3, 5000);
			// 保证金 ends with an empty clause type and sortNo 2, unlike the two factors changed by
			// the switch.
			assertEquals(List.of("资格1 null 02", "执照1 null 02", "保证金2 已缴纳,未缴纳 "), factors());
			assertEquals("评审选项格式不正确！", messages.get(1));
		} finally {
			shell.dispose();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void keepsChildScoresWithinTheParentAndSavesDropDownScoreItems() {
		ExpertData.newProject("SF", null);
		// Parent 商务 is worth 30 and its child 业绩 10, so 20 remains for a new child; 技术 is worth
		// 40.
		FactorData.add("SF", "s1", null, "商务", "01", 1, "30", "01");
		FactorData.add("SF", "s11", "s1", "业绩", "01", 1, "10", "01");
		FactorData.add("SF", "s2", null, "技术", "01", 2, "40", "01");
		EvaluationFactorService service = new EvaluationFactorService();
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = new ScoreFactorsManagerComposite(shell, FactorData.pageAction("SF"), SWT.NONE);
			Grid grid = grid(page, 3);
			// Selecting 业绩 makes 新增 add a sibling under 商务.
			ScreenDriver.clickRow(grid, 1, 1);
			ScreenDriver.click(page, "新增");
			List<Text> texts = ScreenDriver.find(page, Text.class);
			texts.get(0).setText("信誉");
			texts.get(1).setText("25");
			List<String> messages = new ArrayList<String>();
			// The first save of 25 exceeds the parent and opens a dialog whose labels are kept;
			// 重新输入 closes it.
			ScreenDriver.onNextShell(dialog -> {
				messages.add(ScreenDriver.labels(dialog));
				ScreenDriver.click(dialog, "重新输入");
			});
			ScreenDriver.click(page, "保存");
			ScreenDriver.click(page, "保存");
			// The second child of 商务 is the new factor, stored with 20 (30 − 10) and sortNo 2.
			EvaluationFactor saved = service.findTenderAndParentId("SF", "s1", null).get(1);
			assertEquals("信誉20 2", saved.getFactorName() + saved.getFactorScore().intValue() + " " + saved.getSortNo());

			grid(page, 4);
			// After the reload the rows are 商务, 业绩, 信誉, 技术, so row 3 is 技术; radio 3 with MouseUp
			// switches it to drop-down scores.
			ScreenDriver.clickRow(grid, 3, 1);
			List<Button> radios = ScreenDriver.find(page, Button.class);
			radios.get(2).setSelection(false);
			radios.get(3).setSelection(true);
			radios.get(3).notifyListeners(SWT.MouseUp, new Event());
			// Tries 50, over 技术's 40, then adds 30; the next call tries 30 again as a duplicate,
			// then adds 40.
			addScoreItem(page, messages, "50", "30", "较好");
			addScoreItem(page, messages, "30", "40", "好");
			ScreenDriver.click(page, "保存");
			// One over-score dialog plus two refused options gives 3 messages.
			assertEquals(3, messages.size());
			EvaluationFactor s2 = service.findById("s2");
			assertEquals("02", s2.getScoreType());
			// The options are stored serialised in objectiveItem and come back as scores with two
			// decimals.
			assertEquals(List.of("30.00较好", "40.00好"), ((List<ScoreItem>) SerializeUtils.deserializeObject(s2.getObjectiveItem()))
					.stream().map(item -> item.getScore() + item.getName()).toList());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void savesTheScoreTypeChosenForANewFactor() {
		ExpertData.newProject("SN", null);
		FactorData.add("SN", "n1", null, "商务", "01", 1, "30", "01");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = new ScoreFactorsManagerComposite(shell, FactorData.pageAction("SN"), SWT.NONE);
			// Selects the only top-level factor, so 新增 adds a second top-level factor.
			ScreenDriver.clickRow(grid(page, 1), 0, 1);
			//新增因素，分值类型改为下拉选项，加一个选项后保存
			ScreenDriver.click(page, "新增");
			List<Text> texts = ScreenDriver.find(page, Text.class);
			texts.get(0).setText("服务");
			texts.get(1).setText("20");
			List<Button> radios = ScreenDriver.find(page, Button.class);
			radios.get(2).setSelection(false);
			radios.get(3).setSelection(true);
			radios.get(3).notifyListeners(SWT.MouseUp, new Event());
			List<String> messages = new ArrayList<String>();
			// 30 is refused because it exceeds the new factor's 20.
			addScoreItem(page, messages, "30", "20", "好");
			ScreenDriver.click(page, "保存");
			// The second top-level factor is the new one, and it keeps the drop-down score type
			// "02".
			EvaluationFactor saved = new EvaluationFactorService().findTenderAndParentId("SN", null, null).get(1);
			assertEquals("服务 02", saved.getFactorName() + " " + saved.getScoreType());
		} finally {
			shell.dispose();
		}
	}

	/** 新增下拉选项：先输入被拒绝（超出因素分值、重复）的分值 */
	private static void addScoreItem(Composite page, List<String> messages, String refused, String score, String name) {
		ScreenDriver.onNextShell(dialog -> {
			// Text 0 is the score, text 1 the name; the refused score raises a message answered
			// with 确定, and the dialog stays open for the second attempt.
			List<Text> texts = ScreenDriver.find(dialog, Text.class);
			texts.get(0).setText(refused);
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(dialog, "确定");
			texts.get(0).setText(score);
			texts.get(1).setText(name);
			ScreenDriver.click(dialog, "确定");
		});
		// The option dialog opens from the third CLabel titled 新增 on the page, which depends on
		// the page's layout order.
		ScreenDriver.find(page, CLabel.class).stream().filter(label -> "新增".equals(label.getText())).toList().get(2)
				.notifyListeners(SWT.MouseUp, new Event());
	}
}
