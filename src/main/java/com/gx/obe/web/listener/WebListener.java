package com.gx.obe.web.listener;

/**
 * 后台任务（MyRunnable）做完后的通知：没有结果，只告知已完成
 */
public interface WebListener {

	/** 任务已完成（任务可能在后台线程中调用它，此时更新界面须回到界面线程） */
	public void run();
}
