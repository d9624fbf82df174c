/*
 * Checks numeric input in a Text one key at a time. keyPressed saves the text before the key acts,
 * and keyReleased checks the result. If the text breaks the typing pattern, or a range check
 * fails, the saved text is put back and any message is shown. Checks are kept in the order they
 * were added, with at most one per type; the first failure wins, and limits that come from another
 * Text are read fresh on each key.
 */
package org.eclipse.swt.core.listener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Text;

/**
 * 数值输入：加到 Text 的 KeyListener 中。每输入一个键后检查输入框的文字，
 * 不是数值（可带负号和小数点）或超出设定的范围时，提示（设了提示时）并恢复为这次输入前的文字。
 * <p>
 * 范围：addMinCheck / addMaxCheck 为不小于 / 不大于（可以相等）；addMinEqCheck / addMaxEqCheck 为须大于 / 须小于（相等也不行）。
 * 界限可以是数值，也可以是另一个输入框（取它当时的数值，它为空或不是数值时不比较）。
 * 同一种界限再设一次时替换原来的。
 * 非负数低于最小值时不算错，因为接着输入数字还可以变大（到保存时再由调用方判断）；超过最大值、负数低于最小值时马上提示。
 * </p>
 */
public class FloatInputListener extends KeyAdapter {

	/**
	 * These type codes are the keys that setCheck uses to replace a check of the same type.
	 */
	private static final int MIN = 0;
	private static final int MAX = 1;
	private static final int MIN_EQ = 2;
	private static final int MAX_EQ = 3;

	/** 一项范围检查 */
	private static class Check {
		final int type;
		/**
		 * Exactly one of value and text is set: value for a fixed limit, text for a limit read
		 * from another field.
		 */
		final Double value;
		final Text text;
		final String message;

		Check(int type, Double value, Text text, String message) {
			this.type = type;
			this.value = value;
			this.text = text;
			this.message = message;
		}
	}

	private final List<Check> checks = new ArrayList<Check>();
	/** 这次按键前输入框的文字 */
	private String lastText;

	/** 不小于 min */
	public void addMinCheck(double min, String message) {
		setCheck(new Check(MIN, min, null, message));
	}

	/** 不小于输入框 minText 的数值 */
	public void addMinCheck(Text minText, String message) {
		setCheck(new Check(MIN, null, minText, message));
	}

	/** 不大于 max */
	public void addMaxCheck(double max, String message) {
		setCheck(new Check(MAX, max, null, message));
	}

	/** 不大于输入框 maxText 的数值 */
	public void addMaxCheck(Text maxText, String message) {
		setCheck(new Check(MAX, null, maxText, message));
	}

	/** 须大于 min */
	public void addMinEqCheck(double min, String message) {
		setCheck(new Check(MIN_EQ, min, null, message));
	}

	/** 须小于 max */
	public void addMaxEqCheck(double max, String message) {
		setCheck(new Check(MAX_EQ, max, null, message));
	}

	private void setCheck(Check check) {
		for (int i = 0; i < checks.size(); i++) {
			// An existing check of the same type is replaced in place, so its position in the
			// order is kept.
			if (checks.get(i).type == check.type) {
				checks.set(i, check);
				return;
			}
		}
		checks.add(check);
	}

	/** 输入过程中允许的文字（可以只输了负号或小数点） */
	protected String getInputPattern() {
		return "-?\\d*\\.?\\d*";
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.widget instanceof Text) {
			// The text is saved before the key changes it, and restore uses it.
			lastText = ((Text) e.widget).getText();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (!(e.widget instanceof Text)) {
			return;
		}
		Text text = (Text) e.widget;
		String value = text.getText().trim();
		// No saved press, or unchanged text (for example after arrow keys), means there is nothing
		// to check.
		if (lastText == null || value.equals(lastText.trim())) {
			return;
		}
		if (!value.matches(getInputPattern())) {
			// A pattern failure restores with no message.
			restore(text, null);
			return;
		}
		Double number = AbstractVerifyListener.toNumber(value);
		// Partial input such as "-", "." or "1." is not yet a number, so range checks wait for
		// more typing.
		if (number == null) {
			return;
		}
		for (Check check : checks) {
			Double limit = check.value;
			if (check.text != null) {
				// A disposed or non-numeric limit field gives null, and that check is skipped.
				limit = check.text.isDisposed() ? null : AbstractVerifyListener.toNumber(check.text.getText());
			}
			if (limit != null && !inRange(check.type, number, limit)) {
				restore(text, check.message);
				return;
			}
		}
	}

	private static boolean inRange(int type, double number, double limit) {
		switch (type) {
		case MIN:
			// Non-negative numbers always pass the minimum checks. With limit 10, "5" passes
			// because more digits can make it larger, while "-5" fails. With limit -5, "-8" fails.
			return number >= limit || number >= 0;
		case MIN_EQ:
			return number > limit || number >= 0;
		case MAX:
			return number <= limit;
		default:
			// The default branch handles MAX_EQ.
			return number < limit;
		}
	}

	/** 提示并恢复为这次输入前的文字 */
	private void restore(Text text, String message) {
		if (message != null) {
			MessageDialog.openShortMessage(message);
		}
		String old = lastText;
		text.setText(old);
		// The caret is put at the end of the restored text.
		text.setSelection(old.length());
	}
}
