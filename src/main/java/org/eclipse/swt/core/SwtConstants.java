package org.eclipse.swt.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

/**
 * 常用的系统光标（系统光标不能释放）
 */
public class SwtConstants {

	/** 手形光标（可点击） */
	public static final Cursor CURSOR_HAND = Display.getDefault().getSystemCursor(SWT.CURSOR_HAND);

	/** 普通箭头光标（没有特别的光标） */
	public static final Cursor CURSOR_NO = Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW);
}
