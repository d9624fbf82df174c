/*
 * Opens SelectStepExpertDialog twice for a project with three experts, using
 * ScreenDriver.onNextShell to act on the dialog as it appears while open blocks. The first run
 * records each grid row as its checked flag, column 1 and column 3, then inverts the selection and
 * confirms. The second run has no preset experts and cancels.
 */
package com.gx.obe.common.widget.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.expert.Expert;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标步骤“指定专家”：列出标段的专家并勾选已指定的（按用户），确定时交回勾选的专家，取消时不交回
 */
public class SelectStepExpertDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void picksTheExpertsOfAStep() {
		String tenderId = ExpertData.newProject("SE-01", null).getId();
		ExpertData.addExpert(tenderId, "se01a", "覃丽华", "qinlihua", 2, "1");
		ExpertData.addExpert(tenderId, "se01b", "黄振宇", "huangzhenyu", 4, "0");
		ExpertData.addExpert(tenderId, "se01c", "蓝晓琴", "lanxiaoqin", 8, "0");
		Expert stepExpert = new Expert();
		stepExpert.setUserId("se01b");
		// Preset experts are matched by user id, so an Expert carrying only se01b is enough to
		// pre-check that row.
		List<Expert> stepExperts = new ArrayList<Expert>(List.of(stepExpert));
		Shell shell = new Shell(Display.getDefault());
		try {
			List<String> rows = new ArrayList<String>();
			List<List<Expert>> picked = new ArrayList<List<Expert>>();
			ScreenDriver.onNextShell(dialog -> {
				Grid grid = ScreenDriver.find(dialog, Grid.class).get(0);
				for (int i = 0; i < grid.getItemCount(); i++) {
					rows.add(grid.getItem(i).getChecked(0) + "|" + grid.getItem(i).getText(1) + "|"
							+ grid.getItem(i).getText(3));
				}
				ScreenDriver.click(dialog, "反选");
				ScreenDriver.click(dialog, "确定");
			});
			new SelectStepExpertDialog(shell, tenderId, stepExperts, picked::add).open();

			// Inverting true, false, false leaves the first and third rows checked, and confirming
			// hands exactly those to the callback, once.
			assertEquals(List.of("false|覃丽华|专家（组长）", "true|黄振宇|专家", "false|蓝晓琴|专家"), rows);
			assertEquals(1, picked.size());
			List<String> names = new ArrayList<String>();
			for (Expert expert : picked.get(0)) {
				names.add(expert.getUserId() + " " + expert.getUser().getUserName());
			}
			assertEquals(List.of("se01a 覃丽华", "se01c 蓝晓琴"), names);

			List<Expert> cancelled = new ArrayList<Expert>();
			ScreenDriver.onNextShell(dialog -> ScreenDriver.click(dialog, "取消"));
			new SelectStepExpertDialog(shell, tenderId, null, cancelled::addAll).open();
			// Cancelling does not call the callback, so the list stays empty.
			assertEquals(List.of(), cancelled);
		} finally {
			shell.dispose();
		}
	}
}
