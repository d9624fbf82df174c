/*
 * Tests the composite credit factor page. open() rebuilds the page inside a reused shell from the
 * stored project and returns its three UnderlineText fields. creditFactors() reads back the
 * project's factors of type "04". The test saves first with an out-of-range base score and then
 * with a valid one. It reopens the page to check the values and the checkbox. Finally it saves
 * again with the checkbox cleared, to confirm the same factor is updated rather than a second one
 * added.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.boq.CreditParam;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 综合信用指标：权重与信用评价基准分值的设置，保存（首次新增，之后修改）后从数据库重读
 */
class CreditFactorManagerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 像评标因素页面那样装入页面，返回其中的下划线输入框：权重、基准分值、投标企业数 */
	private static List<UnderlineText> open(Shell shell, String id) {
		// The old page is disposed first, so lookups find only the new page's fields and button.
		for (Control control : shell.getChildren()) {
			control.dispose();
		}
		new CreditFactorManagerComposite(shell, SWT.NONE).refresh(new TenderProjectService().getById(id));
		shell.layout(true, true);
		return UiEvents.find(shell, UnderlineText.class);
	}

	private static List<EvaluationFactor> creditFactors(String id) {
		return new EvaluationFactorService().getAllEvaluationFactorList(id, "04");
	}

	@Test
	void savesCreditSettingsAndRereadsThem() {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("credit-1");
		// Only an id is saved; the page works from this bare project.
		new TenderProjectService().saveOrUpdate(tenderProject);
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		List<UnderlineText> texts = open(shell, "credit-1");
		// The first Button is the checkbox that enables the base score.
		Button effective = ScreenDriver.find(shell, Button.class).get(0);
		effective.setSelection(true);
		texts.get(0).setText("3");
		texts.get(1).setText("95");
		texts.get(2).setText("10");

		//基准分值须在 80~90 分之间
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(shell, "保 存");
		// 95 is above 90, so saving is refused and no factor exists yet.
		assertEquals(List.of("企业信用评价基准分值不得低于80分或高于90分！"), messages);
		assertTrue(creditFactors("credit-1").isEmpty());

		texts.get(1).setText("85");
		UiEvents.click(shell, "保 存");
		assertEquals(List.of("保存成功！"), UiEvents.takeShortMessages());

		texts = open(shell, "credit-1");
		// The values read back as "3|85|10".
		assertEquals("3|85|10", texts.get(0).getText() + "|" + texts.get(1).getText() + "|" + texts.get(2).getText());
		effective = ScreenDriver.find(shell, Button.class).get(0);
		assertTrue(effective.getSelection());

		//再次保存是修改同一条：不启用基准分值
		effective.setSelection(false);
		UiEvents.click(shell, "保 存");
		assertEquals(List.of("保存成功！"), UiEvents.takeShortMessages());
		List<EvaluationFactor> factors = creditFactors("credit-1");
		// After the second save there is still one factor, with isSelBaseScore "00" for the
		// cleared checkbox.
		assertEquals(1, factors.size());
		assertEquals("00", CreditParam.setSerialize(factors.get(0).getComputerParams()).getIsSelBaseScore());
		// The shell was created here rather than by a driver, so the test disposes it itself.
		shell.dispose();
	}
}
