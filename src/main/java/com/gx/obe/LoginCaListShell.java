/*
 * Popup listing the certificates found on the USB key through PopupListShell. Each item hands its
 * CACert to the CallBack given at construction. A null or empty list shows a red prompt to insert
 * the key instead.
 */
package com.gx.obe;

import com.gx.obe.common.shell.PopupListShell;
import com.gx.tools.ca.CACert;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Shell;

/**
 * CA 证书弹出框：列出 USB Key 中的证书，点击后选中该证书
 */
public class LoginCaListShell extends PopupListShell {

	private CallBack callBack;

	public LoginCaListShell(Shell parent, CallBack callBack) {
		super(parent);
		this.callBack = callBack;
		setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/** 列出证书；没有证书时提示插入 USB Key */
	public void listCACert(List<CACert> caCertList) {
		if (caCertList == null || caCertList.isEmpty()) {
			addEmptyLabel("未检测到证书，请插入您的USB Key", ColorConstants.FONT_RED_COLOR);
		} else {
			for (final CACert cert : caCertList) {
				addItem(this, cert.getAuthor(), 11, () -> callBack.callBackObject(cert));
			}
		}
		// Lays the shell out after adding items so the new rows are sized and shown.
		layout();
	}
}
