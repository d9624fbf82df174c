/*
 * 替身（stand-in）：代替厂商在 Nebula Grid 上加的 org.eclipse.nebula.widgets.grid.listener.GridCheckedListener。
 * 厂商改过的 Nebula Grid 没有哪个仓库提供；这里按程序的用法自己写。
 */
package org.eclipse.nebula.widgets.grid.listener;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 树形勾选的联动：grid.addListener(SWT.Selection, new GridCheckedListener(点行也勾选))。
 * 勾选或取消一行时，它下面显示勾选框的各级子行随之勾选或取消；上面的各级父行按子行重算：
 * 有子行勾选则勾选，只勾选了一部分时显示为灰色（部分选中）；点部分选中的行为全部勾选。
 * 构造参数为 true 时，点一行（不是点在勾选框上）也切换这一行的勾选（勾选框须显示且可点选）。
 */
public class GridCheckedListener implements Listener {

	private final boolean clickRowToCheck;

	/**
	 * @param clickRowToCheck 点一行是否也切换它的勾选
	 */
	public GridCheckedListener(boolean clickRowToCheck) {
		this.clickRowToCheck = clickRowToCheck;
	}

	@Override
	public void handleEvent(Event event) {
		if (!(event.item instanceof GridItem)) {
			return;
		}
		GridItem item = (GridItem) event.item;
		int column = event.index;
		if (event.detail != SWT.CHECK) {
			if (!clickRowToCheck) {
				return;
			}
			column = checkColumn(item.getParent());
			if (column < 0 || !item.getCheckVisible(column) || !item.getCheckable(column)) {
				return;
			}
			item.setChecked(column, item.getGrayed(column) || !item.getChecked(column));
		} else if (item.getGrayed(column)) {
			// 部分选中时点一下为全部勾选
			item.setChecked(column, true);
		}
		boolean checked = item.getChecked(column);
		item.setGrayed(column, false);
		checkChildren(item, column, checked);
		for (GridItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
			refreshParent(parent, column);
		}
	}

	/** 第一个勾选框列的序号，没有时为 -1 */
	private static int checkColumn(Grid grid) {
		for (int i = 0; i < grid.getColumnCount(); i++) {
			if (grid.getColumn(i).isCheck()) {
				return i;
			}
		}
		return -1;
	}

	/** 各级子行随父行勾选或取消（不可点选的子行保留原来的灰色样子） */
	private static void checkChildren(GridItem item, int column, boolean checked) {
		for (GridItem child : item.getItems()) {
			if (child.getCheckVisible(column)) {
				child.setChecked(column, checked);
				if (child.getCheckable(column)) {
					child.setGrayed(column, false);
				}
			}
			checkChildren(child, column, checked);
		}
	}

	/** 父行按显示勾选框的子行重算：有勾选的就勾选，部分勾选时为灰色 */
	private static void refreshParent(GridItem parent, int column) {
		int count = 0;
		int checkedCount = 0;
		boolean partial = false;
		for (GridItem child : parent.getItems()) {
			if (!child.getCheckVisible(column)) {
				continue;
			}
			count++;
			if (child.getChecked(column)) {
				checkedCount++;
				if (child.getGrayed(column) && child.getCheckable(column)) {
					partial = true;
				}
			}
		}
		if (count == 0 || !parent.getCheckVisible(column)) {
			return;
		}
		parent.setChecked(column, checkedCount > 0);
		if (parent.getCheckable(column)) {
			parent.setGrayed(column, partial || (checkedCount > 0 && checkedCount < count));
		}
	}
}
