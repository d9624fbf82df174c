/*
 * Runs a SyncThread that loads a role's menus on its own thread, named by the first constructor
 * argument, and writes the menu count to a label through Display.syncExec. The calling thread
 * keeps pumping events, which lets the syncExec run, and then checks which thread did each part.
 */
package com.gx.obe.common.widget.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.MenuService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 后台线程：取数据在后台线程中，显示回到界面线程（同 SubPackageMenuEnterComposite.loadComposite 重新装入菜单）
 */
public class SyncThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void loadsInBackgroundAndShowsOnTheUiThread() {
		final Display display = Display.getDefault();
		final Thread uiThread = Thread.currentThread();
		Shell shell = new Shell(display);
		try {
			final Label menuLabel = new Label(shell, SWT.NONE);
			// Arrays carry the loader thread, the UI thread and the loaded list out of the
			// anonymous classes.
			final Thread[] threads = new Thread[2];
			final List<?>[] loaded = new List<?>[1];
			SyncThread syncThread = new SyncThread("加载菜单", new SyncThread.Runnable() {
				public void run() {
					threads[0] = Thread.currentThread();
					final List<Menu> menuList = new MenuService().getUserRoleMenuList("admin", "ROLE_EVALUATION_MANAGER",
							MenuEnum.MANAGEMENT_PROJECT);
					loaded[0] = menuList;
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							threads[1] = Thread.currentThread();
							// The label is checked for disposal because the write arrives later on
							// the UI thread, when the shell may already be gone.
							if (!menuLabel.isDisposed()) {
								menuLabel.setText(menuList.size() + "个菜单");
							}
						}
					});
				}
			});
			// Right after start the label is still empty, so start does not run the task on the
			// caller's thread.
			syncThread.start();
			//界面线程没有被占住：还在处理事件时数据才显示出来
			assertEquals("", menuLabel.getText());
			UiEvents.pumpUntil(() -> menuLabel.getText().length() > 0, 10000);

			assertNotSame(uiThread, threads[0]);
			assertEquals("加载菜单", threads[0].getName());
			assertSame(uiThread, threads[1]);
			assertEquals(loaded[0].size() + "个菜单", menuLabel.getText());
			assertTrue(loaded[0].size() > 10);
		} finally {
			shell.dispose();
		}
	}
}
