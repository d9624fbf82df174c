/*
 * Reads the sizes of the primary monitor, which is looked up once through SWT's default display
 * when the object is created.
 */
package com.gx.obe.util.utils;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

/**
 * 主显示器的尺寸
 */
public class ScreenUtils {

	private final Monitor monitor = Display.getDefault().getPrimaryMonitor();

	public int getScreenWight() {
		return monitor.getBounds().width;
	}

	public int getScreenHight() {
		return monitor.getBounds().height;
	}

	/** 任务栏的高度：显示器高度与可用区域高度之差 */
	public int getTaskBarHight() {
		Rectangle bounds = monitor.getBounds();
		Rectangle clientArea = monitor.getClientArea();
		// For example, a 1080-pixel-high monitor with a 1040-pixel-high client area gives 40.
		return bounds.height - clientArea.height;
	}
}
