/*
 * Wraps an optional CallBack so background work can report plain messages, success or failure
 * messages and completion without null checks; each method forwards to the matching CallBack
 * method only when one was given.
 */
package org.eclipse.swt.core.utils;

import org.eclipse.swt.core.CallBack;

/**
 * 向回调（一般是 MessageViewDialog 的回调）报告后台任务的消息；回调为 null 时什么也不做
 */
public class MessageCallBack {

	private final CallBack callBack;

	public MessageCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	/** 一条普通消息 */
	public void callBackMsg(String message) {
		if (callBack != null) {
			callBack.callBackString(message);
		}
	}

	/**
	 * 一条带结果的消息
	 * @param success 成功（true）还是失败（false）
	 */
	public void callBackMsg(boolean success, String message) {
		if (callBack != null) {
			callBack.callBack(success, message);
		}
	}

	/** 任务结束 */
	public void after() {
		if (callBack != null) {
			callBack.after();
		}
	}
}
