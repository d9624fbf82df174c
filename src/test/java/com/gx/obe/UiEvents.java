package com.gx.obe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 测试中在界面线程里处理界面事件（等后台线程的结果显示出来），按类型找控件，点击图文按钮，读出短消息
 */
public class UiEvents {

	/** 处理界面事件，直到 done 成立或过了 millis 毫秒 */
	public static void pumpUntil(BooleanSupplier done, long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		// done is checked before every round. With millis=2000 the loop gives up two seconds after
		// the start.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// This must run on the UI thread. false means no pending event, so a 10 ms sleep
			// avoids a busy loop.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// The interrupt flag is restored, and the loop keeps going until done or the
					// deadline.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** 处理界面事件 millis 毫秒 */
	public static void pump(long millis) {
		pumpUntil(() -> false, millis);
	}

	/** 容器中某类型的控件（按界面上的先后） */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				list.add(type.cast(control));
			}
			// Recursion lists nested controls depth-first, in the order the children appear.
			if (control instanceof Composite composite) {
				list.addAll(find(composite, type));
			}
		}
		return list;
	}

	/** 点击文字为 text 的图文按钮或链接（ImageButton、EButton、ELink 都是 CLabel）；同用户的点击，未启用的控件收不到 */
	public static void click(Composite parent, String text) {
		for (CLabel label : find(parent, CLabel.class)) {
			if (text.equals(label.getText())) {
				Event event = new Event();
				event.button = 1;
				// A disabled button gets no event, yet the call returns normally. Only the first
				// match is used.
				if (label.isEnabled()) {
					label.notifyListeners(SWT.MouseUp, event);
				}
				return;
			}
		}
		throw new AssertionError("没有按钮：" + text);
	}

	/** 当前显示的所有短消息（MessageDialog.openShortMessage 的提示框），读出后关闭它们 */
	public static List<String> takeShortMessages() {
		List<String> messages = new ArrayList<String>();
		for (Shell shell : Display.getDefault().getShells()) {
			// TOOL style marks the short-message shells. Disposing them keeps the next call from
			// reading them again.
			if (!shell.isDisposed() && (shell.getStyle() & SWT.TOOL) != 0) {
				for (Label label : find(shell, Label.class)) {
					messages.add(label.getText());
				}
				shell.dispose();
			}
		}
		return messages;
	}
}
