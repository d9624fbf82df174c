/*
 * Logs in as admin in the evaluation manager role, then opens the project list page and checks
 * that this starts the synchronising shell. A second request for that shell is expected to return
 * the same shell. Completion is detected when the lastDownloadProjectTime property catches up with
 * a timestamp taken before opening. Today's project records must then exist locally, while
 * projects opening later or already opened stay absent.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.business.UserLogin;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.composite.TenderProjectListComposite;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 以评标管理员登录后打开“我的项目”时自动同步今天开标的项目
 */
public class SynchronizeProjectInfoShellTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		//像 LoginDialog 那样登录：管理员有两个角色，选择评标管理员
		new UserLogin().loginUser("admin", "123456");
		// Picks the role from the list as the role dialog would; if no role has that code, none is
		// set here.
		for (AuthRole role : new UserService().getUserRoleList("00", "admin", "SYSTEM_MANAGER")) {
			if ("EVALUATION_MANAGER".equals(role.getRoleCode())) {
				Constants.USER.setAuthRole(role);
			}
		}
		Constants.USER.setEncodePassWord(StringUtil.encodeString("123456"));
	}

	@Test
	void openingMyProjectsDownloadsTodaysProjectsAndRemembersTheTime() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			// Taken before opening so any download time written by this run compares as greater or
			// equal.
			long before = System.currentTimeMillis();
			//像主窗口的 MyProjectAction 那样打开我的项目：开始同步
			new TenderProjectListComposite(parent, new MenuService().findById("MyProjectAction"), SWT.NONE);
			// Exactly one child shell means the sync window is the only one open under parent.
			assertEquals(1, parent.getShells().length);
			//正在同步时不再开第二个
			assertSame(parent.getShells()[0], SynchronizeProjectInfoShell.getInstance(parent, DateUtils.getDayBegin(),
					DateUtils.getDayEnd(), null, null));
			// Pumps the event loop for up to 20 seconds until the stored time reaches before; the
			// default "0" keeps the parse valid while the property is unset.
			UiEvents.pumpUntil(() -> Long.parseLong(PropertiesUtils.getProperty("lastDownloadProjectTime", "0")) >= before, 20000);

			TenderProjectService tenderProjectService = new TenderProjectService();
			// Both records opening today are expected locally once the sync has finished.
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
