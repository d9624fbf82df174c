/*
 * Runs a task on the default Display's UI thread: at once when the caller is already on it,
 * otherwise queued with asyncExec, and skipped once the display is disposed.
 */
package com.gx.obe.common.widget.utils;

import org.eclipse.swt.widgets.Display;

/**
 * 在界面线程中做事（后台线程报告消息、进度的窗口 MessageViewDialog、ProgressMessageDialog 共用）
 */
public class UiThreadUtils {

	/**
	 * 在界面线程中执行：已在界面线程时立即执行，否则排入界面线程的事件队列（asyncExec）；界面已关闭时不执行
	 */
	public static void runInUI(Runnable runnable) {
		Display display = Display.getDefault();
		if (Display.getCurrent() == display) {
			runnable.run();
		} else if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}
}
