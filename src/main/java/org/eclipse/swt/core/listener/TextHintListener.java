/*
 * Puts the hint into the Text's own message through setMessage during paint, so the widget draws
 * and hides it.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Text;

/**
 * 输入框的提示文字：加到 Text 的 PaintListener 中，输入框为空时在其中用灰色显示提示，输入内容后提示消失。
 * 提示由输入框自己画（Text.setMessage），自绘的文字在部分平台上会被输入框盖住
 */
public class TextHintListener implements PaintListener {

	private final String hint;

	/**
	 * @param hint 提示文字
	 */
	public TextHintListener(String hint) {
		// A null hint becomes "", so equals below never fails on null.
		this.hint = hint == null ? "" : hint;
	}

	@Override
	public void paintControl(PaintEvent e) {
		if (!(e.widget instanceof Text)) {
			return;
		}
		Text text = (Text) e.widget;
		// setMessage is called only when the message differs, not on every repaint.
		if (!hint.equals(text.getMessage())) {
			text.setMessage(hint);
		}
	}
}
