package org.eclipse.swt.core.listener;

/**
 * 耗时任务（带进度的对话框等）结束时的通知，调用方按需覆盖。
 * 在执行任务的线程中调用，更新界面须用 Display.syncExec/asyncExec。
 */
public class LoadingAdatper {

	/**
	 * 任务结束
	 * @param success 是否成功
	 */
	public void finish(boolean success) {
	}
}
