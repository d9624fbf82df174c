/*
 * Tests the rejection-clause dialog. The first open adds clauses, leaves one blank and one padded,
 * deletes one and saves; the second open must show exactly the saved clauses. Each open's handler
 * is registered before the open call that shows the dialog. The stored list read in between serves
 * as the expected content of the reopened dialog.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.BidRegulations;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.BidRegulationsService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标因素页“否决条款”：新增、删除条款，空行不保存，保存后按先后排序，再打开时列出
 */
public class BidRegulationsConfigDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void savesTheClausesInOrderWithoutBlankRows() {
		TenderProjectEntity project = ExpertData.newProject("BR-01", null);
		Shell shell = new Shell(Display.getDefault());
		try {
			List<String> numbers = new ArrayList<String>();
			ScreenDriver.onNextShell(dialog -> {
				// A new dialog starts with one empty clause row, so three more clicks give four
				// Text fields.
				assertEquals(1, ScreenDriver.find(dialog, Text.class).size());
				ScreenDriver.click(dialog, "新增条款");
				ScreenDriver.click(dialog, "新增条款");
				ScreenDriver.click(dialog, "新增条款");
				List<Text> texts = ScreenDriver.find(dialog, Text.class);
				texts.get(0).setText("投标文件未按招标文件要求签字盖章的");
				texts.get(1).setText("  ");
				texts.get(2).setText(" 投标报价超过招标控制价的");
				texts.get(3).setText("投标人不具备规定的资格条件的");
				// One click removes a row: the saved list lacks the first clause, and the
				// remaining rows are renumbered 1. to 3.
				ScreenDriver.click(dialog, "删除");
				for (Label label : ScreenDriver.find(dialog, Label.class)) {
					numbers.add(label.getText());
				}
				ScreenDriver.click(dialog, "保存");
			});
			new BidRegulationsConfigDialog(shell, project).open();

			assertEquals(List.of("1.", "2.", "3."), numbers.subList(numbers.size() - 3, numbers.size()));
			assertEquals(List.of("保存成功！"), ScreenDriver.takeShortMessages());
			List<String> contents = new ArrayList<String>();
			for (BidRegulations regulations : new BidRegulationsService().getBidRegulationsList(project.getId())) {
				contents.add(regulations.getContent());
			}
			// The blank row is dropped, and the leading space of the padded clause is trimmed
			// before saving.
			assertEquals(List.of("投标报价超过招标控制价的", "投标人不具备规定的资格条件的"), contents);

			List<String> shown = new ArrayList<String>();
			ScreenDriver.onNextShell(dialog -> {
				for (Text text : ScreenDriver.find(dialog, Text.class)) {
					shown.add(text.getText());
				}
				ScreenDriver.click(dialog, "关闭");
			});
			new BidRegulationsConfigDialog(shell, project).open();
			assertEquals(contents, shown);
		} finally {
			shell.dispose();
		}
	}
}
