/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellEditorRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

/**
 * 单元格的编辑器（KTableCellEditorText、KTableCellEditorGCombo、KTableCellEditorButton），返回 null 表示不可编辑
 */
public interface CellEditorRender {

	Object receiveCellEditor(int row, int col);
}
