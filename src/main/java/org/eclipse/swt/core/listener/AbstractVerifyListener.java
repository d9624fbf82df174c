/*
 * Base class for input checks attached as VerifyListeners. verifyText rebuilds the text as it
 * would be after each edit and vetoes the edit when allowInput rejects it. validate and getMessage
 * serve the later check before saving. The static helpers for text, blankness and number parsing
 * are shared by subclasses and by FloatInputListener.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * 输入校验监听的基类：加到 Text（或 Combo）的 VerifyListener 中。
 * <p>
 * 输入时：allowInput 不接受输入后的文字时，这次输入（键入、粘贴、setText）不生效。
 * 保存前：ValidateUtils.checkInput 逐个取出输入框上的这类监听，用 validate 校验输入框的文字，
 * 不通过时提示 getMessage()。除“必填”外，各校验对空文字都算通过。
 * </p>
 */
public abstract class AbstractVerifyListener implements VerifyListener {

	private final String[] messages;

	/**
	 * @param messages 校验不通过时的提示，取第一条；不给时用默认提示
	 */
	protected AbstractVerifyListener(String... messages) {
		this.messages = messages;
	}

	@Override
	public void verifyText(VerifyEvent e) {
		String text = getText(e.widget);
		if (text == null) {
			return;
		}
		// The range start to end is replaced by e.text. For example, text "12" with start 1, end 1
		// and e.text "3" gives "132".
		String newText = text.substring(0, e.start) + e.text + text.substring(e.end);
		if (!allowInput(newText)) {
			e.doit = false;
		}
	}

	/**
	 * 输入后的文字可否留下（默认都可以）
	 */
	protected boolean allowInput(String newText) {
		return true;
	}

	/**
	 * 校验输入框当前的文字
	 */
	public abstract boolean validate(String text);

	/**
	 * 校验不通过时的提示
	 */
	public String getMessage() {
		// A missing array, an empty array, or a null first entry all fall back to the subclass's
		// default message.
		if (messages != null && messages.length > 0 && messages[0] != null) {
			return messages[0];
		}
		return getDefaultMessage();
	}

	/** 没有给提示时用的提示 */
	protected String getDefaultMessage() {
		return "输入的内容不正确！";
	}

	/** 输入框的文字，不是输入框时为 null */
	static String getText(Object widget) {
		if (widget instanceof Text) {
			return ((Text) widget).getText();
		}
		if (widget instanceof Combo) {
			return ((Combo) widget).getText();
		}
		// Widgets other than Text and Combo give null, and verifyText then leaves the edit alone.
		return null;
	}

	/** 空文字（null 或只有空白）：除“必填”外，各校验对它都算通过 */
	static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** 文字是数值时返回它，否则为 null */
	static Double toNumber(String text) {
		// Only an optional minus, digits, and an optional fraction with digits are accepted.
		// "-3.5" gives -3.5, while "1.", ".5", "+1" and "-" give null.
		if (text == null || !text.trim().matches("-?\\d+(\\.\\d+)?")) {
			return null;
		}
		return Double.valueOf(text.trim());
	}
}
