/*
 * Checks that a SyncThreadSet runs its added SyncThread loaders on background threads and calls
 * its completion runnable only after every loader has ended, even when one loader throws. It also
 * checks that a message set with setMessage appears as a tool-style shell when the load is slow,
 * and does not appear when it is quick. Each test drives the SWT event loop on the test thread
 * through UiEvents.pumpUntil or UiEvents.pump, so that syncExec calls from worker threads and any
 * tip shell get processed. The fields user, menuList and shownText are written by worker code and
 * read afterwards by the test thread.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 一组后台线程：各线程取完数据后才显示（同 TenderProjectEnterMenuComposite 进入项目时加载项目、规则和菜单）
 */
public class SyncThreadSetTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Set by the first loader and read in the completion runnable, which the test expects to run
	 * only after both data loaders have ended.
	 */
	private AuthUser user;
	private List<Menu> menuList;
	/**
	 * volatile so that the polling lambda on the test thread sees the value written by the
	 * completion runnable, which may run on another thread.
	 */
	private volatile String shownText;

	@Test
	void showsOnlyAfterEveryLoadFinished() {
		final Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			final Label label = new Label(shell, SWT.NONE);
			// Records the order in which the steps ran. The loaders append under a lock because
			// they may run at the same time, and the completion appends inside syncExec. The
			// expected result is the two loader entries in either order, followed by "显示" at index
			// 2.
			final List<String> order = new ArrayList<String>();
			SyncThreadSet myThreadSet = new SyncThreadSet(new SyncThreadSet.Runnable() {
				public void run() {
					// The label belongs to the display's thread, and SWT rejects widget access
					// from other threads, so the completion hands the update to the UI thread and
					// waits for it.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							order.add("显示");
							// For the admin user, named "管理员" in the assertion below, and for
							// example 5 menus, this gives "管理员：5个菜单".
							label.setText(user.getUserName() + "：" + menuList.size() + "个菜单");
						}
					});
				}
			});
			myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
				public void run() {
					user = new UserService().findById("admin");
					// The ArrayList is not thread-safe, and both loaders can reach this line
					// concurrently.
					synchronized (order) {
						order.add("用户");
					}
				}
			}));
			myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
				public void run() {
					menuList = new MenuService().getUserRoleMenuList("admin", "ROLE_EVALUATION_MANAGER", MenuEnum.MANAGEMENT_PROJECT);
					synchronized (order) {
						order.add("菜单");
					}
				}
			}));
			//其中一个取数失败，其余的照常显示
			myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
				public void run() {
					// This loader adds nothing to order, which is why the expected size is 3 and
					// not 4. The test expects the exception not to keep the completion runnable
					// from running.
					throw new IllegalStateException("规则查询失败");
				}
			}));
			myThreadSet.start();
			// The completion's syncExec blocks until the UI thread runs it, and the UI thread here
			// is the test thread, so events must be pumped until the label is filled or 10000 ms
			// pass.
			UiEvents.pumpUntil(() -> label.getText().length() > 0, 10000);

			assertEquals(3, order.size());
			assertTrue(order.containsAll(List.of("菜单", "用户")));
			// Index 2 holds only if "显示" was added after both loader entries, which proves the
			// display step came last.
			assertEquals("显示", order.get(2));
			assertEquals("管理员：" + menuList.size() + "个菜单", label.getText());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void slowLoadShowsTheMessage() {
		final Display display = Display.getDefault();
		SyncThreadSet myThreadSet = new SyncThreadSet("加载指标", new SyncThreadSet.Runnable() {
			public void run() {
				shownText = "已加载";
			}
		});
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			public void run() {
				// The only loader sleeps 1800 ms, so the load is slow enough for the waiting
				// message to be shown.
				sleep(1800);
			}
		}));
		myThreadSet.setMessage("正在请求数据，请稍候...");
		myThreadSet.start();
		final String[] tip = new String[1];
		// The lambda stores each result of takeTip into tip[0], so the loop stops on the first tip
		// text it finds. takeTip also closes the tip shell.
		UiEvents.pumpUntil(() -> (tip[0] = takeTip(display)) != null, 10000);
		assertEquals("正在请求数据，请稍候...", tip[0]);
		UiEvents.pumpUntil(() -> shownText != null, 10000);
		assertNotNull(shownText);
	}

	@Test
	void quickLoadShowsNoMessage() {
		final Display display = Display.getDefault();
		final boolean[] done = new boolean[1];
		// No loader is added, so the set has nothing to wait for. A one-element array lets the
		// anonymous class change a value that the test then reads.
		SyncThreadSet myThreadSet = new SyncThreadSet(new SyncThreadSet.Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		myThreadSet.setMessage("正在请求数据，请稍候...");
		myThreadSet.start();
		// The test pumps for a fixed 1500 ms, then requires that the completion ran and that no
		// tip shell is open.
		UiEvents.pump(1500);
		assertTrue(done[0]);
		assertEquals(null, takeTip(display));
	}

	/** 当前显示的短消息（MessageDialog.openShortMessage），读出后关闭 */
	private static String takeTip(Display display) {
		// Only shells that are not disposed and carry the SWT.TOOL style bit count. The method
		// takes the first Label child of the first such shell; a tool shell without a Label is
		// skipped. It returns null when nothing matches.
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && (shell.getStyle() & SWT.TOOL) != 0) {
				for (org.eclipse.swt.widgets.Control control : shell.getChildren()) {
					if (control instanceof Label) {
						String text = ((Label) control).getText();
						shell.dispose();
						return text;
					}
				}
			}
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so code further up can still
			// see it. The sleep then ends early.
			Thread.currentThread().interrupt();
		}
	}
}
