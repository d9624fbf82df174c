package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.report.composite.ReportDocument;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 评标纪律、承诺书：项目的评标纪律文件在窗口中打开 */
public class ShowEvalDisciplineDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void showsTheProjectDisciplineFile() throws Exception {
		ExpertData.newProject("D1", null);
		ReportDocument document = new ReportDocument();
		document.addParagraph("评标专家应当遵守评标纪律");
		document.write(new File(FileConstants.getBiddingFilePath("D1") + FileConstants.EVAL_DISCIPLINE + FileConstants.DOCX));
		ShowEvalDisciplineDialog dialog = new ShowEvalDisciplineDialog(new org.eclipse.swt.widgets.Shell(Display.getDefault()),
				ExpertData.newProject("D1", null), null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Text text = ScreenDriver.find(dialog.getShell(), Text.class).get(1);
			assertTrue(text.getText().contains("评标专家应当遵守评标纪律"), text.getText());
		} finally {
			dialog.close();
		}
	}
}
