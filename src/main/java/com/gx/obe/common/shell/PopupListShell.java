/*
 * Base class for frameless popup lists that close as soon as they lose focus. The shell uses one
 * column with a 1-pixel margin. Once createTitleLabel sets the shell background, that margin shows
 * as a border. Subclasses build a title with createTitleLabel, then a content area with
 * createContent, and fill it with addItem items. addItem wraps createItem with a click that runs
 * the action and closes the popup. addEmptyLabel puts a placeholder directly on the shell.
 */
package com.gx.obe.common.shell;

import com.gx.obe.ColorConstants;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 弹出的选择列表：无边框，失去焦点即关闭；单列布局，四周留 1 像素（透出窗口背景色作边框）。
 * 子类用 addItem 加列表项，列表为空时用 addEmptyLabel 给出提示。
 */
public class PopupListShell extends Shell {

	public PopupListShell(Shell parent) {
		super(parent, SWT.NO_TRIM);
		// Clicking anywhere outside the popup deactivates it, which closes it.
		addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				close();
			}
		});
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
	}

	/**
	 * 带标题的弹出框的上部：窗口底色为边框色，顶部是皮肤色的粗体标题
	 * @return 标题，其下用 createContent 建放列表项的内容区
	 */
	protected CLabel createTitleLabel() {
		// The shell background is only visible in the 1-pixel margin, so it acts as the border
		// color.
		setBackground(ColorConstants.BORDER_LINE_COLOR);
		CLabel titleLabel = new CLabel(this, SWT.LEFT);
		titleLabel.setBackground(ColorConstants.SKIN_BG);
		titleLabel.setForeground(ColorConstants.SKIN_FOREGROUND);
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		titleLabel.setMargins(10, 6, 10, 6);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return titleLabel;
	}

	/** 标题下放列表项的内容区：浅色底，单列，无边距，占满其余部分 */
	protected Composite createContent() {
		Composite content = new Composite(this, SWT.NONE);
		content.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		// INHERIT_FORCE makes every item show the light background instead of its own.
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.marginWidth = 0;
		gl_content.marginHeight = 0;
		gl_content.verticalSpacing = 0;
		content.setLayout(gl_content);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		return content;
	}

	/**
	 * 列表项：字号 fontSize，悬停时为皮肤色；点击时执行 action，然后关闭弹出框
	 */
	protected ImageButton addItem(Composite parent, String text, int fontSize, Runnable action) {
		ImageButton itemLabel = createItem(parent, text, fontSize);
		itemLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The action runs while the popup still exists; close follows, so a subclass
				// action that reopens or changes the popup is undone by the close.
				action.run();
				close();
			}
		});
		return itemLabel;
	}

	/**
	 * 列表项的样子：字号 fontSize，悬停时为皮肤色，手形光标；点击做什么由调用方加
	 */
	protected ImageButton createItem(Composite parent, String text, int fontSize) {
		// Gives the look and hover colors only; no mouse listener is attached here.
		ImageButton itemLabel = new ImageButton(parent, SWT.LEFT);
		itemLabel.setText(text);
		itemLabel.setLeftMargin(10);
		itemLabel.setTopMargin(6);
		itemLabel.setBottomMargin(6);
		itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", fontSize, SWT.NORMAL));
		itemLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		itemLabel.setActiveBgColor(ColorConstants.SKIN_BG);
		itemLabel.setActiveForeground(ColorConstants.SKIN_FOREGROUND);
		itemLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return itemLabel;
	}

	/** 列表为空时的提示（居中，文字颜色 color） */
	protected CLabel addEmptyLabel(String text, Color color) {
		// Parented to the shell itself, not to a content area, so it takes its own row in the
		// shell's grid; heightHint keeps it 48 pixels tall.
		CLabel emptyLabel = new CLabel(this, SWT.CENTER);
		emptyLabel.setText(text);
		emptyLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		emptyLabel.setForeground(color);
		GridData gd_emptyLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_emptyLabel.heightHint = 48;
		emptyLabel.setLayoutData(gd_emptyLabel);
		return emptyLabel;
	}

	/**
	 * Left empty so SWT allows Shell to be subclassed.
	 */
	@Override
	protected void checkSubclass() {
	}
}
