/*
 * Walks a composite's controls depth-first in child order and runs every AbstractVerifyListener
 * registered for SWT.Verify on Text and Combo contents; the first failing one shows its message,
 * takes focus and stops the walk.
 */
package org.eclipse.swt.core.utils;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.AbstractVerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 表单校验：按输入框上加的校验监听（VerifyRequiredListener、VerifyNumberListener 等）检查表单
 */
public class ValidateUtils {

	/**
	 * 按界面上的先后检查容器（含各级子容器）中的输入框和下拉框：
	 * 遇到第一个不通过的校验时，提示它的消息（短消息），把焦点放到该输入框，返回 false；都通过时返回 true
	 */
	public static boolean checkInput(Composite composite) {
		// A null or disposed container counts as valid.
		if (composite == null || composite.isDisposed()) {
			return true;
		}
		for (Control control : composite.getChildren()) {
			if (!checkControl(control)) {
				return false;
			}
			// A control is checked before its children, and the first failure anywhere ends the
			// whole walk.
			if (control instanceof Composite && !checkInput((Composite) control)) {
				return false;
			}
		}
		return true;
	}

	private static boolean checkControl(Control control) {
		String text;
		if (control instanceof Text) {
			text = ((Text) control).getText();
		} else if (control instanceof Combo) {
			text = ((Combo) control).getText();
		} else {
			// Controls other than Text and Combo always pass.
			return true;
		}
		Iterator<AbstractVerifyListener> listeners = control.getTypedListeners(SWT.Verify, AbstractVerifyListener.class)
				.iterator();
		while (listeners.hasNext()) {
			AbstractVerifyListener listener = listeners.next();
			if (!listener.validate(text)) {
				MessageDialog.openShortMessage(listener.getMessage());
				control.setFocus();
				// The rejected text is selected so typing replaces it.
				if (control instanceof Text) {
					((Text) control).selectAll();
				}
				return false;
			}
		}
		return true;
	}
}
