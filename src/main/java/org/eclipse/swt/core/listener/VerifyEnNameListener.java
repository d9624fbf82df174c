/*
 * Limits input to printable ASCII without spaces, both while typing and at save.
 */
package org.eclipse.swt.core.listener;

/**
 * 英文名（账号、口令）：只能输入英文字母、数字和英文符号，不能有汉字和空格
 */
public class VerifyEnNameListener extends AbstractVerifyListener {

	/**
	 * The range 0x21 to 0x7E covers printable ASCII, from '!' to '~', and leaves out the space
	 * (0x20).
	 */
	private static final String PATTERN = "[\\x21-\\x7E]*";

	/**
	 * @param messages 含有其他字符时的提示
	 */
	public VerifyEnNameListener(String... messages) {
		super(messages);
	}

	@Override
	protected boolean allowInput(String newText) {
		return newText.matches(PATTERN);
	}

	@Override
	public boolean validate(String text) {
		// Text is trimmed before the save check, while typing rejects spaces outright. Null
		// passes, and empty matches the * pattern.
		return text == null || text.trim().matches(PATTERN);
	}

	@Override
	protected String getDefaultMessage() {
		return "只能输入英文字母、数字和英文符号！";
	}
}
