/*
 * 替身（stand-in）：代替 Nebula Grid（org.eclipse.nebula.widgets.grid，厂商改过的版本）中的 GridColumnGroup。
 * Nebula Grid 没有哪个仓库提供；这里是在 SWT 上自己写的小实现，只有程序用到的成员。
 */
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Item;

/**
 * 列组：表头分两层，组标题横跨组内各列（用 new GridColumn(group, style) 加入组）。
 */
public class GridColumnGroup extends Item {

	private final Grid grid;
	private final List<GridColumn> columns = new ArrayList<GridColumn>();

	public GridColumnGroup(Grid parent, int style) {
		super(parent, style);
		this.grid = parent;
		parent.addColumnGroup(this);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 Item
	}

	/** 组标题 */
	@Override
	public void setText(String text) {
		checkWidget();
		// A null group title becomes an empty string in this stub, unlike SWT's Item.setText,
		// which throws ERROR_NULL_ARGUMENT when given null.
		super.setText(text == null ? "" : text);
		grid.columnsChanged();
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		for (GridColumn column : columns.toArray(new GridColumn[0])) {
			column.dispose();
		}
		grid.removeColumnGroup(this);
		super.dispose();
	}

	Grid getGrid() {
		return grid;
	}

	void addColumn(GridColumn column) {
		columns.add(column);
	}

	void removeColumn(GridColumn column) {
		columns.remove(column);
	}
}
