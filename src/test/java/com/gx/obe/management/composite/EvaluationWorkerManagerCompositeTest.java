/*
 * Checks that the worker management panel opens on the supervisor tab, moves the selection when
 * the staff tab is clicked, and clears the shared person area on each switch. The panel takes the
 * tender project from its parent's data under "tenderProjectEntity". That is why the project is
 * stored there before the panel is built, and why the test later expects that same object on the
 * loading area.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.util.List;

import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标人员管理：监督人员、工作人员两个页签，切换时清空人员区域
 */
public class EvaluationWorkerManagerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void switchesBetweenTheSupervisorAndStaffTabs() {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("EWM-01");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite parent = new Composite(shell, 0);
			parent.setData("tenderProjectEntity", tenderProject);
			EvaluationWorkerManagerComposite composite = new EvaluationWorkerManagerComposite(parent, 0);
			List<ImageButton> tabs = ScreenDriver.find(composite, ImageButton.class);
			assertEquals("监督人员", tabs.get(0).getText());
			assertEquals("工作人员", tabs.get(1).getText());
			//打开时在监督人员页签
			assertTrue(tabs.get(0).getSelection());
			assertFalse(tabs.get(1).getSelection());

			//人员区域中上一页签留下的内容在切换时清空
			Composite area = (Composite) composite.getChildren()[1];
			// The second child of the panel is taken as the person area, and its first child as
			// the loading area. A label is put there so the switch has something to clear.
			Composite loadArea = (Composite) area.getChildren()[0];
			new Label(loadArea, 0).setText("监督人员列表");
			ScreenDriver.click(composite, "工作人员");
			assertFalse(tabs.get(0).getSelection());
			assertTrue(tabs.get(1).getSelection());
			// After switching, the planted label must be gone and the loading area must again
			// carry the same project object.
			assertEquals(0, loadArea.getChildren().length);
			assertEquals(tenderProject, loadArea.getData("tenderProjectEntity"));

			// Clicking back must select the supervisor tab again.
			ScreenDriver.click(composite, "监督人员");
			assertTrue(tabs.get(0).getSelection());
			assertFalse(tabs.get(1).getSelection());
		} finally {
			// Disposing the shell in finally also disposes every widget built under it, even when
			// an assertion fails first.
			shell.dispose();
		}
	}
}
