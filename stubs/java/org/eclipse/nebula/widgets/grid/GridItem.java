/*
 * 替身（stand-in）：代替 Nebula Grid（org.eclipse.nebula.widgets.grid，厂商改过的版本）中的 GridItem。
 * Nebula Grid 没有哪个仓库提供；这里是在 SWT 上自己写的小实现，只有程序用到的成员。
 */
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

/**
 * 表格的一行：每列的文字、图片、前景色、勾选状态（勾选、灰色、可否点选、是否显示勾选框）、跨列、提示文字；
 * 可有子行（树形），可展开、折叠。new GridItem(grid, style) 加在表格末尾，new GridItem(父行, style) 加在父行的子行末尾。
 */
public class GridItem extends Item {

	/** 一个单元格的内容与状态 */
	static class Cell {
		String text = "";
		Image image;
		Color foreground;
		boolean checked;
		boolean grayed;
		boolean checkable = true;
		boolean checkVisible = true;
		int columnSpan;
		String toolTipText;
	}

	private final Grid grid;
	private final GridItem parentItem;
	private final List<GridItem> children = new ArrayList<GridItem>();
	private final List<Cell> cells = new ArrayList<Cell>();
	private boolean expanded;
	/** 自动行高时算出的行高及其依据的表格布局版本 */
	int cachedHeight = -1;
	int cachedLayout = -1;

	public GridItem(Grid parent, int style) {
		super(parent, style);
		this.grid = parent;
		this.parentItem = null;
		parent.addItem(this);
	}

	/** 子行 */
	public GridItem(GridItem parent, int style) {
		super(parent.grid, style);
		this.grid = parent.grid;
		this.parentItem = parent;
		grid.addItem(this);
		parent.children.add(this);
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 Item
	}

	Cell cell(int index) {
		if (index < 0) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		while (cells.size() <= index) {
			cells.add(new Cell());
		}
		return cells.get(index);
	}

	/** 第一列的文字 */
	@Override
	public void setText(String text) {
		setText(0, text);
	}

	/** 第一列的文字 */
	@Override
	public String getText() {
		return getText(0);
	}

	public void setText(int index, String text) {
		checkWidget();
		cell(index).text = text == null ? "" : text;
		changed();
	}

	public String getText(int index) {
		checkWidget();
		return cell(index).text;
	}

	public void setImage(int index, Image image) {
		checkWidget();
		cell(index).image = image;
		changed();
	}

	/** 文字颜色，null 为默认颜色 */
	public void setForeground(int index, Color color) {
		checkWidget();
		cell(index).foreground = color;
		grid.redraw();
	}

	public void setChecked(int index, boolean checked) {
		checkWidget();
		cell(index).checked = checked;
		grid.redraw();
	}

	public boolean getChecked(int index) {
		checkWidget();
		return cell(index).checked;
	}

	/** 灰色勾选框（部分选中或不可改的样子） */
	public void setGrayed(int index, boolean grayed) {
		checkWidget();
		cell(index).grayed = grayed;
		grid.redraw();
	}

	public boolean getGrayed(int index) {
		checkWidget();
		return cell(index).grayed;
	}

	/** 勾选框可否用鼠标点选（不影响 setChecked） */
	public void setCheckable(int index, boolean checkable) {
		checkWidget();
		cell(index).checkable = checkable;
	}

	public boolean getCheckable(int index) {
		checkWidget();
		return cell(index).checkable;
	}

	/** 是否显示勾选框（勾选框列中） */
	public void setCheckVisible(int index, boolean checkVisible) {
		checkWidget();
		cell(index).checkVisible = checkVisible;
		changed();
	}

	public boolean getCheckVisible(int index) {
		checkWidget();
		return cell(index).checkVisible;
	}

	/** 第 index 列的单元格向右再占 span 列 */
	public void setColumnSpan(int index, int span) {
		checkWidget();
		cell(index).columnSpan = Math.max(0, span);
		changed();
	}

	/** 鼠标停在第 index 列上时的提示文字 */
	public void setToolTipText(int index, String toolTipText) {
		checkWidget();
		cell(index).toolTipText = toolTipText;
	}

	public void setExpanded(boolean expanded) {
		checkWidget();
		if (this.expanded != expanded) {
			this.expanded = expanded;
			grid.structureChanged();
		}
	}

	public boolean isExpanded() {
		checkWidget();
		return expanded;
	}

	/** 父行，顶层行为 null */
	public GridItem getParentItem() {
		checkWidget();
		return parentItem;
	}

	/** 直接子行的个数 */
	public int getItemCount() {
		checkWidget();
		return children.size();
	}

	/** 直接子行 */
	public GridItem[] getItems() {
		checkWidget();
		return children.toArray(new GridItem[0]);
	}

	/** 第 index 个直接子行 */
	public GridItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= children.size()) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return children.get(index);
	}

	/** 子行在直接子行中的序号，不是子行时为 -1 */
	public int indexOf(GridItem item) {
		checkWidget();
		return children.indexOf(item);
	}

	/** 所在的表格 */
	public Grid getParent() {
		checkWidget();
		return grid;
	}

	/** 移除此行及其子行 */
	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		for (GridItem child : children.toArray(new GridItem[0])) {
			child.dispose();
		}
		if (parentItem != null) {
			parentItem.children.remove(this);
		}
		grid.removeItem(this);
		super.dispose();
	}

	/** 层级：顶层行为 0 */
	int level() {
		int level = 0;
		for (GridItem p = parentItem; p != null; p = p.parentItem) {
			level++;
		}
		return level;
	}

	List<GridItem> children() {
		return children;
	}

	/** 在父行（或表格顶层）中后面还有同级行 */
	boolean hasNextSibling() {
		List<GridItem> siblings = parentItem != null ? parentItem.children : grid.rootItems();
		int index = siblings.indexOf(this);
		return index >= 0 && index < siblings.size() - 1;
	}

	/** 所有祖先都已展开，行显示在表格中 */
	boolean isShown() {
		for (GridItem p = parentItem; p != null; p = p.parentItem) {
			if (!p.expanded) {
				return false;
			}
		}
		return true;
	}

	/** 内容改了：行高要重算 */
	private void changed() {
		cachedHeight = -1;
		grid.itemChanged();
	}
}
