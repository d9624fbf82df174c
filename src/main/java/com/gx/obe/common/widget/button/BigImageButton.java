/*
 * Large entry button that puts a big icon over bold 14-point text, with wide margins, rounded
 * corners and a 200-pixel minimum width. Its light blue background and blue text swap to blue and
 * white on hover.
 */
package com.gx.obe.common.widget.button;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;

/**
 * 大图标按钮（页面的入口，如“进入会审室”）：大图标在上、大字在下，浅色圆角底，悬停时底色变皮肤蓝、文字变白
 */
public class BigImageButton extends ImageButton {

	public BigImageButton(Composite parent, int style) {
		// SWT.BOTTOM and SWT.CENTER are always added to the caller's style bits.
		super(parent, style | SWT.BOTTOM | SWT.CENTER);
		setMargins(40, 20, 40, 20);
		setGAP(12);
		setArcWidth(12);
		setMinWidth(200);
		setFont(SWTResourceManager.getFont("微软雅黑", 14, SWT.BOLD));
		setBackground(SWTResourceManager.getColor(235, 243, 253));
		setForeground(SWTResourceManager.getColor(60, 138, 226));
		setActiveBgColor(SWTResourceManager.getColor(60, 138, 226));
		setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}
}
