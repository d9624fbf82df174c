/*
 * Tests the download-project dialog against the test platform extension. An agency account sees
 * one project, and pressing download with nothing checked only warns. After the project is
 * checked, its row turns to downloaded and the project's two packages are stored locally. The
 * dialog is opened without blocking so the test can drive it on the UI thread.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 下载项目：列出平台用户在交易平台上的项目，勾选下载
 */
public class DownloadProjectDialogTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		// The logged-in user is set once for the class, before any dialog is created.
		Constants.USER = new UserService().findById("admin");
	}

	@Test
	void listsTheUsersProjectsAndDownloadsTheChecked() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			//代理机构的账号只看得到自己的项目
			DownloadProjectDialog dialog = new DownloadProjectDialog(parent, HttpUtils.getTransactionServer("GX_PLATFORM"),
					"daili01", StringUtil.encodeString("Gx@2026"));
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			Table table = DialogDriver.find(shell, Table.class).get(0);
			assertEquals(1, table.getItemCount());
			TableItem item = table.getItem(0);
			assertEquals("南宁市第一人民医院2026年医疗设备采购项目", item.getText(1));
			assertEquals("2", item.getText(4));
			assertEquals("未下载", item.getText(5));

			DialogDriver.click(shell, "下载");
			assertEquals(List.of("请勾选要下载的项目！"), DialogDriver.takeShortMessages());

			item.setChecked(true);
			DialogDriver.click(shell, "下载");
			// The status is polled while events are pumped, for up to 20 seconds, before the final
			// check.
			UiEvents.pumpUntil(() -> "已下载".equals(item.getText(5)), 20000);
			assertEquals("已下载", item.getText(5));
			assertTrue(dialog.isDownLoad());
			// Page 1, with up to 10 packages under the project number, must hold two records,
			// matching the package count shown in column 4.
			assertEquals(2, new TenderProjectService().getTenderPackPageList("GXTP2026120001", null, null, 1, 10).getRecords().size());
			DialogDriver.click(shell, "关闭");
			assertTrue(shell.isDisposed());
		} finally {
			parent.dispose();
		}
	}
}
