/*
 * Runs a group of SyncThread workers at once from a background coordinator thread, waits for all
 * of them, then calls the completion Runnable on that same thread. Threads must be added with
 * addSyncExec before start. start copies the list, so later additions are not run by that start.
 * If a message is set, a UI timer shows it only when the loaded flag is still false after
 * MESSAGE_DELAY.
 */
package com.gx.obe.thread;

import com.gx.obe.common.widget.thread.SyncThread;

import common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * 一组后台线程：addSyncExec 加入的线程同时执行（各自取数据），全部结束后再在后台执行 Runnable.run()
 * （一般在其中用 Display.syncExec 把取到的数据显示出来）。
 * 设了提示信息时，若 1 秒后数据还没有取完，在当前窗口中显示该提示。
 */
public class SyncThreadSet {

	private static final Logger LOG = Logger.getLogger(SyncThreadSet.class);

	/** 显示提示信息前等待的毫秒数 */
	private static final int MESSAGE_DELAY = 1000;

	/**
	 * 全部线程结束后要做的事
	 */
	public interface Runnable {

		/** 在后台线程中执行 */
		void run();
	}

	/**
	 * Name of the coordinator thread, also used in the error log.
	 */
	private final String name;
	private final Runnable runnable;
	private final List<SyncThread> threadList = new ArrayList<SyncThread>();
	private String message;
	/**
	 * Written by the coordinator thread and read by the UI timer, hence volatile.
	 */
	private volatile boolean loaded;

	public SyncThreadSet(Runnable runnable) {
		this("SyncThreadSet", runnable);
	}

	/**
	 * @param name 线程名称
	 * @param runnable 全部线程结束后要做的事
	 */
	public SyncThreadSet(String name, Runnable runnable) {
		this.name = name;
		this.runnable = runnable;
	}

	/** 加入一个线程（start 时与其他线程同时启动） */
	public void addSyncExec(SyncThread syncThread) {
		threadList.add(syncThread);
	}

	/** 取数据较慢时显示的提示信息 */
	public void setMessage(String message) {
		this.message = message;
	}

	/** 启动全部线程，不等待 */
	public void start() {
		if (message != null) {
			// timerExec has to be called on the UI thread, so it is scheduled through asyncExec.
			// The 1000 ms delay counts from when the UI thread runs it.
			final Display display = Display.getDefault();
			display.asyncExec(new java.lang.Runnable() {
				@Override
				public void run() {
					display.timerExec(MESSAGE_DELAY, new java.lang.Runnable() {
						@Override
						public void run() {
							if (!loaded) {
								MessageDialog.openShortMessage(message);
							}
						}
					});
				}
			});
		}
		// Snapshot of the list, so addSyncExec calls after start do not change what this start
		// runs.
		final List<SyncThread> threads = new ArrayList<SyncThread>(threadList);
		Thread thread = new Thread(new java.lang.Runnable() {
			@Override
			public void run() {
				// All threads are started before any join, so they run in parallel and the wait
				// lasts about as long as the slowest one.
				for (SyncThread syncThread : threads) {
					syncThread.start();
				}
				for (SyncThread syncThread : threads) {
					syncThread.join();
				}
				// Set before the runnable runs, so a slow runnable does not make the message
				// appear.
				loaded = true;
				try {
					runnable.run();
				} catch (RuntimeException e) {
					LOG.error("后台线程[" + name + "]执行出错", e);
				}
			}
		}, name);
		// As a daemon, the coordinator does not keep the JVM alive when the application exits.
		thread.setDaemon(true);
		thread.start();
	}
}
