/*
 * Checks that the room's discipline button opens the package's discipline document in a window and
 * starts reading it aloud. The test writes a one-paragraph Word file at the path FileConstants
 * derives from the package id, then opens the room through ScreenDriver and waits for the button
 * label. It registers a handler for the next shell before clicking. The handler packs three checks
 * into one "a|b|c" string: the text shown, the stop button's state, and whether the toolbar's
 * right edge stays inside the dialog's client area.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.report.composite.ReportDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 评标纪律、承诺书（会审室的“评标纪律”）：标段的评标纪律文件在窗口中打开，读出文字后自动朗读；标题折行，工具栏在窗口内 */
public class ShowEvalDisciplineDialogTest {

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@Test
	void showsAndReadsAloudThePackageDisciplineFromTheHall() throws Exception {
		//编号长的项目与标段：名称合起来比屏幕宽
		String pack = "GXZC2026-G1-000123-GXJC-01";
		// The long project and package codes make the combined title wider than the screen, which
		// forces the title to wrap.
		ExpertData.newProject("GXZC2026-G1-000123-GXJC", null);
		ExpertData.newProject(pack, "GXZC2026-G1-000123-GXJC");
		ReportDocument document = new ReportDocument();
		document.addParagraph("评标专家应当遵守评标纪律");
		document.write(new File(FileConstants.getBiddingFilePath(pack) + FileConstants.EVAL_DISCIPLINE + FileConstants.DOCX));
		driver.open("EvaluationRoomAction", pack);
		Shell room = driver.shell().getShells()[0];
		UiEvents.pumpUntil(() -> UiEvents.find(room, CLabel.class).stream().anyMatch(b -> "评标纪律".equals(b.getText())), 5000);
		List<String> seen = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			List<ELabel> tools = ScreenDriver.find(dialog, ELabel.class);
			// The last ELabel in the toolbar is taken as the stop button. It only becomes enabled
			// after reading aloud has begun, so the handler waits up to ten seconds for it.
			ELabel stop = tools.get(tools.size() - 1);
			//读出文字后程序点“朗读”：朗读开始后“停止”才可用
			UiEvents.pumpUntil(stop::getEnabled, 10000);
			// Index 1 picks the second Text widget, the one that holds the document's text.
			seen.add(ScreenDriver.find(dialog, Text.class).get(1).getText().contains("评标专家应当遵守评标纪律") + "|" + stop.getEnabled()
					+ "|" + (stop.toDisplay(stop.getSize()).x <= dialog.toDisplay(dialog.getClientArea().width, 0).x));
			dialog.close();
		});
		UiEvents.click(room, "评标纪律");
		// If the handler never ran, seen stays empty and this assertion fails.
		assertEquals(List.of("true|true|true"), seen);
	}
}
