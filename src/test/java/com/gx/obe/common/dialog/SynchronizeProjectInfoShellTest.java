package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 打开“我的项目”时自动同步今天开标的项目
 */
public class SynchronizeProjectInfoShellTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		Constants.USER = new UserService().findById("admin");
		Constants.USER.setEncodePassWord(StringUtil.encodeString("123456"));
	}

	@Test
	void downloadsTodaysProjectsAndRemembersTheTime() {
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
			UiEvents.pumpUntil(() -> !refreshed.isEmpty(), 20000);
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
