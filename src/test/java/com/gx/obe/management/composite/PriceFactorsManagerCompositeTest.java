/*
 * Exercises the price factor page. It links a factor to a bid price item, configures a score
 * formula that is stored serialized in the factor's computerParams and shown again as text, and
 * applies that formula to other factors with the same score and to other packages of the project.
 * Fixtures come from ExpertData and FactorData. The page is built directly from a page Action that
 * carries the package rule. Each dialog is handled by a handler registered with onNextShell before
 * the click that opens it, and each test disposes its shell in finally.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.action.bean.Action;
import com.gx.obe.components.core.I18N;
import com.gx.obe.formula.AvgFloatRangeItem;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.FilterCountConditionItem;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.formula.composite.ScoreCalculationComposite;
import com.gx.obe.formula.composite.SpecimenRangeComposite;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.FactorData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.dialog.PriceFormulaConfigDialog;
import com.gx.obe.management.shell.BidPriceSelectShell;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标因素页面的价格因素：关联报价项，设置得分公式（序列化保存、再次显示），应用到本标段分值相同的其他因素和其他标段
 */
public class PriceFactorsManagerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final EvaluationFactorService factorService = new EvaluationFactorService();

	/** 项目 parentId 的标段 id（得分保留 1 位小数），带分值为 factorScores 的价格因素 */
	private static void pack(String id, String parentId, String... factorScores) {
		// Builds a package whose rule keeps 1 score decimal, so the formula test can see the rule
		// raised. Each factor gets id "<package>-p<index>", type 02, sort number index + 1 and the
		// given score. For example, pack("PF-11", "PF", "30", "30", "20") makes PF-11-p0 and -p1
		// worth 30 and -p2 worth 20.
		ExpertData.newProject(id, parentId);
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId(id);
		rule.setScoreRound(1);
		new ProjectRuleService().saveOrUpdate(rule);
		for (int i = 0; i < factorScores.length; i++) {
			FactorData.add(id, id + "-p" + i, null, "价格" + i, "02", i + 1, factorScores[i], null);
		}
	}

	/** 打开标段的价格因素页面，等因素树显示出来 */
	private static Composite open(Shell shell, String tenderId, int rows) {
		// The package rule is put on the action before the page is built. The method then pumps
		// events until the factor grid has the expected number of rows.
		Action action = FactorData.pageAction(tenderId);
		action.setTenderProjectRule(new ProjectRuleService().getProjectRule(tenderId));
		Composite page = new PriceFactorsManagerComposite(shell, action, SWT.NONE);
		Grid grid = ScreenDriver.find(page, Grid.class).get(0);
		UiEvents.pumpUntil(() -> grid.getItemCount() == rows, 5000);
		return page;
	}

	/**
	 * Returns the text field at the given index among the parent's Text widgets, in widget order.
	 */
	private static Text text(Composite parent, int index) {
		return ScreenDriver.find(parent, Text.class).get(index);
	}

	@Test
	void linksBidPriceThenSavesFormula() {
		// Two price factors worth 30 each.
		pack("PF-01", null, "30", "30");
		//报价项按排序号列出，第一项的名称也用作汇总项的名称
		for (String name : new String[] { "投标总价", "安装费" }) {
			// The two bid price items get sort numbers 1 and 2.
			BidPrice bidPrice = new BidPrice();
			bidPrice.setSortNo(name.equals("安装费") ? 2 : 1);
			bidPrice.setTenderId("PF-01");
			bidPrice.setBidPriceCode("BP-" + name);
			bidPrice.setBidPriceName(name);
			bidPrice.setBidPriceType("01");
			new BidPriceService().insert(bidPrice);
		}
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = open(shell, "PF-01", 2);
			//关联报价项（无文字的链接），在弹出的报价项中选择
			ScreenDriver.find(page, ELink.class).stream().filter(link -> "".equals(link.getText())).findFirst().get()
					.notifyListeners(SWT.MouseUp, new Event());
			// The link with empty text is the bid price link, and a MouseUp is sent to it
			// directly. In the selection shell, choosing 安装费 must store its code on the first
			// factor, PF-01-p0.
			UiEvents.click(List.of(Display.getDefault().getShells()).stream().filter(s -> s instanceof BidPriceSelectShell).findFirst().get(), "安装费");
			assertEquals("BP-安装费", factorService.findById("PF-01-p0").getBidPriceCode());
			assertEquals(List.of("操作成功！"), UiEvents.takeShortMessages());

			List<String> messages = new ArrayList<String>();
			ScreenDriver.onNextShell(dialog -> {
				Composite score = UiEvents.find(dialog, ScoreCalculationComposite.class).get(0);
				// Button index 1 of the score panel is the linear option. setSelection sends no
				// Selection event in SWT, so the event is sent by hand for the panel to react.
				Button linear = UiEvents.find(score, Button.class).get(1);
				linear.setSelection(true);
				linear.notifyListeners(SWT.Selection, new Event());
				UiEvents.click(score, "添加加减分规则");
				//偏差率小数位、范围下限、上限、范围内得分、基数，加减分规则：起点、每、扣分、最低分，得分小数位
				String[] values = { "2", "-2", "-3", "30", "28", "2", "1", "0.5", "0", "", "2" };
				// The values fill the score panel's text fields in the order named above. The
				// first try sets the lower bound to -2 and the upper bound to -3, which must be
				// refused. Then field 2 is set to 2 so the second confirm succeeds.
				for (int i = 0; i < values.length; i++) {
					text(score, i).setText(values[i]);
				}
				UiEvents.click(dialog, "确定");
				messages.addAll(UiEvents.takeShortMessages());
				text(score, 2).setText("2");
				UiEvents.click(dialog, "确定");
			});
			UiEvents.click(page, "配置评分公式");
			// Exactly one validation message is expected, and it comes from the refused first
			// confirm.
			assertEquals(List.of("【得分计算公式】偏差范围的上限不能小于下限！"), messages);
			// Text field 6 of the page shows the saved formula. Events are pumped until it starts
			// with the 30-point prefix.
			UiEvents.pumpUntil(() -> text(page, 6).getText().startsWith("价格分值30分"), 5000);
			String saved = factorService.findById("PF-01-p0").getComputerParams();
			// The shown text must equal the formula rebuilt from the stored serialized params.
			assertEquals(PriceParam.deserializePriceParam(saved).getFormula(), text(page, 6).getText());
			assertTrue(text(page, 6).getText().endsWith("偏差率在-2%至2%之间（含）的得30分；超出范围的以28分为基数；"
					+ "高于基准价时，超过2%的部分，每1%扣0.5分，最低得0分，得分保留2位小数。"), text(page, 6).getText());
			//得分精度比评标规则高时，规则随之提高（在后台线程中保存）
			UiEvents.pumpUntil(() -> Integer.valueOf(2).equals(new ProjectRuleService().getProjectRule("PF-01").getScoreRound()), 5000);
			// The formula keeps 2 decimals while the rule kept 1, so the rule must be raised to 2.
			// The save runs in a background thread, hence the pumped wait before this check.
			assertEquals(2, new ProjectRuleService().getProjectRule("PF-01").getScoreRound());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void appliesFormulaOnlyToFactorsOfTheSameScoreAndToOtherPacks() {
		// PF-11 has factors worth 30, 30 and 20. PF-12 has one factor worth 30. Only PF-11-p0 gets
		// a formula, with calculation type 01.
		pack("PF-11", "PF", "30", "30", "20");
		pack("PF-12", "PF", "30");
		PriceParam priceParam = new PriceParam();
		priceParam.getCalculationParam().setCalculationType("01");
		EvaluationFactor factor = factorService.findById("PF-11-p0");
		factor.setComputerParams(priceParam.getPriceParamSerializable());
		factorService.updateAssignProperty(factor, new String[] { "computerParams" });
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = open(shell, "PF-11", 3);
			ScreenDriver.onNextShell(dialog -> {
				Grid grid = UiEvents.find(dialog, Grid.class).get(0);
				// The other-factors dialog must list two rows. After confirming, column 3 of row 0
				// must read 是 before the dialog is closed.
				UiEvents.pumpUntil(() -> grid.getItemCount() == 2, 5000);
				UiEvents.click(dialog, "确定");
				UiEvents.pumpUntil(() -> "是".equals(grid.getItem(0).getText(3)), 5000);
				UiEvents.click(dialog, "关闭");
			});
			UiEvents.click(page, "应用到其他评审因素");
			// The other 30-point factor receives identical params. The 20-point factor keeps none.
			assertEquals(factor.getComputerParams(), factorService.findById("PF-11-p1").getComputerParams());
			assertNull(factorService.findById("PF-11-p2").getComputerParams());

			ScreenDriver.onNextShell(dialog -> {
				Grid grid = UiEvents.find(dialog, Grid.class).get(0);
				// The other-packages dialog must list one checkable row, PF-12. After confirming,
				// its column 5 must read 是.
				UiEvents.pumpUntil(() -> grid.getItemCount() == 1 && grid.getItem(0).getCheckable(0), 5000);
				UiEvents.click(dialog, "确定");
				UiEvents.pumpUntil(() -> "是".equals(grid.getItem(0).getText(5)), 5000);
				UiEvents.click(dialog, "关闭");
			});
			UiEvents.click(page, "应用到其他" + I18N.getString("subPackage", "02"));
			// PF-12's only factor, also worth 30, receives the same params.
			assertEquals(factor.getComputerParams(), factorService.findById("PF-12-p0").getComputerParams());
		} finally {
			shell.dispose();
		}
	}

	/** 公式对话框：保存过的条件、区间列表显示后随公式再次保存；去掉最高最低价的条件须留下报价 */
	@Test
	void keepsSavedListsAndRefusesToFilterOutEveryBid() {
		// The params are built in memory only. They hold specimen type 01 with one filter
		// condition (more than 7 bids: drop 1 highest and 1 lowest), a base price from an average
		// float range (5 or more bids: float 3), and calculation type 01. Nothing is stored, and
		// the dialog writes its result back into this factor object.
		PriceParam priceParam = new PriceParam();
		priceParam.getSpecimenParam().setSpecimenType("01");
		FilterCountConditionItem condition = new FilterCountConditionItem();
		condition.setMorethanCount(7);
		condition.setFilterHighest(1);
		condition.setFilterLowest(1);
		priceParam.getSpecimenParam().getFilterCountConditionList().add(condition);
		priceParam.getBasePriceParam().setBasePriceType(BenchmarkPriceParam.BASE_AVG_FLOAT_RANGE);
		AvgFloatRangeItem range = new AvgFloatRangeItem();
		range.setFloatRangeMin(new BigDecimal(5));
		range.setAvgFloat(new BigDecimal(3));
		priceParam.getBasePriceParam().getAvgFloatRangeItemList().add(range);
		priceParam.getCalculationParam().setCalculationType("01");
		EvaluationFactor factor = new EvaluationFactor();
		factor.setFactorScore(new BigDecimal(20));
		factor.setComputerParams(priceParam.getPriceParamSerializable());
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("PFD-01");

		List<String> messages = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			Composite page = UiEvents.find(dialog, SpecimenRangeComposite.class).get(0);
			// A second condition is added. Text fields 7, 8 and 9 hold its bid count, highest and
			// lowest numbers. With 3, 2 and 1, the 2 + 1 = 3 dropped prices are not fewer than 3
			// bids, so saving is refused. Setting the lowest number to 0 gives 2 < 3, which is
			// accepted.
			UiEvents.click(page, "添加条件");
			List<Text> texts = UiEvents.find(page, Text.class);
			texts.get(7).setText("3");
			texts.get(8).setText("2");
			texts.get(9).setText("1");
			UiEvents.click(dialog, "确定");
			messages.addAll(UiEvents.takeShortMessages());
			texts.get(9).setText("0");
			UiEvents.click(dialog, "确定");
		});
		PriceFormulaConfigDialog dialog = new PriceFormulaConfigDialog(new Shell(Display.getDefault()), tenderProject, null, factor);
		dialog.open();
		// The single message comes from the refused first confirm.
		assertEquals(List.of("【基准价计算范围】去掉的最高价、最低价个数之和须少于3家！"), messages);
		assertTrue(dialog.isSave());
		// The formula is rebuilt from the params the dialog wrote back into the factor.
		String formula = PriceParam.deserializePriceParam(factor.getComputerParams()).getFormula();
		// The formula must still contain the condition loaded from the params and the loaded float
		// range, along with the new condition.
		assertTrue(formula.contains("数量大于7家时，去掉1个最高价和1个最低价；有效报价数量大于等于3家时，去掉2个最高价和0个最低价。\n"
				+ "二、基准价=样本评标价的算术平均值按有效报价数量浮动：有效报价数量不少于5家时，算术平均值下浮3%"), formula);
	}
}
