/*
 * Tests the business-factor page for two evaluation methods. project() seeds a project and its
 * rule. open() builds the page in a new shell and refreshes it from the database. openRateShell()
 * and draw() click a random-rate link and drive the RandomRateShell, which draws a coefficient
 * into an UnderlineText. Each test fills the fields, checks that a validation message blocks
 * saving, then saves and reads the stored EvaluationFactor back. The first test also reopens the
 * page to check the saved values and the disabled link.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.common.shell.RandomRateShell;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.evaluation.step.entity.BusinessParam;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 商务指标：得分计算与基准价（随评标办法）的设置，保存后从数据库重读
 */
class BusinessFactorManagerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 施工项目（标段）id，最高限价 2000000 元，评标办法 evalMethod，报价单位万元 */
	private static void project(String id, String evalMethod) {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId(id);
		// Type "04" with a limit of 2000000 yuan; because the rule's unit is 万元, the page shows
		// the limit as 200.
		tenderProject.setTenderType("04");
		tenderProject.setBidPriceLimit(new BigDecimal("2000000"));
		new TenderProjectService().saveOrUpdate(tenderProject);
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId(id);
		rule.setEvalMethodType(evalMethod);
		rule.setEvalPriceUnit("万元");
		new ProjectRuleService().saveOrUpdate(rule);
	}

	/** 像评标因素页面那样在新窗口中装入页面 */
	private static BusinessFactorManagerComposite open(String id) {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		TenderProjectEntity tenderProject = new TenderProjectService().getById(id);
		TenderProjectRuleEntity rule = new ProjectRuleService().getProjectRule(id);
		BusinessFactorManagerComposite page = new BusinessFactorManagerComposite(shell, SWT.NONE);
		// The page is filled through refresh from entities read fresh from the database, so
		// reopening it shows what was saved.
		page.refresh(tenderProject, rule, rule.getEvalMethodType());
		// Lays out the new children before the test looks up widgets.
		shell.layout(true, true);
		return page;
	}

	/** 点第 link 个“随机抽取系数”，返回打开的抽取窗口 */
	private static RandomRateShell openRateShell(BusinessFactorManagerComposite page, int link) {
		// The link is triggered by sending a MouseUp event to it directly.
		ScreenDriver.find(page, ELink.class).get(link).notifyListeners(SWT.MouseUp, new Event());
		RandomRateShell rateShell = null;
		for (Shell shell : Display.getDefault().getShells()) {
			// Keeps the last live RandomRateShell in getShells order; the result is null if none
			// opened.
			rateShell = shell instanceof RandomRateShell random && !random.isDisposed() ? random : rateShell;
		}
		return rateShell;
	}

	/** 点第 link 个“随机抽取系数”抽一个系数（显示在 target 中），返回抽出的数 */
	private static int draw(BusinessFactorManagerComposite page, int link, UnderlineText target) {
		RandomRateShell rateShell = openRateShell(page, link);
		UiEvents.click(rateShell, "开始抽取");
		// A short pump lets the draw run before it is stopped.
		UiEvents.pump(200);
		UiEvents.click(rateShell, "停 止");
		// The drawn value is read from the target field before confirming.
		int rate = target.getIntValue();
		UiEvents.click(rateShell, "确 定");
		return rate;
	}

	@Test
	void savesRandomAverageMethodWithDrawnRateAndRereadsIt() {
		project("bus-06", "06");
		BusinessFactorManagerComposite page = open("bus-06");
		List<UnderlineText> texts = UiEvents.find(page, UnderlineText.class);
		//权重、高出%（默认1%）、高出扣分、低于%、低于扣分、C
		texts.get(0).setText("60");
		texts.get(2).setText("2.5");
		texts.get(4).setText("0.5");
		int rate = draw(page, 0, texts.get(5));
		//扣分须在 0.5~2 分之间
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(page, "保 存");
		// 2.5 is outside the 0.5–2 range, so nothing is saved and the type "10" factor is still
		// null.
		assertEquals(List.of("高出评分基准价百分比时所扣分值不得低于0.5分或高于2分！"), messages);
		assertNull(new EvaluationFactorService().getBillFactoryByType("bus-06", "10"));
		// For this method C is drawn between 95 and 99.
		assertTrue(rate >= 95 && rate <= 99, "C=" + rate);
		texts.get(2).setText("2");

		UiEvents.click(page, "保 存");
		assertEquals(List.of("保存成功！"), UiEvents.takeShortMessages());
		EvaluationFactor factor = new EvaluationFactorService().getBillFactoryByType("bus-06", "10");
		assertEquals(0, factor.getFactorWeight().compareTo(new BigDecimal(60)));
		BusinessParam param = BusinessParam.setSerialize(factor.getComputerParams());
		assertEquals(rate, param.getBasePriceCalculation().getExtractPercentageC());
		// The formula text records the 0.5 deduction below and the drawn C.
		assertTrue(param.getFormulaContent().contains("每低于评分基准价1%，减该项标准分0.5分") && param.getFormulaContent().contains("C：" + rate + "%"));

		//重新打开：显示保存的设置，已抽过的系数不能再抽
		page = open("bus-06");
		texts = UiEvents.find(page, UnderlineText.class);
		assertEquals("60", texts.get(0).getText());
		assertEquals(String.valueOf(rate), texts.get(5).getText());
		// Once C has been drawn and saved, the first link is disabled.
		assertFalse(ScreenDriver.find(page, ELink.class).get(0).isEnabled());
	}

	@Test
	void rationalAverageMethodChecksWeightsAndSavesLimitPrice() {
		project("bus-07", "07");
		BusinessFactorManagerComposite page = open("bus-07");
		List<UnderlineText> texts = UiEvents.find(page, UnderlineText.class);
		//权重 …、B（万元，原为200）、C1、C2、Q1、Q2
		texts.get(0).setText("60");
		texts.get(2).setText("1");
		texts.get(4).setText("1");
		// 180 万元 replaces the 200 shown and, as the last assertion checks, becomes a limit of
		// 1800000 yuan.
		texts.get(5).setText("180");
		draw(page, 0, texts.get(6));
		//C2 没有给范围：操作员填写范围
		RandomRateShell rateShell = openRateShell(page, 1);
		// With no preset range the window offers two fields, the lower bound first and the upper
		// bound second.
		List<UnderlineText> range = UiEvents.find(rateShell, UnderlineText.class);
		range.get(0).setText("90");
		range.get(1).setText("85");
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(rateShell, "开始抽取");
		// An upper bound of 85 below the lower bound of 90 is rejected before drawing; 92 then
		// yields a C2 between 90 and 92.
		assertEquals(List.of("抽取范围的上限不得小于下限或大于100%！"), messages);
		range.get(1).setText("92");
		UiEvents.click(rateShell, "开始抽取");
		UiEvents.click(rateShell, "停 止");
		int c2 = texts.get(7).getIntValue();
		assertTrue(c2 >= 90 && c2 <= 92, "C2=" + c2);
		UiEvents.click(rateShell, "确 定");

		//Q1+Q2 须为 100%，否则不保存
		texts.get(8).setText("40");
		texts.get(9).setText("50");
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(page, "保 存");
		// The message is at index 1 because the range error is already at index 0.
		assertEquals("权重比例Q1+Q2不等于100%！", messages.get(1));
		assertNull(new EvaluationFactorService().getBillFactoryByType("bus-07", "10"));

		texts.get(9).setText("60");
		UiEvents.click(page, "保 存");
		assertEquals(List.of("保存成功！"), UiEvents.takeShortMessages());
		BusinessParam param = BusinessParam.setSerialize(
				new EvaluationFactorService().getBillFactoryByType("bus-07", "10").getComputerParams());
		assertEquals(c2, param.getBasePriceCalculation().getExtractPercentageC2());
		//B 改为 180 万元，即项目的最高限价
		assertEquals(0, new TenderProjectService().getById("bus-07").getBidPriceLimit().compareTo(new BigDecimal(1800000)));
	}
}
