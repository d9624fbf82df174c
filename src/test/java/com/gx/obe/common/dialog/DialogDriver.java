/*
 * Helpers for driving dialogs in tests without blocking. Controls are found by type in on-screen
 * order. Image buttons are pressed by sending a mouse-up to the CLabel with the given text. Short
 * messages are read from tool-style shells, which are then disposed.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.UiEvents;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 在测试中不阻塞地操作对话框：按类型找控件、点击图文按钮、读出短消息
 */
class DialogDriver {

	/** 容器中某类型的控件（按界面上的先后） */
	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		return UiEvents.find(parent, type);
	}

	/** 点击文字为 text 的图文按钮（ImageButton、EButton 都是 CLabel） */
	static void click(Shell shell, String text) {
		for (CLabel label : find(shell, CLabel.class)) {
			if (text.equals(label.getText())) {
				// Only the first match is pressed; a mouse-up event serves as the click.
				label.notifyListeners(SWT.MouseUp, new Event());
				return;
			}
		}
		throw new AssertionError("没有按钮：" + text);
	}

	/** 当前显示的所有短消息（MessageDialog.openShortMessage 的提示框），读出后关闭它们 */
	static List<String> takeShortMessages() {
		List<String> messages = new ArrayList<String>();
		for (Shell shell : allShells(Display.getDefault().getShells())) {
			// Short messages are told apart by the SWT.TOOL style, and shells already disposed are
			// skipped.
			if (!shell.isDisposed() && (shell.getStyle() & SWT.TOOL) != 0) {
				for (Label label : find(shell, Label.class)) {
					messages.add(label.getText());
				}
				shell.dispose();
			}
		}
		return messages;
	}

	/**
	 * Flattens the shell tree depth-first, listing each shell before its children.
	 */
	private static List<Shell> allShells(Shell[] shells) {
		List<Shell> list = new ArrayList<Shell>();
		for (Shell shell : shells) {
			list.add(shell);
			list.addAll(allShells(shell.getShells()));
		}
		return list;
	}
}
