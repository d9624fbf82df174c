/*
 * A SyncThread task in two halves. run() calls threadRun() on the background thread, then passes a
 * UI callback to UiThreadUtils.runInUI, and that callback calls asyncExec() only if the control is
 * still open.
 */
package com.gx.obe.common.widget.thread;

import com.gx.obe.common.widget.utils.UiThreadUtils;

import org.eclipse.swt.widgets.Control;

/**
 * 后台查询、界面显示的 SyncThread 任务：先在后台线程中执行 threadRun()（查询数据），
 * 再回到界面线程执行 asyncExec()（显示数据）；界面控件已关闭时不再显示
 */
public abstract class SyncRunnable implements SyncThread.Runnable {

	/**
	 * 显示数据的界面控件
	 */
	private final Control control;

	/**
	 * @param control 显示数据的界面控件，关闭后不再执行 asyncExec()
	 */
	public SyncRunnable(Control control) {
		this.control = control;
	}

	@Override
	public void run() {
		threadRun();
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				// The check runs inside the queued callback, not before queuing, because the
				// control can close while the callback waits in the event queue.
				if (!control.isDisposed()) {
					asyncExec();
				}
			}
		});
	}

	/** 在后台线程中执行：查询数据等耗时操作，不要操作界面 */
	public abstract void threadRun();

	/** 在界面线程中执行：显示 threadRun() 的结果 */
	public abstract void asyncExec();
}
