package com.gx.obe.listener;

/**
 * 数据已更新、界面需要刷新的通知（可能在后台线程中调用）
 */
public interface RefreshListener {

	/**
	 * @param flag 更新是否成功
	 */
	void refresh(boolean flag);
}
