package com.gx.obe.common.widget.thread;

/**
 * MyThread 与 SyncThread 共用：新建并启动一个线程，记下它，以便 join() 等它结束。
 */
final class StartedThread {

	private Thread thread;

	/**
	 * 新建并启动线程
	 * @param target 线程中执行的事
	 * @param name 线程名称
	 * @param daemon true 时设为守护线程（程序退出时不等它）；false 时同创建它的线程
	 */
	synchronized void start(Runnable target, String name, boolean daemon) {
		thread = new Thread(target, name);
		if (daemon) {
			thread.setDaemon(true);
		}
		thread.start();
	}

	/** 等待线程结束；没有启动过时立即返回 */
	void join() {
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
