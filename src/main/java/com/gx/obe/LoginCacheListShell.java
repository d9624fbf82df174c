/*
 * Popup listing the accounts from LoginCacheThread.getUserCacheList in the order that list gives
 * them. Each item passes its account string to the CallBack given at construction, and a gray
 * notice replaces the items when there are none.
 */
package com.gx.obe;

import com.gx.obe.common.shell.PopupListShell;
import com.gx.obe.thread.LoginCacheThread;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Shell;

/**
 * 登录历史弹出框：列出本机登录过的账号，点击后回填账号
 */
public class LoginCacheListShell extends PopupListShell {

	private CallBack callBack;

	public LoginCacheListShell(Shell parent, CallBack callBack) {
		super(parent);
		this.callBack = callBack;
		setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/** 列出登录过的账号，最近登录的在前 */
	public void listUserCache() {
		List<String> accountList = LoginCacheThread.getUserCacheList();
		for (final String account : accountList) {
			addItem(this, account, 11, () -> callBack.callBackString(account));
		}
		// Checked after the loop, so the notice appears only when no item was added.
		if (accountList.isEmpty()) {
			addEmptyLabel("暂无登录记录", ColorConstants.NOTE_TIPS_COLOR);
		}
		layout();
	}
}
