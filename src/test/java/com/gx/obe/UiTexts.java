/*
 * Collects visible text from an SWT control tree for assertions, walking it depth-first so a
 * parent comes before its children and siblings keep their order. labels keeps only Label text,
 * labelsAndTexts also takes Text contents, and every entry is followed by a newline.
 */
package com.gx.obe;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 测试中读出界面上的文字
 */
public class UiTexts {

	/** 控件及其所有子控件中 Label 的文字，按界面上的先后，每个后面一个换行 */
	public static String labels(Control control) {
		return texts(control, false);
	}

	/** 同 labels，另含 Text（如只读文本框）的文字 */
	public static String labelsAndTexts(Control control) {
		return texts(control, true);
	}

	private static String texts(Control control, boolean withText) {
		StringBuilder all = new StringBuilder();
		if (control instanceof Label) {
			all.append(((Label) control).getText()).append('\n');
		}
		if (withText && control instanceof Text) {
			all.append(((Text) control).getText()).append('\n');
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				all.append(texts(child, withText));
			}
		}
		return all.toString();
	}
}
