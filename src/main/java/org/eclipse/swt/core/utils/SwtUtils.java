/*
 * Positions and shapes SWT shells and controls. setCenter and getFittingPoint compute a location
 * from a parent or monitor area. setMouseDragListener and setCircleRegion attach one listener to
 * several event types and keep their state in a small array captured by the lambda, so every call
 * has its own state. setCircleRegion builds its outline from roundRectangle.
 */
package org.eclipse.swt.core.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * 窗口与控件的常用操作
 */
public class SwtUtils {

	/**
	 * 窗口居中：有可见的父窗口时在父窗口中居中，否则在主显示器居中
	 */
	public static void setCenter(Shell shell) {
		Rectangle area;
		// A hidden parent falls back to the primary monitor's client area.
		if (shell.getParent() != null && shell.getParent().isVisible()) {
			area = shell.getParent().getBounds();
		} else {
			area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		}
		Point size = shell.getSize();
		// Example: area 0,0 1920x1040 and size 400x300 give (760, 370); a shell larger than the
		// area gets a negative offset.
		shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
	}

	/**
	 * 按住鼠标左键拖动该控件时，移动它所在的窗口（窗口最大化时不动）
	 */
	public static void setMouseDragListener(final Control control) {
		// An array is used because the lambda can only capture effectively final locals but must
		// update these points between events.
		final Point[] start = new Point[2];// [0] 按下时的鼠标位置，[1] 按下时的窗口位置
		Listener listener = e -> {
			Shell shell = control.getShell();
			Display display = control.getDisplay();
			switch (e.type) {
			case SWT.MouseDown:
				// Only button 1 on a non-maximized shell arms the drag; otherwise start[0] stays
				// null and moves are ignored.
				if (e.button == 1 && !shell.getMaximized()) {
					start[0] = display.getCursorLocation();
					start[1] = shell.getLocation();
				}
				break;
			case SWT.MouseMove:
				if (start[0] != null) {
					Point p = display.getCursorLocation();
					// Display cursor positions are used because e.x and e.y are relative to the
					// control that is itself moving. Example: cursor (100,100) at press, shell
					// (50,40), cursor now (130,90) moves the shell to (80,30).
					shell.setLocation(start[1].x + p.x - start[0].x, start[1].y + p.y - start[0].y);
				}
				break;
			case SWT.MouseUp:
				start[0] = null;
				break;
			default:
				break;
			}
		};
		control.addListener(SWT.MouseDown, listener);
		control.addListener(SWT.MouseMove, listener);
		control.addListener(SWT.MouseUp, listener);
	}

	/**
	 * 给控件（窗口）设置圆角外形，radius 为圆角半径，大小改变时自动更新
	 */
	public static void setCircleRegion(final Control control, final int radius) {
		final Region[] current = new Region[1];
		Listener listener = e -> {
			// On dispose the last region is released and no new one is built.
			if (e.type == SWT.Dispose) {
				if (current[0] != null) {
					current[0].dispose();
				}
				return;
			}
			Point size = control.getSize();
			// A control with no width or height yet gets no region; the next Resize builds it.
			if (size.x <= 0 || size.y <= 0) {
				return;
			}
			Region region = new Region();
			region.add(roundRectangle(size.x, size.y, radius));
			control.setRegion(region);
			// The old region is disposed only after the new one is set, so the control never holds
			// a disposed region.
			if (current[0] != null) {
				current[0].dispose();
			}
			current[0] = region;
		};
		control.addListener(SWT.Resize, listener);
		control.addListener(SWT.Dispose, listener);
		// An empty event (type 0) runs the resize path once, so the outline applies at the current
		// size immediately.
		listener.handleEvent(new org.eclipse.swt.widgets.Event());
	}

	/**
	 * 计算弹出窗口的位置，使其完整显示在屏幕内
	 * @param location 希望的位置（屏幕坐标）
	 * @param size 弹出窗口大小
	 */
	public static Point getFittingPoint(Point location, Point size) {
		Display display = Display.getDefault();
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		for (Monitor monitor : display.getMonitors()) {
			// The monitor containing the desired point is used; a point on no monitor keeps the
			// primary monitor's area.
			if (monitor.getBounds().contains(location)) {
				area = monitor.getClientArea();
				break;
			}
		}
		// Example: x 1800, width 300, area 0 to 1920 gives min(1800, 1620) = 1620, then max with 0
		// keeps 1620.
		int x = Math.max(area.x, Math.min(location.x, area.x + area.width - size.x));
		int y = location.y;
		if (y + size.y > area.y + area.height) {
			y = area.y + area.height - size.y;
		}
		// Applied last, so a popup taller than the area is pinned to the top edge rather than the
		// bottom.
		y = Math.max(area.y, y);
		return new Point(x, y);
	}

	/** 圆角矩形的多边形顶点 */
	private static int[] roundRectangle(int width, int height, int radius) {
		// The radius is clamped to half the shorter side, e.g. 100x40 with radius 30 gives r = 20.
		int r = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
		int steps = 8;
		// 9 points per corner, 4 corners, 2 ints per point: 72 ints.
		int[] points = new int[(steps + 1) * 4 * 2];
		// 四个角的圆心：右上、右下、左下、左上
		int[][] centers = { { width - r, r }, { width - r, height - r }, { r, height - r }, { r, r } };
		int i = 0;
		for (int corner = 0; corner < 4; corner++) {
			// Corner 0 starts at -90 degrees, the top of the top-right arc; each corner sweeps 90
			// degrees clockwise on screen because y grows downward.
			double startAngle = -Math.PI / 2 + corner * Math.PI / 2;
			for (int s = 0; s <= steps; s++) {
				double a = startAngle + (Math.PI / 2) * s / steps;
				points[i++] = (int) Math.round(centers[corner][0] + r * Math.cos(a));
				points[i++] = (int) Math.round(centers[corner][1] + r * Math.sin(a));
			}
		}
		return points;
	}
}
