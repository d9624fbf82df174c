/*
 * Runs a caller's task on a new daemon thread through StartedThread. start() wraps the task in
 * execute(), which logs any RuntimeException under the thread name, and join() waits for the most
 * recently started thread.
 */
package com.gx.obe.common.widget.thread;

import common.Logger;

/**
 * 后台线程：在新线程中执行 Runnable.run()（查询数据等耗时操作，界面不卡住），
 * 界面的更新由调用方在 run() 中用 Display.syncExec/asyncExec 回到界面线程去做。
 * run() 中抛出的异常记入日志，不影响界面。
 */
public class SyncThread {

	private static final Logger LOG = Logger.getLogger(SyncThread.class);

	/**
	 * 后台要做的事
	 */
	public interface Runnable {

		/** 在后台线程中执行 */
		void run();
	}

	private final String name;
	private final Runnable runnable;
	private final StartedThread thread = new StartedThread();

	public SyncThread(Runnable runnable) {
		this("SyncThread", runnable);
	}

	/**
	 * @param name 线程名称（说明这个线程做什么，出错时记入日志）
	 * @param runnable 后台要做的事
	 */
	public SyncThread(String name, Runnable runnable) {
		this.name = name;
		this.runnable = runnable;
	}

	/** 启动线程 */
	public void start() {
		thread.start(new java.lang.Runnable() {
			@Override
			public void run() {
				execute();
			}
		}, name, true);
	}

	/** 等待线程结束；没有启动过时立即返回 */
	public void join() {
		thread.join();
	}

	private void execute() {
		try {
			runnable.run();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught here; an Error still leaves the thread uncaught.
			LOG.error("后台线程[" + name + "]执行出错", e);
		}
	}
}
