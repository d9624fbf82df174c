/*
 * Operations panel built on EPopup: items are added directly to the shell, which passes its
 * background to them through INHERIT_DEFAULT, and a hovered item shows a fixed active fill. There
 * are no separators, auto-click or remembered position, and it opens only below a given control.
 * setForeground affects only items added afterwards.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 操作面板（“更多操作”）：无边框的小窗口，逐项显示图标和文字，点一项即关闭面板并执行该项；
 * 点到面板外时关闭。底色、透明度可设；setForeground 设之后所加各项的文字颜色。open 不阻塞
 */
public class EOp extends EPopup {

	/** 操作项点击监听 */
	public interface ClickListener {
		void click();
	}

	/**
	 * @param parent 面板所属的窗口
	 */
	public EOp(Shell parent) {
		// Unlike EMenu the shell has no SWT.TOOL; item text defaults to white.
		super(new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP), SWTResourceManager.getColor(255, 255, 255));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 4;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);
		shell.setBackground(SWTResourceManager.getColor(60, 138, 226));
		// Items inherit the panel color, so setBackground recolors the space behind every item.
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	/**
	 * 加一项
	 * @param text 文字
	 * @param image 图标，可为 null
	 * @param enabled 是否可点
	 * @param listener 点击后执行
	 */
	public void addOpItem(String text, Image image, boolean enabled, final ClickListener listener) {
		addItem(shell, text, image, enabled, SWTResourceManager.getColor(255, 153, 0), () -> {
			if (listener != null) {
				listener.click();
			}
		});
	}

	/** 之后所加各项的文字颜色 */
	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	/** 面板底色 */
	public void setBackground(Color background) {
		if (!shell.isDisposed()) {
			shell.setBackground(background);
		}
	}

	/** 在控件下方打开 */
	public void open(Control control) {
		// Opens at the control's bottom-left corner in display coordinates; the returned position
		// is not kept.
		openAt(control.toDisplay(0, control.getSize().y));
	}
}
