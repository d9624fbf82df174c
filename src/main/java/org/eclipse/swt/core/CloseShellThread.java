/*
 * Daemon thread that every 300 ms checks the cursor position on the UI thread. It closes the popup
 * once the cursor is neither over the shell, stretched upward by offset pixels, nor inside any
 * added screen rectangle. It ends when the shell is closed or disposed, the display is disposed,
 * or the thread is interrupted.
 */
package org.eclipse.swt.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 鼠标移开即关闭的弹出窗口：每隔一会儿看鼠标的位置，鼠标既不在窗口上（窗口向上延伸 offset 像素，
 * 盖住打开它的按钮与窗口之间的空隙），也不在加入的区域（如打开它的按钮，屏幕坐标）内时，关闭窗口。
 * 窗口关闭后线程结束
 */
public class CloseShellThread extends Thread {

	/** 检查间隔（毫秒） */
	private static final int INTERVAL = 300;

	private final Shell shell;
	private final int offset;
	private final Display display;
	private final List<Rectangle> rectangles = new ArrayList<Rectangle>();

	/**
	 * @param shell 弹出窗口
	 * @param offset 窗口上方也算在窗口内的高度（像素）
	 */
	public CloseShellThread(Shell shell, int offset) {
		super("CloseShellThread");
		setDaemon(true);
		this.shell = shell;
		this.offset = Math.max(0, offset);
		this.display = shell.getDisplay();
	}

	/** 鼠标在这个区域（屏幕坐标）内时也不关闭 */
	public void addContainsRectangle(Rectangle rectangle) {
		if (rectangle != null) {
			rectangles.add(rectangle);
		}
	}

	@Override
	public void run() {
		// A one-element array lets the syncExec lambda hand its result back.
		final boolean[] closed = new boolean[1];
		while (!closed[0]) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			if (display.isDisposed()) {
				return;
			}
			// SWT widgets may only be touched on the UI thread, so syncExec runs check there and
			// waits for it.
			display.syncExec(() -> closed[0] = check());
		}
	}

	/** 鼠标移开时关闭窗口；返回窗口是否已关闭 */
	private boolean check() {
		if (shell.isDisposed()) {
			return true;
		}
		// A hidden popup is kept and checked again instead of being closed.
		if (!shell.isVisible()) {
			return false;
		}
		Point cursor = display.getCursorLocation();
		Rectangle bounds = shell.getBounds();
		// Example: bounds (100, 200, 300, 150) with offset 20 are tested as (100, 180, 300, 170),
		// so a cursor at y = 190 keeps the popup open; a negative offset was clamped to 0.
		if (new Rectangle(bounds.x, bounds.y - offset, bounds.width, bounds.height + offset).contains(cursor)) {
			return false;
		}
		for (Rectangle rectangle : rectangles) {
			if (rectangle.contains(cursor)) {
				return false;
			}
		}
		shell.close();
		return true;
	}
}
