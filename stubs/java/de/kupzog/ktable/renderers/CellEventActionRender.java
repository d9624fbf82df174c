/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellEventActionRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

/**
 * 按钮单元格（KTableCellEditorButton）被点击时的动作
 */
public interface CellEventActionRender {

	void receiveAction(int row, int col);
}
