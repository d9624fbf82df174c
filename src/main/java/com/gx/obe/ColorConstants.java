/*
 * Holds the skin's shared colors as static Color constants, fetched through SWTResourceManager
 * when the class loads, and applies the button scheme in setSkinColors. Dialogs in this package
 * use the constants directly for headings, tips and error text. Each dialog passes its main action
 * button to setSkinColors so all of them share the same look.
 */
package com.gx.obe;

import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.graphics.Color;

import com.swtdesigner.SWTResourceManager;

/**
 * 界面皮肤颜色（蓝白色管理界面）
 */
public class ColorConstants {

	/** 皮肤主色：按钮、标题栏背景 */
	public static final Color SKIN_BG = SWTResourceManager.getColor(60, 138, 226);
	/** 皮肤主色上的文字 */
	public static final Color SKIN_FOREGROUND = SWTResourceManager.getColor(255, 255, 255);
	/** 鼠标悬停时的背景 */
	public static final Color SKIN_ACTIVE_BG = SWTResourceManager.getColor(255, 153, 0);
	/** 鼠标悬停时的文字 */
	public static final Color SKIN_ACTIVE_FOREGROUND = SWTResourceManager.getColor(255, 255, 255);
	/** 选中时的背景（深蓝） */
	public static final Color SKIN_SELECTION_BG = SWTResourceManager.getColor(30, 90, 160);
	/** 选中时的文字 */
	public static final Color SKIN_SELECTOIN_FOREGROUND = SWTResourceManager.getColor(255, 255, 255);
	/** 边框线 */
	public static final Color BORDER_LINE_COLOR = SWTResourceManager.getColor(210, 218, 228);
	/** 浅色分隔线 */
	public static final Color SEP_LIGHT_COLOR = SWTResourceManager.getColor(230, 234, 240);
	/** 浅色背景 */
	public static final Color LIGHT_BACKGROUND_COLOR = SWTResourceManager.getColor(245, 248, 252);
	/** 说明、标题文字 */
	public static final Color NOTE_TIPS_COLOR = SWTResourceManager.getColor(90, 100, 115);
	/** 正文黑色文字 */
	public static final Color FONT_BLACK_COLOR = SWTResourceManager.getColor(51, 51, 51);
	/** 红色提示文字 */
	public static final Color FONT_RED_COLOR = SWTResourceManager.getColor(230, 40, 40);

	/** 按钮用皮肤颜色：主色底、白字，悬停时换底色（边框同色）与文字颜色 */
	public static void setSkinColors(ImageButton button) {
		// The active background and active border both use SKIN_ACTIVE_BG, so on hover the border
		// blends into the fill. The normal state uses SKIN_BG with SKIN_FOREGROUND text, and
		// hovering switches to the active pair.
		button.setBackground(SKIN_BG);
		button.setForeground(SKIN_FOREGROUND);
		button.setActiveBgColor(SKIN_ACTIVE_BG);
		button.setActiveBorderColor(SKIN_ACTIVE_BG);
		button.setActiveForeground(SKIN_ACTIVE_FOREGROUND);
	}
}
