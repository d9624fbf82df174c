package com.gx.obe.common.widget.thread;

/**
 * 后台线程：子类在 run() 中写要做的事，start() 启动，join() 等它做完。
 */
public abstract class MyThread implements Runnable {

	private Thread thread;

	/** 启动线程 */
	public synchronized void start() {
		thread = new Thread(this, getClass().getSimpleName());
		thread.start();
	}

	/** 等待线程结束；没有启动过时立即返回 */
	public void join() {
		Thread current;
		synchronized (this) {
			current = thread;
		}
		if (current == null) {
			return;
		}
		try {
			current.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
