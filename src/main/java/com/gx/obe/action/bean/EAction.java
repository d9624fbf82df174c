/*
 * Base for actions started from a page. It holds the page whose window is the parent of any
 * dialog, and the callback to run when the action ends. The caller sets both before running the
 * action.
 */
package com.gx.obe.action.bean;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Composite;

/**
 * 由页面直接运行的动作：带打开它的页面（用其窗口作为对话框的父窗口）和动作结束后的回调
 */
public abstract class EAction extends Action {

	/** 动作结束后的回调 */
	private CallBack callBack;

	/** 运行动作的页面 */
	private Composite parent;

	public CallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public Composite getParent() {
		return parent;
	}

	public void setParent(Composite parent) {
		this.parent = parent;
	}
}
