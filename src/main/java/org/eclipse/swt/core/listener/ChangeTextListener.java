/*
 * Lets the user copy a label's text on double-click. A borderless, always-on-top child shell
 * holding a read-only Text is laid exactly over the Label or CLabel, with the label's font and
 * colour and all text selected. One shared listener closes that shell on Enter, Esc, focus loss or
 * deactivation. Empty labels and other controls are ignored.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 标签文字可复制：加到 Label/CLabel 的 MouseListener 中，双击标签时在原处换成一个只读输入框，
 * 文字全选，可用 Ctrl+C 复制；按回车、Esc 或点到别处时恢复为标签
 */
public class ChangeTextListener extends MouseAdapter {

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (!(e.widget instanceof Control)) {
			return;
		}
		Control label = (Control) e.widget;
		String value = getText(label);
		// getText returns null for anything other than Label and CLabel, so such controls are
		// skipped here along with empty labels.
		if (value == null || value.length() == 0) {
			return;
		}
		final Shell shell = new Shell(label.getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		shell.setLayout(new FillLayout());
		final Text text = new Text(shell, SWT.READ_ONLY | SWT.SINGLE);
		text.setFont(label.getFont());
		text.setForeground(label.getForeground());
		text.setText(value);
		Point location = label.toDisplay(0, 0);
		Point size = label.getSize();
		// The popup is at least as large as both the label and the text's preferred size, and it
		// is centred vertically on the label. For a 20-pixel label and a 24-pixel text, y moves up
		// by (20 - 24) / 2 = -2.
		int height = Math.max(size.y, text.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		int width = Math.max(size.x, text.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		shell.setBounds(location.x, location.y + (size.y - height) / 2, width, height);
		Listener close = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Other keys are let through so that Ctrl+C and the arrow keys work. FocusOut and
				// Deactivate fall through and always close.
				if (event.type == SWT.KeyDown && event.keyCode != SWT.CR && event.keyCode != SWT.KEYPAD_CR
						&& event.keyCode != SWT.ESC) {
					return;
				}
				// One close can fire more than one of the three registered events, so disposal is
				// guarded.
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}
		};
		text.addListener(SWT.KeyDown, close);
		text.addListener(SWT.FocusOut, close);
		shell.addListener(SWT.Deactivate, close);
		shell.open();
		// Focus is set after open, and then the text is selected, so Ctrl+C copies it at once.
		text.setFocus();
		text.selectAll();
	}

	private static String getText(Control control) {
		if (control instanceof Label) {
			return ((Label) control).getText();
		}
		if (control instanceof CLabel) {
			return ((CLabel) control).getText();
		}
		return null;
	}
}
