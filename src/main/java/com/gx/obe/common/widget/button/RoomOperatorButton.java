/*
 * Sets up an ImageButton as a dark blue rounded button with white text and a hand cursor, which
 * switches to a brighter background when active.
 */
package com.gx.obe.common.widget.button;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;

/**
 * 会审室底部操作区的按钮：深蓝圆角底、白色图标和文字，悬停时变亮
 */
public class RoomOperatorButton extends ImageButton {

	public RoomOperatorButton(Composite parent, int style) {
		// SWT.CENTER is always added to whatever style the caller passes.
		super(parent, style | SWT.CENTER);
		setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		setForeground(SWTResourceManager.getColor(255, 255, 255));
		setBackgroundColor(SWTResourceManager.getColor(33, 82, 150));
		setBorderColor(SWTResourceManager.getColor(140, 185, 240));
		setActiveBgColor(SWTResourceManager.getColor(60, 138, 226));
		setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
		setArcWidth(8);
		setMinWidth(90);
		setMargins(10, 4, 10, 4);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	/**
	 * The empty override keeps SWT's subclass check from rejecting this subclass.
	 */
	@Override
	protected void checkSubclass() {
	}
}
