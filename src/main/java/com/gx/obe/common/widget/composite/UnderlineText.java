/*
 * Provides a borderless single-line text box with a line painted under it, for filling a number
 * into a sentence. An optional regex, set by the setCheck methods, is applied in a verify listener
 * to the text as it would be after each edit, so only text that fits reaches the box. The getters
 * parse the trimmed text more strictly than the typing pattern and return null for partial input.
 * The check methods build on the getters and, when a value fails, warn the user and move focus
 * back into the box.
 */
package com.gx.obe.common.widget.composite;

import com.gx.obe.ColorConstants;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 下划线输入框：无边框的输入框，下面画一条线，嵌在一句话中填数（如“权重为 __ %”）。
 * <p>
 * setCheckIntValue / setCheckBigDecimal 设为整数或数值输入框后，只能输入数字（参数为 true 时可输入负号），
 * 用 getIntValue / getBigDecimalValue 取值（为空或不是数时为 null），
 * 保存前用 checkXxxIsNull、checkXxxIsInRange 校验，不通过时提示并回到输入框。
 * setDefaultBigDecimalIsZERO 给数值输入框一个默认值：输入框为空时显示并取这个值。
 * </p>
 */
public class UnderlineText extends Composite {

	/** 整数输入 */
	private static final String INT_PATTERN = "\\d*";
	/** 数值输入（可以只输了小数点） */
	private static final String DECIMAL_PATTERN = "\\d*\\.?\\d*";

	private final Text text;
	/** 输入过程中允许的文字，null 为不限 */
	private String inputPattern;
	/** 数值输入框为空时的值 */
	private BigDecimal defaultBigDecimal;

	public UnderlineText(Composite parent, int style) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		// The two-pixel bottom margin leaves room under the text for the line the paint listener
		// draws on the last pixel row.
		gridLayout.marginBottom = 2;
		setLayout(gridLayout);

		text = new Text(this, SWT.SINGLE | style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				if (inputPattern == null) {
					return;
				}
				String oldText = text.getText();
				// Builds the text as it would read after the edit by replacing the range
				// start..end with the typed or pasted text. For example, with old text "12", a "5"
				// typed at position 1 gives "152". The whole result is matched, so a "-?" prefix
				// only lets a minus sign stand at the front.
				String newText = oldText.substring(0, e.start) + e.text + oldText.substring(e.end);
				e.doit = newText.matches(inputPattern);
			}
		});

		// 下划线
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Point size = getSize();
				e.gc.setForeground(isEnabled() ? ColorConstants.FONT_BLACK_COLOR : ColorConstants.BORDER_LINE_COLOR);
				// The line spans the full width at the bottom row, and its color follows the
				// enabled state, which is why setEnabled forces a redraw.
				e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
			}
		});
	}

	/**
	 * 设为整数输入框
	 * @param negative 可否输入负数
	 */
	public void setCheckIntValue(boolean negative) {
		// With negative true the pattern becomes "-?\\d*", which also accepts a lone "-" or empty
		// text while typing; getIntValue treats both as null.
		inputPattern = (negative ? "-?" : "") + INT_PATTERN;
	}

	/**
	 * 设为数值输入框
	 * @param negative 可否输入负数
	 */
	public void setCheckBigDecimal(boolean negative) {
		inputPattern = (negative ? "-?" : "") + DECIMAL_PATTERN;
	}

	/**
	 * 设为数值输入框，为空时的值为 defaultValue（并显示出来）
	 * @param negative 可否输入负数
	 */
	public void setDefaultBigDecimalIsZERO(BigDecimal defaultValue, boolean negative) {
		setCheckBigDecimal(negative);
		defaultBigDecimal = defaultValue;
		if (text.getText().isEmpty()) {
			// Passing null makes setBigDecimalValue show the new default, so an empty box now
			// displays it; a box that already has text keeps that text.
			setBigDecimalValue(null);
		}
	}

	/** 整数值：为空或不是整数时为 null */
	public Integer getIntValue() {
		String value = text.getText().trim();
		// At least one digit is required, so "", "-" and similar partial input give null.
		if (!value.matches("-?\\d+")) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 显示整数值，null 时为空 */
	public void setIntValue(Integer value) {
		text.setText(value == null ? "" : String.valueOf(value));
	}

	/** 数值：为空时为默认值（没有默认值时为 null），不是数时为 null */
	public BigDecimal getBigDecimalValue() {
		String value = text.getText().trim();
		if (value.isEmpty()) {
			return defaultBigDecimal;
		}
		// A leading or trailing decimal point such as "5." or ".5", which the typing pattern
		// allows, fails this stricter form and gives null rather than a value.
		if (!value.matches("-?\\d+(\\.\\d+)?")) {
			return null;
		}
		return new BigDecimal(value);
	}

	/** 显示数值（去掉末尾的 0），null 时显示默认值（没有时为空） */
	public void setBigDecimalValue(BigDecimal value) {
		if (value == null) {
			value = defaultBigDecimal;
		}
		// stripTrailingZeros followed by toPlainString shows 12.500 as "12.5" and shows 100 as
		// "100" rather than in exponent form.
		text.setText(value == null ? "" : value.stripTrailingZeros().toPlainString());
	}

	/** 校验整数不为空，为空时提示 message */
	public boolean checkIntIsNull(String message) {
		return check(getIntValue() != null, message);
	}

	/** 校验整数在 min 到 max 之间（含两端），不在时提示 message */
	public boolean checkIntIsInRange(int min, int max, String message) {
		Integer value = getIntValue();
		return check(value != null && value >= min && value <= max, message);
	}

	/** 校验数值不为空，为空时提示 message */
	public boolean checkBigDecimalIsNull(String message) {
		// When a default is set, an empty box yields the default and so passes this check.
		return check(getBigDecimalValue() != null, message);
	}

	/** 校验数值在 min 到 max 之间（含两端），不在时提示 message */
	public boolean checkBigDecimalIsInRange(BigDecimal min, BigDecimal max, String message) {
		BigDecimal value = getBigDecimalValue();
		// Bounds are compared with compareTo, so 5 and 5.00 count as equal at either end.
		return check(value != null && value.compareTo(min) >= 0 && value.compareTo(max) <= 0, message);
	}

	/** 校验不通过时提示并回到输入框 */
	private boolean check(boolean valid, String message) {
		if (!valid) {
			MessageDialog.openWarning(getShell(), message);
			// This calls the overridden setFocus, which moves focus into the inner text box.
			setFocus();
		}
		return valid;
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String value) {
		text.setText(value == null ? "" : value);
	}

	@Override
	public void setFont(Font font) {
		// The composite's font is not passed on to its child, so it is set on the text box as
		// well.
		super.setFont(font);
		text.setFont(font);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		redraw();
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}
}
