/*
 * Presets an ImageButton for a main action: centered content, wide margins, setMinWidth(120), blue
 * background with white text that darkens on hover, and a hand cursor. All styling happens once in
 * the constructor, so the inherited setters can still change it.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 大按钮（页面的主要操作，如“保存”）：皮肤蓝底白字的圆角图文按钮，内容居中，比普通按钮宽、高；
 * 悬停时底色变深。图标宜用白色图标
 */
public class BigButton extends ImageButton {

	public BigButton(Composite parent, int style) {
		// SWT.CENTER is always added to the caller's style.
		super(parent, style | SWT.CENTER);
		setMargins(30, 8, 30, 8);
		setGAP(6);
		setArcWidth(6);
		setMinWidth(120);
		setBackground(SWTResourceManager.getColor(60, 138, 226));
		setForeground(SWTResourceManager.getColor(255, 255, 255));
		setActiveBgColor(SWTResourceManager.getColor(40, 112, 196));
		setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}
}
