/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中单元格编辑器的基类 KTableCellEditor。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己写的小实现。
 */
package de.kupzog.ktable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * 放在单元格上的编辑控件：单击（setSingleClickEdit(true)）或双击单元格时打开，显示单元格内容；
 * 回车、点到别处（失去焦点）或程序调 KTable.closeCellEditor() 时结束并把改过的值交给模型，Esc 放弃。
 * 值没改过时不交给模型。同一个编辑器可供多个单元格用，一次只打开在一个单元格上。
 */
public abstract class KTableCellEditor {

	private boolean singleClickEdit;
	private KTable table;
	private int col;
	private int row;
	private Control control;

	/** 单击单元格即编辑（默认双击） */
	public void setSingleClickEdit(boolean singleClickEdit) {
		this.singleClickEdit = singleClickEdit;
	}

	boolean isSingleClickEdit() {
		return singleClickEdit;
	}

	/** 在单元格上打开编辑控件 */
	protected void open(KTable table, int col, int row, Rectangle rect, Object content) {
		this.table = table;
		this.col = col;
		this.row = row;
		control = createControl(table, content == null ? "" : content.toString());
		control.setBounds(rect);
		control.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
				// 不让回车、Esc 传到对话框（默认按钮、关闭）
				e.doit = false;
				table.editorDone(this, e.detail == SWT.TRAVERSE_RETURN);
				table.setFocus();
			}
		});
		control.addListener(SWT.FocusOut, e -> table.editorDone(this, true));
		control.setFocus();
	}

	/** 表格滚动、列宽改变后把编辑控件移到单元格的新位置 */
	void setBounds(Rectangle rect) {
		control.setBounds(rect);
	}

	int getColumn() {
		return col;
	}

	int getRow() {
		return row;
	}

	/** 结束编辑：save 且值改过时把值交给模型 */
	void close(boolean save) {
		Control editControl = control;
		control = null;
		// With save set, the value reaches the model only when isChanged is true; KTable's own
		// editors, such as its text editor, write their content back to the model on every save
		// close, changed or not.
		boolean changed = save && isChanged();
		Object value = changed ? getValue() : null;
		editControl.dispose();
		if (changed) {
			table.cellEdited(col, row, value);
		}
	}

	/** 编辑器自己要结束编辑并保存（如选了下拉项） */
	protected void finish() {
		table.editorDone(this, true);
	}

	/** 在表格上建编辑控件，text 为单元格现在的内容 */
	protected abstract Control createControl(KTable table, String text);

	/** 编辑控件上的值与打开时相比是否改过 */
	protected abstract boolean isChanged();

	/** 编辑得到的值（交给 CellEditContentRender） */
	protected abstract Object getValue();
}
