/*
 * Runs a callback when Enter is pressed inside a given control. The constructor adds a
 * display-wide KeyDown filter and removes it when the control is disposed. On each Enter,
 * handleEvent walks up from the widget that got the key, stopping at the first Shell, and calls
 * back only if it meets the control.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 回车监听：在指定控件（或其所在区域内的任何控件）上按回车时执行 callBack.callBack()。
 * 控件释放时自动注销。
 */
public class KeyEnterListener implements Listener {

	private final Control control;
	private final CallBack callBack;

	public KeyEnterListener(Control control, CallBack callBack) {
		this.control = control;
		this.callBack = callBack;
		final Display display = control.getDisplay();
		// A display filter sees keys before any widget does, in every shell of the display.
		display.addFilter(SWT.KeyDown, this);
		control.addListener(SWT.Dispose, e -> display.removeFilter(SWT.KeyDown, this));
	}

	@Override
	public void handleEvent(Event event) {
		if (event.keyCode != SWT.CR && event.keyCode != SWT.KEYPAD_CR) {
			return;
		}
		if (control.isDisposed() || !(event.widget instanceof Control)) {
			return;
		}
		// 从按键控件向上找，直到所在窗口为止
		Control c = (Control) event.widget;
		while (c != null) {
			if (c == control) {
				if (callBack != null) {
					callBack.callBack();
				}
				return;
			}
			// Stopping at the first Shell keeps Enter pressed in a dialog from reaching a control
			// in its parent window.
			if (c instanceof Shell) {
				return;
			}
			c = c.getParent();
		}
	}
}
