/*
 * Opens the bid-void page for project WB-1, which has one expert, and waits for its buttons to
 * load. It then answers the naming dialog and starts the void. The test checks both the stored
 * step of type 14 and the expert's row in the page's grid.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 项目废标：发起（新建废标步骤）后显示专家是否同意废标 */
public class WasteBidProjectCompositeTest {

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	@Test
	void startsTheBidVoidAndThenShowsTheExpertsVotes() {
		ExpertData.newProject("WB-1", null);
		ExpertData.addExpert("WB-1", "WB-U1", "王", "wbwang", 2, "1");
		Composite page = screen.open("WasteBidProjectAction", "WB-1");
		// The page fills in its buttons after opening, so events are pumped for up to 5000 ms
		// until a BigButton exists.
		UiEvents.pumpUntil(() -> !find(page, BigButton.class).isEmpty(), 5000);
		// Registered before 发起废标 is clicked, because that click opens the dialog and the handler
		// must already be waiting.
		onNextShell(shell -> {
			find(shell, Text.class).get(0).setText("项目废标");
			click(shell, "保存");
		});
		click(page, "发起废标");
		// The grid appears only after the void is started, so the test waits for it before reading
		// steps and rows.
		UiEvents.pumpUntil(() -> !find(page, Grid.class).isEmpty(), 5000);
		List<EvaluationStep> steps = new EvaluationStepService().getEvaluationStepListByType("WB-1", "14");
		assertEquals("项目废标", steps.get(0).getStepName());
		// The expert's column 3 is still empty, since no vote was written.
		assertEquals(List.of("王|"), rows(grid(page), 1, 3));
	}
}
