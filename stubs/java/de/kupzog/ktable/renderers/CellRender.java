/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

/**
 * 单元格的绘制方式：返回某个单元格用的绘制器（TextCellRenderer、FixedCellRenderer 等），
 * 返回 null 时固定单元格用 FixedCellRenderer，其余用 TextCellRenderer。
 */
public interface CellRender {

	Object receiveCellRender(int row, int col);
}
