/*
 * Sets up an ImageButton as a tab-style radio button with SWT.CENTER, fixed margins, a minimum
 * width of 100 and normal, hover-text and selected colors. Keeping only one button selected in a
 * group is the caller's job.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 方形的单选按钮（页签式）：一组中由调用方保证只有一个 setSelection(true)。
 * 未选中时浅灰底深色字，悬停时文字变蓝；选中时皮肤蓝底白字
 */
public class RectangleRadioButton extends ImageButton {

	public RectangleRadioButton(Composite parent, int style) {
		super(parent, style | SWT.CENTER);
		setMargins(20, 8, 20, 8);
		setMinWidth(100);
		setBackground(SWTResourceManager.getColor(242, 244, 247));
		setForeground(SWTResourceManager.getColor(51, 51, 51));
		setActiveForeground(SWTResourceManager.getColor(60, 138, 226));
		setSelectionBgColor(SWTResourceManager.getColor(60, 138, 226));
		setSelectionForeground(SWTResourceManager.getColor(255, 255, 255));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}
}
