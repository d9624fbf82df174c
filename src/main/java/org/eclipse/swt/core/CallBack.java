package org.eclipse.swt.core;

/**
 * 回调适配器：调用方按需覆盖其中的方法，未覆盖的方法什么也不做。
 */
public class CallBack {

	/** 无参回调 */
	public void callBack() {
	}

	/** 带结果与附带对象（消息或数据）的回调 */
	public void callBack(boolean flag, Object object) {
	}

	/** 布尔结果回调 */
	public void callBackBoolean(boolean flag) {
	}

	/** 对象回调 */
	public void callBackObject(Object object) {
	}

	/** 文字消息回调 */
	public void callBackString(String message) {
	}

	/** 任务结束后的回调 */
	public void after() {
	}
}
