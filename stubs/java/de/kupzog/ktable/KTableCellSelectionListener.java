/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的 KTableCellSelectionListener。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable;

/**
 * 鼠标左键点了单元格：内容单元格（选中它）或固定单元格（表头、固定列）。程序里的 setSelection 不通知。
 */
public interface KTableCellSelectionListener {

	void cellSelected(int col, int row, int statemask);

	void fixedCellSelected(int col, int row, int statemask);
}
