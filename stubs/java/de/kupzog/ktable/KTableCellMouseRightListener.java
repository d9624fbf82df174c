/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 KTableCellMouseRightListener。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable;

import org.eclipse.swt.graphics.Rectangle;

/**
 * 鼠标右键点了表格：点在单元格上时给出单元格及其区域，点在单元格以外的空白处时给出点击处（宽、高为 0）。
 * 区域都是表格上的坐标。
 */
public interface KTableCellMouseRightListener {

	void cellMouseRightClick(int col, int row, Rectangle rectangle);

	void mouseRightClick(Rectangle rectangle);
}
