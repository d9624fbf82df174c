package com.gx.obe.web.listener;

/**
 * 后台任务（MyRunnable）做完后的通知：是否成功
 */
public interface WebBoolearListener {

	/**
	 * 任务已完成
	 * @param isOk 是否成功
	 */
	public void run(boolean isOk);
}
