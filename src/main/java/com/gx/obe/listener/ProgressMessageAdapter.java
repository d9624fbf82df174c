package com.gx.obe.listener;

/**
 * 后台任务报告进度与消息的接收方，调用方按需覆盖（方法与 ProgressMessageDialog 的同名）。
 * 在执行任务的线程中调用，更新界面须用 Display.syncExec/asyncExec。
 */
public class ProgressMessageAdapter {

	/** 一条进度消息 */
	public void showMessage(String message) {
	}

	/** 当前进度 */
	public void setProgress(int progress) {
	}

	/**
	 * 任务结束
	 * @param success 是否成功
	 */
	public void finish(boolean success) {
	}
}
