/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的 FixedCellRenderer。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己画的小实现。
 */
package de.kupzog.ktable.renderers;

/**
 * 固定单元格（表头），灰底，文字不换行
 */
public class FixedCellRenderer extends DefaultCellRenderer {

	public FixedCellRenderer() {
		super(true, false);
	}
}
