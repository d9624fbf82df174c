package com.gx.obe.web.listener;

/**
 * 后台任务（MyRunnable）做完后的通知：得到的数目（如查到的条数）
 */
public interface WebIntegerListener {

	/**
	 * 任务已完成
	 * @param size 得到的数目
	 */
	public void run(Integer size);
}
