/*
 * Seeds two projects and a bid file for one supplier of the first, then runs the publishing dialog
 * with a handler that works inside it and closes it. Publishing the second row fails because that
 * project has no local bid files. Publishing the first succeeds and is then cancelled. Row texts
 * and messages gathered in the handler are checked once open returns, along with the absence of a
 * torrent record.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.service.TorrentFileService;
import com.gx.obe.web.service.UserService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 标书发布：发布本机已下载投标文件的项目（生成种子），没有投标文件的不能发布；取消发布
 */
public class TorrentFileManageDialogTest {

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		Constants.USER = new UserService().findById("admin");
		ExpertData.newProject("TP-1", null);
		ExpertData.newProject("TP-2", null);
		// Only TP-1 gets a file, so TP-1 can be published and TP-2 cannot; the 18-character
		// content is the "18B" size shown after publishing.
		Path file = Path.of(FileConstants.getBidFilePath("TP-1", "TP-1-S01") + FileConstants.PSZB_XML);
		Files.createDirectories(file.getParent());
		Files.writeString(file, "<packEvalFactors/>");
	}

	@Test
	void publishesAndCancelsTheBidFilesOfAProject() {
		Shell parent = new Shell(Display.getDefault());
		List<String> rows = new ArrayList<String>();
		List<String> messages = new ArrayList<String>();
		// Registered before open because the dialog blocks in open until this handler closes its
		// shell.
		ScreenDriver.onNextShell(shell -> {
			Table table = UiEvents.find(shell, Table.class).get(0);
			// Row 1 is expected to be TP-2, the project without files, so this publish produces
			// the first message checked below.
			table.setSelection(1);
			ScreenDriver.answer(messages, "确定");
			UiEvents.click(shell, "发布");
			table.setSelection(0);
			UiEvents.click(shell, "发布");
			// Columns 2 and 3 are read after publishing, and column 3 again after cancelling.
			rows.add(table.getItem(0).getText(2) + "|" + table.getItem(0).getText(3));
			messages.addAll(UiEvents.takeShortMessages());
			ScreenDriver.answer(messages, "确定");
			UiEvents.click(shell, "取消发布");
			rows.add(table.getItem(0).getText(3));
			shell.close();
		});
		TorrentFileManageDialog dialog = new TorrentFileManageDialog(parent);
		dialog.setTitle("标书发布");
		dialog.open();
		parent.dispose();
		assertTrue(messages.get(0).contains("本机没有该项目（标段）的投标文件"), messages.toString());
		assertEquals("已发布1个投标文件。", messages.get(1));
		assertEquals(List.of("1|已发布（1个，18B）", "未发布"), rows);
		// Cancelling leaves no torrent record for the project.
		assertEquals(null, new TorrentFileService().getTorrentFileByTenderId("TP-1"));
	}
}
