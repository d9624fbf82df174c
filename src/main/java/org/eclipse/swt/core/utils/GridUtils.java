/*
 * Keeps one check column of a Nebula Grid consistent across a tree of parent and child rows. The
 * bulk actions walk each top-level row and its descendants, setting checkable rows and the
 * non-checkable rows that follow them, then call refreshGridCheckedStatus to recompute every
 * parent bottom-up from its checkable children and redraw. The query methods scan grid.getItems()
 * in row order, filter on the checked, checkable, visible and grayed flags, and can pull
 * getData(key) values, skipping nulls. A grayed checkable row means only part of its children are
 * checked, so it is not counted as really checked.
 */
package org.eclipse.swt.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;

/**
 * 表格（Grid）勾选列的常用操作。
 * <p>
 * 约定（同 GridCheckedListener）：勾选框显示（checkVisible）且可点选（checkable）的行由用户勾选；
 * 显示勾选框但不可点选的子行随父行勾选；灰色（grayed）而可点选的父行表示只勾选了一部分子行。
 * </p>
 */
public class GridUtils {

	/**
	 * 全选或全不选：勾选或取消所有可点选的行（及随它们的子行），再重算父行
	 */
	public static void checkAll(Grid grid, int column, boolean checked) {
		// Only roots are walked because setChecked recurses into children itself; looping over
		// every row from grid.getItems() would set nested rows more than once.
		for (GridItem item : rootItems(grid)) {
			setChecked(item, column, checked, false);
		}
		// Parents are recomputed last, so a parent whose checkable children were set one by one
		// ends up checked or grayed to match them.
		refreshGridCheckedStatus(grid, column);
	}

	/**
	 * 反选：可点选的行（及随它们的子行）勾选的取消、没勾选的勾选，再重算父行
	 */
	public static void checkAllBack(Grid grid, int column) {
		for (GridItem item : rootItems(grid)) {
			// The checked argument is unused when invert is true, because each checkable row's new
			// value comes from its own current state.
			setChecked(item, column, false, true);
		}
		refreshGridCheckedStatus(grid, column);
	}

	/**
	 * 勾选的行中 item.getData(key) 的值（为 null 的不取），按行的先后
	 * @param onlyCheckable true 时只取勾选框显示且可点选的行（不取被禁用、已隐藏勾选框的行）
	 */
	public static <T> List<T> getCheckedValues(Grid grid, int column, String key, boolean onlyCheckable) {
		List<GridItem> items = new ArrayList<GridItem>();
		for (GridItem item : grid.getItems()) {
			if (!item.getChecked(column)) {
				continue;
			}
			if (onlyCheckable && (!item.getCheckVisible(column) || !item.getCheckable(column))) {
				continue;
			}
			items.add(item);
		}
		return dataValues(items, key);
	}

	/**
	 * 真正勾选的行：勾选且不是“部分勾选”（灰色而可点选）的行，不论勾选框是否显示，按行的先后
	 */
	public static List<GridItem> getRealCheckedItems(Grid grid, int column) {
		List<GridItem> items = new ArrayList<GridItem>();
		for (GridItem item : grid.getItems()) {
			// A grayed row is excluded only when it is also checkable; a grayed row that is not
			// checkable still counts as checked.
			if (item.getChecked(column) && !(item.getGrayed(column) && item.getCheckable(column))) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * 真正勾选的行（见 getRealCheckedItems）中 item.getData(key) 的值（为 null 的不取）
	 */
	public static <T> List<T> getRealCheckedValues(Grid grid, int column, String key) {
		return dataValues(getRealCheckedItems(grid, column), key);
	}

	/** 各行 item.getData(key) 的值（为 null 的不取），按行的先后 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> dataValues(List<GridItem> items, String key) {
		List<T> values = new ArrayList<T>();
		for (GridItem item : items) {
			Object value = item.getData(key);
			if (value != null) {
				values.add((T) value);
			}
		}
		return values;
	}

	/**
	 * 按子行重算各级父行的勾选状态（自下而上）：有可点选的子行勾选时父行勾选，
	 * 只勾选了一部分时父行为灰色（父行可点选时）；子行都不可点选的父行不变
	 */
	public static void refreshGridCheckedStatus(Grid grid, int column) {
		for (GridItem item : rootItems(grid)) {
			refreshItem(item, column);
		}
		grid.redraw();
	}

	/** 顶层的行 */
	private static List<GridItem> rootItems(Grid grid) {
		List<GridItem> roots = new ArrayList<GridItem>();
		for (GridItem item : grid.getItems()) {
			if (item.getParentItem() == null) {
				roots.add(item);
			}
		}
		return roots;
	}

	/**
	 * 设置一行及其各级子行：可点选的行设为 checked（invert 时取反，部分勾选的算作未勾选），
	 * 它下面不可点选的子行随它
	 */
	private static void setChecked(GridItem item, int column, boolean checked, boolean invert) {
		if (item.getCheckVisible(column) && item.getCheckable(column)) {
			// Example: a checked and grayed (partial) row gives !(true && false) = true, so it
			// becomes fully checked; a checked row that is not grayed gives false; an unchecked
			// row gives true.
			boolean value = invert ? !(item.getChecked(column) && !item.getGrayed(column)) : checked;
			item.setChecked(column, value);
			// The row is now fully on or off, so grayed is cleared here; refreshItem may set it
			// again afterwards.
			item.setGrayed(column, false);
			follow(item, column, value);
		}
		// Children are visited even when this row is not checkable, so checkable rows below a
		// non-checkable parent are still set.
		for (GridItem child : item.getItems()) {
			setChecked(child, column, checked, invert);
		}
	}

	/** 不可点选的各级子行（显示勾选框的）随父行勾选或取消 */
	private static void follow(GridItem item, int column, boolean checked) {
		for (GridItem child : item.getItems()) {
			// Descent stops at a checkable child, which setChecked's own recursion handles; rows
			// below a non-checkable row with a hidden box are still followed.
			if (!child.getCheckable(column)) {
				if (child.getCheckVisible(column)) {
					child.setChecked(column, checked);
				}
				follow(child, column, checked);
			}
		}
	}

	/**
	 * 先重算子行，再按可点选的子行重算本行
	 */
	private static void refreshItem(GridItem item, int column) {
		int count = 0;
		int checkedCount = 0;
		boolean partial = false;
		for (GridItem child : item.getItems()) {
			refreshItem(child, column);
			// Hidden or non-checkable children are refreshed first but not counted.
			if (!child.getCheckVisible(column) || !child.getCheckable(column)) {
				continue;
			}
			count++;
			if (child.getChecked(column)) {
				checkedCount++;
				if (child.getGrayed(column)) {
					partial = true;
				}
			}
		}
		// A row with no visible checkable child, or with its own box hidden, keeps its current
		// state.
		if (count == 0 || !item.getCheckVisible(column)) {
			return;
		}
		item.setChecked(column, checkedCount > 0);
		if (item.getCheckable(column)) {
			// Example with 3 counted children: 2 checked gives checked and grayed; 3 checked with
			// one of them grayed gives checked and grayed through partial; 0 checked gives
			// unchecked with grayed set to true.
			item.setGrayed(column, partial || checkedCount < count);
		}
	}
}
