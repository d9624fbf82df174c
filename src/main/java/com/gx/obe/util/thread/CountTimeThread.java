/*
 * Counts down from a given current time to an end time on a daemon thread, calling back once per
 * second with days, hours, minutes and seconds left. Elapsed time is measured on the local clock
 * from when run starts and subtracted from the gap between the two dates, so the local clock need
 * not match the given current time. start and stop control the thread, and the callback runs on
 * the counting thread.
 */
package com.gx.obe.util.thread;

import java.util.Date;

/**
 * 倒计时线程：从当前时间（取服务器时间）数到结束时间，每秒把剩余的天、时、分、秒交给回调，数到 0 时结束
 */
public class CountTimeThread implements Runnable {

	/** 倒计时回调 */
	public interface CountTime {
		void countTime(long day, long hour, long minute, long second);
	}

	private final long nowMillis;
	private final long endMillis;
	private final CountTime countTime;
	private volatile boolean running = false;
	private Thread thread;

	/**
	 * @param nowDate 当前时间
	 * @param endDate 结束时间
	 * @param countTime 回调
	 */
	public CountTimeThread(Date nowDate, Date endDate, CountTime countTime) {
		this.nowMillis = nowDate.getTime();
		// A null end date makes the gap zero: the first callback gets all zeros and the thread
		// ends.
		this.endMillis = endDate == null ? nowMillis : endDate.getTime();
		this.countTime = countTime;
	}

	public void start() {
		running = true;
		thread = new Thread(this, "CountTimeThread");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		long startMillis = System.currentTimeMillis();
		while (running) {
			// Remaining time is (end - now) minus the local time elapsed since run began.
			long left = endMillis - nowMillis - (System.currentTimeMillis() - startMillis);
			// Example: 1500 ms left gives 2, and 1 ms left gives 1.
			long seconds = left <= 0 ? 0 : (left + 999) / 1000;// 不足一秒的按一秒
			// Example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
			countTime.countTime(seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
			// The zero callback is sent once before the loop stops.
			if (seconds == 0) {
				running = false;
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// stop interrupts the sleep, so the loop ends without waiting out the second.
				break;
			}
		}
	}
}
