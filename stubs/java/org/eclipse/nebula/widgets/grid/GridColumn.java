/*
 * 替身（stand-in）：代替 Nebula Grid（org.eclipse.nebula.widgets.grid，厂商改过的版本）中的 GridColumn。
 * Nebula Grid 没有哪个仓库提供；这里是在 SWT 上自己写的小实现，只有程序用到的成员。
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

/**
 * 表格的一列：标题、宽度（含最小、最大宽度）、对齐、勾选框列（样式含 SWT.CHECK）、树形列、自动换行、显示与隐藏。
 * 样式中的 SWT.LEFT、SWT.CENTER、SWT.RIGHT 为单元格内容的对齐方式。
 */
public class GridColumn extends Item {

	/** 未设宽度时的列宽 */
	static final int DEFAULT_WIDTH = 60;

	private final Grid grid;
	private GridColumnGroup group;
	private final boolean check;
	private int alignment;
	private int width = DEFAULT_WIDTH;
	private int minimumWidth;
	private int maxmumWidth;
	private boolean wordWrap;
	private boolean tree;
	private boolean showTreeTogglePic;
	private Image expandedPic;
	private Image collapsedPic;
	private boolean visible = true;
	/** 自动列宽（Grid.setAutoWidth / resizeColumnWidth）算出的宽度，-1 表示用设定的宽度 */
	int fitWidth = -1;

	public GridColumn(Grid parent, int style) {
		super(parent, style);
		this.grid = parent;
		this.check = (style & SWT.CHECK) != 0;
		this.alignment = alignmentOf(style);
		parent.addColumn(this);
	}

	/** 列组中的一列（表头在组标题下面） */
	public GridColumn(GridColumnGroup parent, int style) {
		super(parent.getGrid(), style);
		this.grid = parent.getGrid();
		this.group = parent;
		this.check = (style & SWT.CHECK) != 0;
		this.alignment = alignmentOf(style);
		parent.addColumn(this);
		grid.addColumn(this);
	}

	private static int alignmentOf(int style) {
		if ((style & SWT.CENTER) != 0) {
			return SWT.CENTER;
		}
		if ((style & SWT.RIGHT) != 0) {
			return SWT.RIGHT;
		}
		return SWT.LEFT;
	}

	@Override
	protected void checkSubclass() {
		// 允许继承 Item
	}

	/** 表头文字 */
	@Override
	public void setText(String text) {
		checkWidget();
		// A null title is kept as an empty string here, whereas SWT's Item.setText, which the
		// library's column passes the title on to, throws ERROR_NULL_ARGUMENT for null.
		super.setText(text == null ? "" : text);
		grid.columnsChanged();
	}

	public void setWidth(int width) {
		checkWidget();
		this.width = width;
		grid.columnsChanged();
	}

	public void setMinimumWidth(int minimumWidth) {
		checkWidget();
		this.minimumWidth = minimumWidth;
		grid.columnsChanged();
	}

	/** 最大宽度（自动列宽时也不超过它），0 为不限 */
	public void setMaxmumWidth(int maxmumWidth) {
		checkWidget();
		this.maxmumWidth = maxmumWidth;
		grid.columnsChanged();
	}

	/** 单元格内容的对齐：SWT.LEFT、SWT.CENTER、SWT.RIGHT */
	public void setAlignment(int alignment) {
		checkWidget();
		this.alignment = alignmentOf(alignment);
		grid.redraw();
	}

	/** 单元格文字自动换行（表格 setAutoHeight(true) 时行高随之增加） */
	public void setWordWrap(boolean wordWrap) {
		checkWidget();
		this.wordWrap = wordWrap;
		grid.columnsChanged();
	}

	/** 此列显示树形结构：按层级缩进，有子项的行前有展开、折叠按钮 */
	public void setTree(boolean tree) {
		checkWidget();
		this.tree = tree;
		grid.columnsChanged();
	}

	/** 展开、折叠按钮是否用 setTreeTogglePic 设的图片（否则画 +、- 方框） */
	public void setShowTreeTogglePic(boolean showTreeTogglePic) {
		checkWidget();
		this.showTreeTogglePic = showTreeTogglePic;
		grid.columnsChanged();
	}

	/**
	 * 展开、折叠按钮的图片
	 * @param expandedPic 已展开时显示
	 * @param collapsedPic 已折叠时显示
	 */
	public void setTreeTogglePic(Image expandedPic, Image collapsedPic) {
		checkWidget();
		this.expandedPic = expandedPic;
		this.collapsedPic = collapsedPic;
		grid.columnsChanged();
	}

	public void setVisible(boolean visible) {
		checkWidget();
		this.visible = visible;
		grid.columnsChanged();
	}

	/** 是否勾选框列 */
	public boolean isCheck() {
		checkWidget();
		return check;
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		grid.removeColumn(this);
		if (group != null) {
			group.removeColumn(this);
		}
		super.dispose();
	}

	GridColumnGroup group() {
		return group;
	}

	boolean check() {
		return check;
	}

	boolean visible() {
		return visible;
	}

	int alignment() {
		return alignment;
	}

	boolean wordWrap() {
		return wordWrap;
	}

	boolean tree() {
		return tree;
	}

	int maxmumWidth() {
		return maxmumWidth;
	}

	/** 设定的宽度，限在最小、最大宽度之间 */
	int baseWidth() {
		int w = Math.max(width, minimumWidth);
		if (maxmumWidth > 0) {
			w = Math.min(w, Math.max(maxmumWidth, minimumWidth));
		}
		return w;
	}

	/** 画出来的宽度 */
	int drawWidth() {
		return fitWidth >= 0 ? fitWidth : baseWidth();
	}

	/** 展开、折叠按钮的图片，未设或不用图片时为 null */
	Image togglePic(boolean expanded) {
		if (!showTreeTogglePic) {
			return null;
		}
		return expanded ? expandedPic : collapsedPic;
	}
}
