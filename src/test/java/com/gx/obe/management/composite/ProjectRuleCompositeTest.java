/*
 * Checks the project evaluation rule page, opened through LoadProjectRuleAction with a package id.
 * The page must show the stored evaluation time, score decimals, currency and view permissions. It
 * must store only the fields it edits, and refuse more than five score decimals. Each test builds
 * its own package with newPackage: its rule sets the opening and evaluation times, the method
 * name, 3 score decimals and "00" for bid price viewing, and leaves the price unit unset. Stored
 * values are read back with ProjectRuleService.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 项目菜单“评标规则”：评标价的币种与单位、评标时间、得分小数位、专家可否查看报价与报价得分
 */
public class ProjectRuleCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final ProjectRuleService projectRuleService = new ProjectRuleService();

	/** 一个标段及其评标规则：评标时间、保留 3 位小数、不许专家看投标报价（如从交易平台导入的，评标价单位未定） */
	private String newPackage(String id) {
		// The opening time and method name are set so the first test can check that saving leaves
		// rules outside the page unchanged.
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId(id);
		tenderProject.setTenderName("城区道路照明改造（第1包）");
		tenderProject.setTenderType("02");
		new TenderProjectService().saveOrUpdate(tenderProject);
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId(id);
		rule.setBidOpeningStartTime(Timestamp.valueOf("2026-06-18 09:30:00"));
		rule.setBidEvaluationStartTime(Timestamp.valueOf("2026-06-18 10:30:00"));
		rule.setEvalMethodName("综合评分法");
		rule.setScoreRound(3);
		rule.setViewBidPrice("00");
		projectRuleService.saveOrUpdate(rule);
		return id;
	}

	/** 页面上的单选框：投标报价的“允许查看”“不允许查看”，报价得分的“允许查看”“不允许查看” */
	private static List<Button> radios(Composite page) {
		// Filtering on the SWT.RADIO style bit keeps only radio buttons, in widget order. Indexes
		// 0 and 1 are the bid price choices, and 2 and 3 are the price score choices.
		return ScreenDriver.find(page, Button.class).stream().filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
	}

	@Test
	void showsTheRuleAndSavesWhatIsChanged() {
		String tenderId = newPackage("RULE-01");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadProjectRuleAction", tenderId);
			List<Text> texts = ScreenDriver.find(page, Text.class);
			Text evaluationTime = texts.get(0);
			Text scoreRound = texts.get(1);
			List<Combo> combos = ScreenDriver.find(page, Combo.class);
			assertEquals("2026-06-18 10:30:00", evaluationTime.getText());
			assertEquals("3", scoreRound.getText());
			// The rule has no currency, yet 人民币 must be shown, with six currencies offered.
			assertEquals("人民币", combos.get(0).getText());
			// 菜单参数允许的币种都可选
			assertEquals(6, combos.get(0).getItemCount());
			List<Button> radios = radios(page);
			// The stored viewBidPrice "00" must show as the selected 不允许查看 button, index 1.
			assertEquals("不允许查看", radios.get(1).getText());
			assertTrue(radios.get(1).getSelection());
			assertFalse(radios.get(0).getSelection());

			//改为保留 4 位小数、以万元评标、允许专家查看报价得分
			scoreRound.setText("4");
			combos.get(1).select(combos.get(1).indexOf("万元"));
			// setSelection on one radio button does not clear the others in SWT, so the old choice
			// is cleared before the new one is set.
			radios.get(3).setSelection(false);
			radios.get(2).setSelection(true);
			ScreenDriver.click(page, "保存");
			assertEquals(List.of("保存成功！"), ScreenDriver.takeShortMessages());

			TenderProjectRuleEntity saved = projectRuleService.getProjectRule(tenderId);
			assertEquals(4, saved.getScoreRound());
			// The currency shown by default is stored with its code and name, even though the test
			// never touched it.
			assertEquals("CNY", saved.getEvalCurrencyCode());
			assertEquals("人民币", saved.getEvalCurrencyName());
			assertEquals("万元", saved.getEvalPriceUnit());
			// The bid price permission stays "00". The price score permission becomes "01" from
			// radio index 2.
			assertEquals("00", saved.getViewBidPrice());
			assertEquals("01", saved.getViewPriceScore());
			assertEquals("2026-06-18 10:30:00", DateUtils.getTimestampFormat(saved.getBidEvaluationStartTime()));
			//不在本页的规则不变
			assertEquals("综合评分法", saved.getEvalMethodName());
			assertEquals("2026-06-18 09:30:00", DateUtils.getTimestampFormat(saved.getBidOpeningStartTime()));

			//再打开时是保存的规则
			page = ScreenDriver.openPage(page.getParent(), "LoadProjectRuleAction", tenderId);
			assertEquals("4", ScreenDriver.find(page, Text.class).get(1).getText());
			assertEquals("万元", ScreenDriver.find(page, Combo.class).get(1).getText());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void moreThanFiveScoreDecimalsIsRefused() {
		String tenderId = newPackage("RULE-02");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadProjectRuleAction", tenderId);
			Text scoreRound = ScreenDriver.find(page, Text.class).get(1);
			// 6 is above the five-decimal limit, so saving must be refused.
			scoreRound.setText("6");
			ScreenDriver.click(page, "保存");
			assertEquals(List.of("得分小数位不能超过5位！"), ScreenDriver.takeShortMessages());
			// The score decimals stay 3 and the price unit stays unset. So nothing from the page
			// was stored.
			assertEquals(3, projectRuleService.getProjectRule(tenderId).getScoreRound());
			assertEquals(null, projectRuleService.getProjectRule(tenderId).getEvalPriceUnit());
		} finally {
			shell.dispose();
		}
	}
}
