package com.gx.obe.common.widget.thread;

/**
 * 后台线程：子类在 run() 中写要做的事，start() 启动，join() 等它做完。
 */
public abstract class MyThread implements Runnable {

	private final StartedThread thread = new StartedThread();

	/** 启动线程 */
	public void start() {
		thread.start(this, getClass().getSimpleName(), false);
	}

	/** 等待线程结束；没有启动过时立即返回 */
	public void join() {
		thread.join();
	}
}
