/*
 * Presets an ImageButton for ordinary actions: centered content, small margins, white background,
 * dark text and a light grey border, with border and text turning blue on hover, and a hand
 * cursor. The constructor sets it once, so ConfirmDialog and callers recolor instances through the
 * inherited setters.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 普通按钮：带边框的圆角图文按钮，内容居中。
 * 默认白底灰框深色字，悬停时边框和文字变为蓝色；颜色可用 ImageButton 的各个 set 方法改。
 */
public class EButton extends ImageButton {

	public EButton(Composite parent, int style) {
		// SWT.CENTER is always added to the caller's style.
		super(parent, style | SWT.CENTER);
		setMargins(12, 5, 12, 5);
		setGAP(4);
		setArcWidth(4);
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		setForeground(SWTResourceManager.getColor(51, 51, 51));
		setBorderColor(SWTResourceManager.getColor(210, 218, 228));
		setActiveBorderColor(SWTResourceManager.getColor(60, 138, 226));
		setActiveForeground(SWTResourceManager.getColor(60, 138, 226));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}
}
