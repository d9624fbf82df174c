/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的按钮单元格编辑器 KTableCellEditorButton。
 * KTable 没有哪个仓库提供；这里是自己写的小实现。
 */
package de.kupzog.ktable.editors;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.renderers.CellEventActionRender;

/**
 * 按钮单元格（与 ButtonCellRenderer 一起用）：单击单元格即执行动作，不放编辑控件，执行后表格重画
 */
public class KTableCellEditorButton {

	private final KTable table;
	private final CellEventActionRender action;

	public KTableCellEditorButton(KTable table, CellEventActionRender action) {
		this.table = table;
		this.action = action;
	}

	/** 点击了第 row 行第 col 列的按钮 */
	public void click(int row, int col) {
		action.receiveAction(row, col);
		if (!table.isDisposed()) {
			table.redraw();
		}
	}
}
