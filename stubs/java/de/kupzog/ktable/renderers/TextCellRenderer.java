/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的 TextCellRenderer。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己画的小实现。
 */
package de.kupzog.ktable.renderers;

/**
 * 表体单元格，文字不换行
 */
public class TextCellRenderer extends DefaultCellRenderer {

	public TextCellRenderer() {
		super(false, false);
	}
}
