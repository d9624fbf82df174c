package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.platform.PlatformServer;

/**
 * 打开“我的项目”时自动同步今天开标的项目
 */
public class SynchronizeProjectInfoShellTest {

	private static PlatformServer platform;

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		platform = new PlatformServer(new File("stubs/platform"), 0, Files.createTempDirectory("platform-upload").toFile());
		platform.start();
		PropertiesUtils.setPropertyValue("transactionServerUrl", "http://127.0.0.1:" + platform.getPort() + "/");
		Constants.USER = new UserService().findById("admin");
		Constants.USER.setEncodePassWord(StringUtil.encodeString("123456"));
	}

	@AfterAll
	static void stop() {
		platform.stop();
	}

	@Test
	void downloadsTodaysProjectsAndRemembersTheTime() throws InterruptedException {
		final List<Boolean> refreshed = new ArrayList<Boolean>();
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			long before = System.currentTimeMillis();
			SynchronizeProjectInfoShell shell = SynchronizeProjectInfoShell.getInstance(parent, DateUtils.getDayBegin(),
					DateUtils.getDayEnd(), null, flag -> refreshed.add(flag));
			//正在同步时不再开第二个
			assertSame(shell, SynchronizeProjectInfoShell.getInstance(parent, DateUtils.getDayBegin(), DateUtils.getDayEnd(),
					null, flag -> refreshed.add(flag)));
			long end = System.currentTimeMillis() + 20000;
			while (refreshed.isEmpty() && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			assertEquals(List.of(true), refreshed);

			TenderProjectService tenderProjectService = new TenderProjectService();
			assertNotNull(tenderProjectService.getById("GXTP2026120001"));
			assertNotNull(tenderProjectService.getById("GXTP2026120001B02"));
			//后天开标与已开过标的不在今天
			assertNull(tenderProjectService.getById("GXTP2026120002"));
			assertNull(tenderProjectService.getById("GXTP2026110003"));
			assertTrue(Long.parseLong(PropertiesUtils.getProperty("lastDownloadProjectTime", "0")) >= before);
		} finally {
			parent.dispose();
		}
	}
}
