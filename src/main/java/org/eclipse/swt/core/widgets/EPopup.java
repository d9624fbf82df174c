/*
 * Shared base for popup windows: a subclass creates the shell and passes it in, addItem builds
 * ImageButton rows and records them in items, and openAt packs the shell, fits it on screen with
 * SwtUtils.getFittingPoint and opens it. Deactivation or an item click goes through close, which
 * disposes the shell, so a popup can be shown only once and most methods check isDisposed first.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 弹出的无边框小窗口（弹出菜单 EMenu、操作面板 EOp 共用）：逐项显示图标和文字，点一项即关闭窗口并执行该项；
 * 窗口失去焦点时关闭。open 不阻塞
 */
abstract class EPopup {

	protected final Shell shell;
	/**
	 * Items in the order they were added; EMenu indexes this list in parallel with its actions.
	 */
	protected final List<ImageButton> items = new ArrayList<ImageButton>();
	/** 各项的字体 */
	protected Font font = SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL);
	/** 之后所加各项的文字颜色 */
	protected Color foreground;

	EPopup(Shell shell, Color foreground) {
		this.shell = shell;
		this.foreground = foreground;
		// Losing activation, such as a click outside the popup, disposes it.
		shell.addListener(SWT.Deactivate, e -> close());
	}

	/**
	 * 在 parent 中加一项：鼠标移上时底色为 activeBgColor、文字白色，点击时关闭窗口再执行 action
	 * @param image 图标，可为 null
	 */
	protected ImageButton addItem(Composite parent, String text, Image image, boolean enabled, Color activeBgColor,
			final Runnable action) {
		ImageButton item = new ImageButton(parent, SWT.LEFT);
		item.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		item.setText(text == null ? "" : text);
		item.setImage(image);
		item.setMargins(12, 6, 24, 6);
		item.setGAP(8);
		item.setMinWidth(120);
		item.setFont(font);
		item.setForeground(foreground);
		item.setActiveBgColor(activeBgColor);
		item.setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
		item.setEnabled(enabled);
		// Any MouseUp on the item triggers it, including one sent with notifyListeners.
		item.addListener(SWT.MouseUp, e -> click(action));
		items.add(item);
		return item;
	}

	/** 关闭窗口后再执行该项 */
	protected void click(Runnable action) {
		// The popup is disposed before the action runs, so the action sees it already closed.
		close();
		action.run();
	}

	/**
	 * 在 at 处（完整显示在屏幕内）打开；没有项时关闭
	 * @return 打开的位置，没有打开时为 null
	 */
	protected Point openAt(Point at) {
		if (shell.isDisposed()) {
			return null;
		}
		// An empty popup is disposed instead of being shown as an empty box.
		if (items.isEmpty()) {
			close();
			return null;
		}
		// pack comes first so getSize covers the items before the position is fitted to the
		// screen.
		shell.pack();
		Point location = SwtUtils.getFittingPoint(at, shell.getSize());
		shell.setLocation(location);
		shell.open();
		return location;
	}

	protected void close() {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}

	/** 窗口透明度（0-255） */
	public void setAlpha(int alpha) {
		if (!shell.isDisposed()) {
			shell.setAlpha(alpha);
		}
	}
}
