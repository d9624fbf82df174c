/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的下拉框编辑器 KTableCellEditorGCombo。
 * KTable 没有哪个仓库提供；这里是在 SWT 的 CCombo 上自己写的小实现。
 */
package de.kupzog.ktable.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

/**
 * 只读下拉框编辑：选项为 addItem 加的文字，打开时选中与单元格内容相同的一项并展开选项；
 * 选了一项即结束编辑，交回该项的值（addItem 的 value）
 */
public class KTableCellEditorGCombo extends KTableCellEditor {

	private final List<String> items = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();
	private CCombo combo;
	private int oldIndex;

	/** 加一个选项：显示 text，选中时交回 value */
	public void addItem(String text, Object value) {
		items.add(text);
		values.add(value);
	}

	@Override
	protected Control createControl(KTable table, String content) {
		combo = new CCombo(table, SWT.READ_ONLY | SWT.FLAT);
		combo.setItems(items.toArray(new String[items.size()]));
		combo.setVisibleItemCount(Math.min(Math.max(items.size(), 1), 10));
		oldIndex = items.indexOf(content);
		if (oldIndex >= 0) {
			combo.select(oldIndex);
		}
		combo.addListener(SWT.Selection, e -> finish());
		return combo;
	}

	@Override
	protected void open(KTable table, int col, int row, Rectangle rect, Object content) {
		super.open(table, col, row, rect, content);
		combo.setListVisible(true);
	}

	@Override
	protected boolean isChanged() {
		int index = combo.getSelectionIndex();
		return index >= 0 && index != oldIndex;
	}

	@Override
	protected Object getValue() {
		return values.get(combo.getSelectionIndex());
	}
}
