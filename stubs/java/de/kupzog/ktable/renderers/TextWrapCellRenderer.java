/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的 TextWrapCellRenderer。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己画的小实现。
 */
package de.kupzog.ktable.renderers;

/**
 * 表体单元格，文字按列宽自动换行（行高随之增高）
 */
public class TextWrapCellRenderer extends DefaultCellRenderer {

	public TextWrapCellRenderer() {
		super(false, true);
	}
}
