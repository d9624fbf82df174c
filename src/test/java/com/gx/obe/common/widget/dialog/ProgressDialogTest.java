/*
 * Checks that ProgressDialog.open blocks the UI thread until another thread closes it, and that a
 * dialog closed before opening returns CANCEL at once. The helper thread polls every 20 ms through
 * syncExec until the shell is visible, counts down the latch and then closes the dialog through
 * syncExec.
 */
package com.gx.obe.common.widget.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * 等待窗口（ApplyToOtherTenderPackMonitorDialog 复制人员时）：先启动后台线程再 open，线程结束时在界面线程中 close
 */
public class ProgressDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	@Timeout(30)
	void openBlocksUntilTheTaskClosesIt() throws Exception {
		Shell parent = new Shell(Display.getDefault());
		try {
			final ProgressDialog progressDialog = new ProgressDialog(parent, "正在复制到其他标段...");
			final CountDownLatch opened = new CountDownLatch(1);
			// A one-element array lets the lambda record a result that the calling thread reads
			// after open returns.
			final boolean[] visibleWhileWorking = new boolean[1];
			new Thread(() -> {
				try {
					// 等窗口出现后再结束任务
					while (opened.getCount() > 0) {
						Display.getDefault().syncExec(() -> {
							if (progressDialog.getShell() != null && progressDialog.getShell().isVisible()) {
								visibleWhileWorking[0] = true;
								opened.countDown();
							}
						});
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					return;
				}
				Display.getDefault().syncExec(() -> progressDialog.close());
			}).start();
			progressDialog.open();
			// open has returned only after the close, so the shell must be null or disposed by
			// now.
			assertTrue(visibleWhileWorking[0]);
			assertTrue(opened.await(1, TimeUnit.SECONDS));
			assertTrue(progressDialog.getShell() == null || progressDialog.getShell().isDisposed());

			// 任务在 open 之前就结束了：open 直接返回，不会一直等
			ProgressDialog finished = new ProgressDialog(parent, "正在查询区块头信息...");
			finished.close();
			assertEquals(ProgressDialog.CANCEL, finished.open());
		} finally {
			parent.dispose();
		}
	}
}
