/*
 * Caches SWT colours, fonts and cursors in static maps keyed by their parameters, so each distinct
 * resource is created once and shared. Every map access happens under the class lock. System
 * colours come from the Display on the UI thread. dispose() releases the resources created here
 * but only forgets the system colours.
 */
package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * SWT 资源缓存（颜色、字体、光标），同一资源只创建一次，退出时由 dispose() 统一释放。
 */
public class SWTResourceManager {

	private static final Map<Integer, Color> SYSTEM_COLORS = new HashMap<Integer, Color>();
	private static final Map<String, Color> COLORS = new HashMap<String, Color>();
	private static final Map<String, Font> FONTS = new HashMap<String, Font>();
	private static final Map<Integer, Cursor> CURSORS = new HashMap<Integer, Cursor>();

	/** 当前线程的 Display，非 UI 线程时取默认 Display */
	protected static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/**
	 * 系统颜色，如 SWT.COLOR_WHITE
	 */
	public static Color getColor(final int systemColorID) {
		Color color;
		// The lock covers only the map read and write, not the syncExec call. Two threads may both
		// fetch the same system colour, and both get the same Display-owned object.
		synchronized (SWTResourceManager.class) {
			color = SYSTEM_COLORS.get(systemColorID);
		}
		if (color == null) {
			Display display = Display.getCurrent();
			if (display != null) {
				color = display.getSystemColor(systemColorID);
			} else {
				// 非 UI 线程：到 UI 线程取
				final Color[] holder = new Color[1];
				// syncExec blocks until the UI thread has run the lambda; the one-element array
				// carries the result out.
				Display.getDefault().syncExec(() -> holder[0] = Display.getDefault().getSystemColor(systemColorID));
				color = holder[0];
			}
			synchronized (SWTResourceManager.class) {
				SYSTEM_COLORS.put(systemColorID, color);
			}
		}
		return color;
	}

	/**
	 * RGB 颜色
	 */
	public static synchronized Color getColor(int r, int g, int b) {
		// The separators keep keys distinct: 1,23,4 and 12,3,4 would collide without them.
		String key = r + "," + g + "," + b;
		Color color = COLORS.get(key);
		if (color == null) {
			color = new Color(r, g, b);
			COLORS.put(key, color);
		}
		return color;
	}

	/**
	 * 字体
	 */
	public static synchronized Font getFont(String name, int size, int style) {
		String key = name + "|" + size + "|" + style;
		Font font = FONTS.get(key);
		// A cached font that was disposed elsewhere is replaced instead of being returned.
		if (font == null || font.isDisposed()) {
			font = new Font(getDisplay(), name, size, style);
			FONTS.put(key, font);
		}
		return font;
	}

	/**
	 * 光标，如 SWT.CURSOR_HAND
	 */
	public static synchronized Cursor getCursor(int id) {
		Cursor cursor = CURSORS.get(id);
		if (cursor == null || cursor.isDisposed()) {
			cursor = new Cursor(getDisplay(), id);
			CURSORS.put(id, cursor);
		}
		return cursor;
	}

	/**
	 * 释放全部缓存的资源
	 */
	public static synchronized void dispose() {
		for (Font font : FONTS.values()) {
			font.dispose();
		}
		FONTS.clear();
		for (Cursor cursor : CURSORS.values()) {
			cursor.dispose();
		}
		CURSORS.clear();
		for (Color color : COLORS.values()) {
			color.dispose();
		}
		COLORS.clear();
		// 系统颜色归 Display 所有，不释放
		SYSTEM_COLORS.clear();
	}
}
