/*
 * Ends or restarts the running program. It records the exit code, stops the token refresh task,
 * then closes every shell on the default display so the event loop can finish.
 */
package com.gx.obe.application;

import com.gx.utils.RefreshTokenTask;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 退出或重启正在运行的程序：记下退出方式，关闭所有窗口使事件循环结束，
 * ManagementApplication.start 随后返回 EXIT_TYPE
 */
public class AppApplication {

	/** 程序结束时返回给 Equinox 的值 */
	public static Integer EXIT_TYPE = IApplication.EXIT_OK;

	/** 退出系统 */
	public static void exit() {
		close(IApplication.EXIT_OK);
	}

	/** 重启系统 */
	public static void restart() {
		close(IApplication.EXIT_RESTART);
	}

	private static void close(Integer exitType) {
		// Set before any shell closes, so code that reads EXIT_TYPE after the loop ends sees the
		// chosen code.
		EXIT_TYPE = exitType;
		RefreshTokenTask.getRefreshTokenTask().stopTask();
		Display display = Display.getDefault();
		Runnable closeShells = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed()) {
						shell.close();
					}
					// 关闭被拦下的窗口也要结束
					if (!shell.isDisposed()) {
						shell.dispose();
					}
				}
			}
		};
		// Shells may only be touched on the UI thread. From any other thread, syncExec runs the
		// closing there and blocks until it is done.
		if (Display.getCurrent() == display) {
			closeShells.run();
		} else {
			display.syncExec(closeShells);
		}
	}
}
