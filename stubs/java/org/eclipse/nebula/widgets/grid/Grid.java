/*
 * 替身（stand-in）：代替 Nebula Grid（org.eclipse.nebula.widgets.grid，厂商改过的版本）中的 Grid 表格控件。
 * Nebula Grid 没有哪个仓库提供；这里是在 SWT Canvas 上自己画的小实现，只有程序用到的成员。
 */
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * 表格（可为树形）：表头（可有列组）、行（GridItem）、网格线、单选、勾选框、树形的展开与折叠、竖直与水平滚动。
 * <p>
 * 行的序号（getItem、indexOf、getItemCount、getSelectionIndex、setSelection(int)）按所有行（含子行，折叠的也算）的先后。
 * 鼠标点一行时选中它并发出 SWT.Selection 事件（event.item 为该行，event.button 为鼠标键：1 左键、3 右键）；
 * 点勾选框时改变勾选并发出 SWT.Selection 事件，event.detail 为 SWT.CHECK，event.index 为列序号，选中的行不变；
 * 点展开、折叠按钮只展开或折叠。程序里的 setSelection、select 不发事件。
 */
public class Grid extends Canvas {

	/** 单元格的留白 */
	private static final int PADDING = 4;
	/** 树形每层的缩进 */
	private static final int INDENT = 16;
	/** 展开、折叠按钮占的宽度 */
	private static final int TOGGLE = 16;
	/** 勾选框的边长 */
	private static final int CHECK_SIZE = 13;

	private final List<GridColumn> columns = new ArrayList<GridColumn>();
	private final List<GridColumnGroup> columnGroups = new ArrayList<GridColumnGroup>();
	/** 所有行，按树的先后（子行紧跟在父行后面） */
	private final List<GridItem> items = new ArrayList<GridItem>();
	private final List<GridItem> rootItems = new ArrayList<GridItem>();
	/** 显示出来的行（祖先都已展开），null 表示要重算 */
	private List<GridItem> shownRows;
	private GridItem selectedItem;

	private int itemHeight = 24;
	private boolean headerVisible;
	private boolean linesVisible = true;
	private boolean treeLinesVisible = true;
	private boolean autoHeight;
	private boolean autoWidth;
	private boolean wordWrapHeader;
	private int itemHeaderWidth;

	/** 最上面显示的行在 shownRows 中的序号（竖直滚动条以行为单位） */
	private int topIndex;
	/** 水平滚动的像素 */
	private int hOffset;
	/** 列宽、行高设定变化时加一，自动行高据此重算 */
	private int layoutVersion;
	private boolean disposing;
	private boolean removing;
	private boolean updatingBars;
	/** 行、列或大小变了，列宽与滚动条要重排（推迟到绘制或要用到时，一次加很多行时不必每行都排） */
	private boolean layoutDirty = true;
	/** 上次排列宽、设滚动条时表格可用的区域（滚动条出现或消失后 GTK 稍后才改可用区域，要用时发现变了就重排） */
	private Rectangle layoutArea;
	private String toolTip;

	private final Color background = new Color(255, 255, 255);
	private final Color selectionBackground = new Color(207, 227, 250);
	private final Color lineColor = new Color(226, 229, 234);
	private final Color headerBackground = new Color(242, 244, 247);
	private final Color headerLineColor = new Color(208, 212, 219);
	private final Color treeLineColor = new Color(160, 164, 170);
	private final Color checkBorderColor = new Color(125, 131, 140);
	private final Color checkMarkColor = new Color(30, 100, 190);
	private final Color grayedBackground = new Color(226, 228, 231);
	private final Color grayedMarkColor = new Color(140, 143, 148);

	public Grid(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		setBackground(background);
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> structureChanged());
		// This stub handles only paint, resize, mouse-down, mouse-move and dispose. Unlike Nebula
		// Grid, it has no keyboard navigation, no dragging of header edges to resize columns, and
		// no SWT.DefaultSelection on double-click.
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.MouseMove, this::mouseMove);
		addListener(SWT.Dispose, e -> disposeItems());
		final ScrollBar vBar = super.getVerticalBar();
		if (vBar != null) {
			vBar.setVisible(false);
			vBar.addListener(SWT.Selection, e -> {
				topIndex = vBar.getSelection();
				redraw();
			});
		}
		final ScrollBar hBar = getHorizontalBar();
		if (hBar != null) {
			hBar.setVisible(false);
			hBar.addListener(SWT.Selection, e -> {
				hOffset = hBar.getSelection();
				redraw();
			});
		}
	}

	// ======================== 设置 ========================

	public void setHeaderVisible(boolean headerVisible) {
		checkWidget();
		this.headerVisible = headerVisible;
		structureChanged();
	}

	/** 网格线（默认显示） */
	public void setLinesVisible(boolean linesVisible) {
		checkWidget();
		this.linesVisible = linesVisible;
		redraw();
	}

	/** 树形的连线（默认显示） */
	public void setTreeLinesVisible(boolean treeLinesVisible) {
		checkWidget();
		this.treeLinesVisible = treeLinesVisible;
		redraw();
	}

	/** 行高（自动行高时为最小行高） */
	public void setItemHeight(int itemHeight) {
		checkWidget();
		this.itemHeight = itemHeight;
		columnsChanged();
	}

	/** 自动行高：自动换行的列文字折成几行，行就有多高 */
	public void setAutoHeight(boolean autoHeight) {
		checkWidget();
		this.autoHeight = autoHeight;
		columnsChanged();
	}

	/** 自动列宽：各列按设定宽度的比例放宽到占满表格（不超过各列的最大宽度），表格大小变化时随之调整 */
	public void setAutoWidth(boolean autoWidth) {
		checkWidget();
		this.autoWidth = autoWidth;
		columnsChanged();
	}

	/** 按表格现在的宽度重排列宽（同自动列宽，此后表格大小变化时也随之调整） */
	public void resizeColumnWidth() {
		checkWidget();
		this.autoWidth = true;
		columnsChanged();
	}

	/** 表头文字自动换行，表头随之加高 */
	public void setWordWrapHeader(boolean wordWrapHeader) {
		checkWidget();
		this.wordWrapHeader = wordWrapHeader;
		columnsChanged();
	}

	/** 行头（最左边显示行号的一列）的宽度，0 为不显示 */
	public void setItemHeaderWidth(int itemHeaderWidth) {
		checkWidget();
		this.itemHeaderWidth = Math.max(0, itemHeaderWidth);
		columnsChanged();
	}

	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		// Only widgetSelected is ever reached, because this stub never sends SWT.DefaultSelection;
		// Nebula Grid calls widgetDefaultSelected on double-click.
		addListener(SWT.Selection, event -> listener.widgetSelected(new SelectionEvent(event)));
	}

	// ======================== 列 ========================

	public int getColumnCount() {
		checkWidget();
		return columns.size();
	}

	public GridColumn getColumn(int index) {
		checkWidget();
		if (index < 0 || index >= columns.size()) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return columns.get(index);
	}

	// ======================== 行 ========================

	/** 所有行（含子行）的个数 */
	public int getItemCount() {
		checkWidget();
		return items.size();
	}

	/** 所有行（含子行）中的第 index 行 */
	public GridItem getItem(int index) {
		checkWidget();
		if (index < 0 || index >= items.size()) {
			SWT.error(SWT.ERROR_INVALID_RANGE);
		}
		return items.get(index);
	}

	/** 所有行（含子行），按先后 */
	public GridItem[] getItems() {
		checkWidget();
		return items.toArray(new GridItem[0]);
	}

	/** 行在所有行中的序号，不在表格中时为 -1 */
	public int indexOf(GridItem item) {
		checkWidget();
		return items.indexOf(item);
	}

	/** 移除所有行 */
	public void removeAll() {
		checkWidget();
		removing = true;
		try {
			for (GridItem item : rootItems.toArray(new GridItem[0])) {
				item.dispose();
			}
		} finally {
			removing = false;
		}
		selectedItem = null;
		topIndex = 0;
		structureChanged();
	}

	// ======================== 选中 ========================

	public GridItem[] getSelection() {
		// At most one row: this stub keeps a single selected item whatever the style bits, while
		// Nebula Grid with SWT.MULTI can hold several selected rows.
		checkWidget();
		return selectedItem == null ? new GridItem[0] : new GridItem[] { selectedItem };
	}

	public int getSelectionCount() {
		checkWidget();
		return selectedItem == null ? 0 : 1;
	}

	/** 选中行在所有行中的序号，没有选中时为 -1 */
	public int getSelectionIndex() {
		checkWidget();
		return selectedItem == null ? -1 : items.indexOf(selectedItem);
	}

	/** 只选中第 index 行并滚动到它；序号超出范围时不选中任何行 */
	public void setSelection(int index) {
		checkWidget();
		selectedItem = index >= 0 && index < items.size() ? items.get(index) : null;
		showItem(selectedItem);
		redraw();
	}

	/** 只选中给出的行（单选：取第一个）并滚动到它 */
	public void setSelection(GridItem[] selection) {
		checkWidget();
		if (selection == null) {
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		}
		// Only the first usable row of the array is kept, unlike Nebula Grid, which selects every
		// given row in multi-selection mode.
		selectedItem = null;
		for (GridItem item : selection) {
			if (item != null && !item.isDisposed() && items.contains(item)) {
				selectedItem = item;
				break;
			}
		}
		showItem(selectedItem);
		redraw();
	}

	/** 选中第 index 行（单选：替换原来选中的行）；序号超出范围时不变 */
	public void select(int index) {
		checkWidget();
		if (index >= 0 && index < items.size()) {
			selectedItem = items.get(index);
			redraw();
		}
	}

	// ======================== 大小 ========================

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		int width = itemHeaderWidth;
		for (GridColumn column : columns) {
			if (column.visible()) {
				width += column.baseWidth();
			}
		}
		int height;
		GC gc = newGC();
		try {
			height = headerHeight(gc);
			List<GridItem> rows = shownRows();
			for (int i = 0; i < rows.size() && i < 10; i++) {
				height += rowHeight(rows.get(i), gc);
			}
		} finally {
			gc.dispose();
		}
		Rectangle trim = computeTrim(0, 0, wHint == SWT.DEFAULT ? Math.max(width, 64) : wHint,
				hHint == SWT.DEFAULT ? Math.max(height, 64) : hHint);
		return new Point(trim.width, trim.height);
	}

	// ======================== 列、行的增减（GridColumn、GridItem 调用） ========================

	void addColumn(GridColumn column) {
		columns.add(column);
		columnsChanged();
	}

	void removeColumn(GridColumn column) {
		columns.remove(column);
		columnsChanged();
	}

	void addColumnGroup(GridColumnGroup group) {
		columnGroups.add(group);
		columnsChanged();
	}

	void removeColumnGroup(GridColumnGroup group) {
		columnGroups.remove(group);
		columnsChanged();
	}

	/** 新行：顶层行加在最后，子行加在父行的最后一个后代之后 */
	void addItem(GridItem item) {
		GridItem parentItem = item.getParentItem();
		if (parentItem == null) {
			items.add(item);
			rootItems.add(item);
		} else {
			int index = items.indexOf(parentItem) + 1;
			while (index < items.size() && isDescendant(items.get(index), parentItem)) {
				index++;
			}
			items.add(index, item);
		}
		structureChanged();
	}

	void removeItem(GridItem item) {
		items.remove(item);
		rootItems.remove(item);
		if (selectedItem == item) {
			selectedItem = null;
		}
		if (!removing) {
			structureChanged();
		}
	}

	List<GridItem> rootItems() {
		return rootItems;
	}

	/** 列（宽度、标题、样式）或行高设定变了 */
	void columnsChanged() {
		layoutVersion++;
		structureChanged();
	}

	/** 行增减、展开折叠或表格大小变了 */
	void structureChanged() {
		if (disposing || removing || isDisposed()) {
			return;
		}
		shownRows = null;
		layoutDirty = true;
		redraw();
	}

	/** 一行的内容变了（自动行高时行高可能变） */
	void itemChanged() {
		if (disposing || isDisposed()) {
			return;
		}
		if (autoHeight) {
			layoutDirty = true;
		}
		redraw();
	}

	/** 竖直滚动条（先按现有的行排好，程序据此设滚动位置） */
	@Override
	public ScrollBar getVerticalBar() {
		checkWidget();
		ensureLayout();
		return super.getVerticalBar();
	}

	private static boolean isDescendant(GridItem item, GridItem ancestor) {
		for (GridItem p = item.getParentItem(); p != null; p = p.getParentItem()) {
			if (p == ancestor) {
				return true;
			}
		}
		return false;
	}

	private void disposeItems() {
		disposing = true;
		for (GridItem item : rootItems.toArray(new GridItem[0])) {
			item.dispose();
		}
		for (GridColumnGroup group : columnGroups.toArray(new GridColumnGroup[0])) {
			group.dispose();
		}
		for (GridColumn column : columns.toArray(new GridColumn[0])) {
			column.dispose();
		}
	}

	// ======================== 布局 ========================

	/** 显示出来的行（祖先都已展开） */
	List<GridItem> shownRows() {
		if (shownRows == null) {
			shownRows = new ArrayList<GridItem>();
			for (GridItem item : items) {
				if (item.isShown()) {
					shownRows.add(item);
				}
			}
		}
		return shownRows;
	}

	private GC newGC() {
		GC gc = new GC(this);
		gc.setFont(getFont());
		return gc;
	}

	/**
	 * 行、列变了或表格可用区域变了（滚动条出现或消失后 GTK 稍后才改可用区域）就重排列宽、滚动条。
	 * 父类构造时（items 还没有）不排。
	 */
	private void ensureLayout() {
		if (items != null && !disposing && (layoutDirty || !getClientArea().equals(layoutArea))) {
			layoutDirty = false;
			updateLayout();
		}
	}

	/** 按表格大小重排列宽、设滚动条（滚动条出现或消失会改变表格可用的大小，所以再排一两次） */
	private void updateLayout() {
		if (updatingBars) {
			return;
		}
		updatingBars = true;
		GC gc = newGC();
		try {
			for (int pass = 0; pass < 3; pass++) {
				Rectangle area = getClientArea();
				List<Integer> widths = columnWidths();
				fitColumns(area.width);
				if (!widths.equals(columnWidths())) {
					// 列宽变了，自动行高要重算
					layoutVersion++;
				}
				updateScrollBars(gc, area);
				layoutArea = area;
				if (getClientArea().equals(area)) {
					break;
				}
			}
		} finally {
			gc.dispose();
			updatingBars = false;
		}
	}

	/** 自动列宽：多出的宽度按各列设定宽度的比例分给还没到最大宽度的列 */
	private void fitColumns(int clientWidth) {
		List<GridColumn> visible = new ArrayList<GridColumn>();
		int total = 0;
		for (GridColumn column : columns) {
			column.fitWidth = -1;
			if (column.visible()) {
				visible.add(column);
				total += column.baseWidth();
			}
		}
		int extra = clientWidth - itemHeaderWidth - total;
		if (!autoWidth || extra <= 0 || visible.isEmpty()) {
			return;
		}
		for (GridColumn column : visible) {
			column.fitWidth = column.baseWidth();
		}
		while (extra > 0) {
			List<GridColumn> growable = new ArrayList<GridColumn>();
			int weight = 0;
			for (GridColumn column : visible) {
				if (column.maxmumWidth() <= 0 || column.fitWidth < column.maxmumWidth()) {
					growable.add(column);
					weight += Math.max(1, column.baseWidth());
				}
			}
			if (growable.isEmpty()) {
				break;
			}
			int given = 0;
			for (GridColumn column : growable) {
				int add = (int) ((long) extra * Math.max(1, column.baseWidth()) / weight);
				if (column.maxmumWidth() > 0) {
					add = Math.min(add, column.maxmumWidth() - column.fitWidth);
				}
				column.fitWidth += add;
				given += add;
			}
			if (given == 0) {
				// 除不尽的几个像素给最后一个还能放宽的列
				GridColumn last = growable.get(growable.size() - 1);
				int add = last.maxmumWidth() > 0 ? Math.min(extra, last.maxmumWidth() - last.fitWidth) : extra;
				last.fitWidth += add;
				given = add;
				if (given == 0) {
					break;
				}
			}
			extra -= given;
		}
	}

	/** 竖直滚动条以行为单位：最大值为显示的行数，滑块为最后一页放得下的行数；放得下所有行时隐藏 */
	private void updateScrollBars(GC gc, Rectangle area) {
		List<GridItem> rows = shownRows();
		int available = area.height - headerHeight(gc);
		int fit = 0;
		int used = 0;
		for (int i = rows.size() - 1; i >= 0; i--) {
			int height = rowHeight(rows.get(i), gc);
			if (used + height > available) {
				break;
			}
			used += height;
			fit++;
		}
		int maxTop = rows.size() - fit;
		topIndex = Math.max(0, Math.min(topIndex, maxTop));
		ScrollBar vBar = super.getVerticalBar();
		if (vBar != null) {
			if (maxTop > 0) {
				int page = Math.max(1, fit);
				vBar.setValues(topIndex, 0, rows.size(), page, 1, page);
				vBar.setVisible(true);
			} else {
				// 隐藏时也把范围缩到只有 0，程序设滚动条位置时不会滚走
				vBar.setValues(0, 0, 1, 1, 1, 1);
				vBar.setVisible(false);
			}
		}
		int contentWidth = itemHeaderWidth + columnsWidth();
		hOffset = Math.max(0, Math.min(hOffset, contentWidth - area.width));
		ScrollBar hBar = getHorizontalBar();
		if (hBar != null) {
			if (contentWidth > area.width && area.width > 0) {
				hBar.setValues(hOffset, 0, contentWidth, area.width, 10, area.width);
				hBar.setVisible(true);
			} else {
				hBar.setValues(0, 0, 1, 1, 1, 1);
				hBar.setVisible(false);
			}
		} else {
			hOffset = 0;
		}
	}

	private List<Integer> columnWidths() {
		List<Integer> widths = new ArrayList<Integer>();
		for (GridColumn column : columns) {
			widths.add(column.drawWidth());
		}
		return widths;
	}

	private int columnsWidth() {
		int width = 0;
		for (GridColumn column : columns) {
			if (column.visible()) {
				width += column.drawWidth();
			}
		}
		return width;
	}

	/** 滚动到让这一行整行显示出来（表格还没有大小时不滚动） */
	private void showItem(GridItem item) {
		if (item == null) {
			return;
		}
		ensureLayout();
		int row = shownRows().indexOf(item);
		if (row < 0) {
			return;
		}
		if (row < topIndex) {
			topIndex = row;
		} else {
			GC gc = newGC();
			try {
				int available = getClientArea().height - headerHeight(gc);
				if (available <= 0) {
					return;
				}
				int total = 0;
				for (int i = topIndex; i <= row; i++) {
					total += rowHeight(shownRows.get(i), gc);
				}
				while (total > available && topIndex < row) {
					total -= rowHeight(shownRows.get(topIndex), gc);
					topIndex++;
				}
			} finally {
				gc.dispose();
			}
		}
		ScrollBar vBar = super.getVerticalBar();
		if (vBar != null) {
			vBar.setSelection(topIndex);
		}
	}

	/** 行高：自动行高时按自动换行列折出的行数算（缓存到列宽、行高设定或行的内容变化为止） */
	int rowHeight(GridItem item, GC gc) {
		if (!autoHeight) {
			return itemHeight;
		}
		if (item.cachedLayout == layoutVersion && item.cachedHeight >= 0) {
			return item.cachedHeight;
		}
		int height = itemHeight;
		int lineHeight = gc.getFontMetrics().getHeight();
		for (int[] cell : cells(item)) {
			if (columns.get(cell[0]).wordWrap()) {
				CellLayout layout = layoutCell(gc, item, cell[0], 0, 0, cell[2], itemHeight);
				int lines = wrap(gc, item.cell(cell[0]).text, layout.textWidth).size();
				height = Math.max(height, lines * lineHeight + 2 * PADDING);
			}
		}
		item.cachedHeight = height;
		item.cachedLayout = layoutVersion;
		return height;
	}

	private int lineHeight(GC gc) {
		return gc.getFontMetrics().getHeight();
	}

	/** 列组标题一层的高度，没有列组或不显示表头时为 0 */
	private int groupRowHeight(GC gc) {
		if (!headerVisible || columnGroups.isEmpty()) {
			return 0;
		}
		return lineHeight(gc) + 2 * PADDING + 2;
	}

	/** 表头高度（不显示表头时为 0） */
	int headerHeight(GC gc) {
		if (!headerVisible) {
			return 0;
		}
		int lines = 1;
		if (wordWrapHeader) {
			for (GridColumn column : columns) {
				if (column.visible()) {
					lines = Math.max(lines, wrap(gc, column.getText(), column.drawWidth() - 2 * PADDING).size());
				}
			}
		}
		return groupRowHeight(gc) + lines * lineHeight(gc) + 2 * PADDING + 2;
	}

	/** 一行中画出的单元格：{列序号, 左边（相对第一列）, 宽度}；跨列的单元格宽度含所跨各列，被跨过的列不再单独列出 */
	List<int[]> cells(GridItem item) {
		List<int[]> cells = new ArrayList<int[]>();
		int x = 0;
		for (int c = 0; c < columns.size(); c++) {
			GridColumn column = columns.get(c);
			if (!column.visible()) {
				continue;
			}
			int start = c;
			int width = column.drawWidth();
			int span = item.cell(c).columnSpan;
			while (span > 0 && c + 1 < columns.size()) {
				c++;
				if (columns.get(c).visible()) {
					width += columns.get(c).drawWidth();
					span--;
				}
			}
			cells.add(new int[] { start, x, width });
			x += width;
		}
		return cells;
	}

	/** 单元格中各部分的位置 */
	static class CellLayout {
		/** 展开、折叠按钮（有子行时） */
		Rectangle toggle;
		/** 勾选框（勾选框列中且显示勾选框时） */
		Rectangle check;
		Rectangle image;
		int textX;
		int textWidth;
	}

	/** 单元格的内容：树形缩进与展开按钮、勾选框、图片、文字；不自动换行的列按对齐方式摆放整块内容 */
	CellLayout layoutCell(GC gc, GridItem item, int columnIndex, int x, int y, int width, int height) {
		GridColumn column = columns.get(columnIndex);
		GridItem.Cell cell = item.cell(columnIndex);
		CellLayout layout = new CellLayout();
		int left = x + PADDING;
		int right = x + width - PADDING;
		int middle = y + height / 2;
		boolean tree = column.tree();
		boolean showCheck = column.check() && cell.checkVisible;
		Image image = cell.image != null && !cell.image.isDisposed() ? cell.image : null;
		Rectangle imageBounds = image != null ? image.getBounds() : null;
		int start = left;
		if (!tree && !column.wordWrap() && column.alignment() != SWT.LEFT) {
			int content = cell.text.isEmpty() ? 0 : gc.textExtent(cell.text).x;
			if (showCheck) {
				content += CHECK_SIZE + (content > 0 || imageBounds != null ? PADDING : 0);
			}
			if (imageBounds != null) {
				content += imageBounds.width + (cell.text.isEmpty() ? 0 : PADDING);
			}
			if (content < right - left) {
				start = column.alignment() == SWT.CENTER ? left + (right - left - content) / 2 : right - content;
			}
		}
		int cx = start;
		if (tree) {
			cx += item.level() * INDENT;
			if (!item.children().isEmpty()) {
				layout.toggle = new Rectangle(cx, middle - TOGGLE / 2, TOGGLE, TOGGLE);
			}
			cx += TOGGLE;
		}
		if (showCheck) {
			layout.check = new Rectangle(cx, middle - CHECK_SIZE / 2, CHECK_SIZE, CHECK_SIZE);
			cx += CHECK_SIZE + PADDING;
		}
		if (imageBounds != null) {
			layout.image = new Rectangle(cx, middle - imageBounds.height / 2, imageBounds.width, imageBounds.height);
			cx += imageBounds.width + PADDING;
		}
		layout.textX = cx;
		layout.textWidth = Math.max(0, right - cx);
		return layout;
	}

	/** 按宽度把文字折成几行（逐字折行，遇换行符另起一行） */
	static List<String> wrap(GC gc, String text, int width) {
		List<String> lines = new ArrayList<String>();
		for (String paragraph : text.split("\r?\n", -1)) {
			StringBuilder line = new StringBuilder();
			int lineWidth = 0;
			for (int i = 0; i < paragraph.length(); i++) {
				char ch = paragraph.charAt(i);
				int charWidth = gc.textExtent(String.valueOf(ch)).x;
				if (line.length() > 0 && lineWidth + charWidth > width) {
					lines.add(line.toString());
					line.setLength(0);
					lineWidth = 0;
				}
				line.append(ch);
				lineWidth += charWidth;
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/** 放不下时截短并以“...”结尾 */
	private static String shorten(GC gc, String text, int width) {
		if (gc.textExtent(text).x <= width) {
			return text;
		}
		for (int end = text.length() - 1; end > 0; end--) {
			String s = text.substring(0, end) + "...";
			if (gc.textExtent(s).x <= width) {
				return s;
			}
		}
		return "";
	}

	// ======================== 鼠标 ========================

	/** 坐标处的行、单元格与部位 */
	static class Hit {
		GridItem item;
		int column = -1;
		boolean toggle;
		boolean check;
	}

	/** 坐标处是哪一行的哪一格、是否点在展开按钮或勾选框上；不在任何行上时为 null */
	Hit hitTest(int x, int y) {
		ensureLayout();
		GC gc = newGC();
		try {
			int rowY = headerHeight(gc);
			if (y < rowY) {
				return null;
			}
			List<GridItem> rows = shownRows();
			int clientHeight = getClientArea().height;
			for (int i = topIndex; i < rows.size() && rowY < clientHeight; i++) {
				GridItem item = rows.get(i);
				int height = rowHeight(item, gc);
				if (y < rowY + height) {
					Hit hit = new Hit();
					hit.item = item;
					if (x < itemHeaderWidth) {
						return hit;
					}
					for (int[] cell : cells(item)) {
						int cellX = itemHeaderWidth - hOffset + cell[1];
						if (x >= cellX && x < cellX + cell[2]) {
							hit.column = cell[0];
							CellLayout layout = layoutCell(gc, item, cell[0], cellX, rowY, cell[2], height);
							hit.toggle = layout.toggle != null && layout.toggle.contains(x, y);
							hit.check = layout.check != null && layout.check.contains(x, y);
						}
					}
					return hit;
				}
				rowY += height;
			}
			return null;
		} finally {
			gc.dispose();
		}
	}

	/** 第 column 列单元格在表格中的位置（行不显示或列不显示时为 null） */
	Rectangle getCellBounds(GridItem item, int column) {
		ensureLayout();
		GC gc = newGC();
		try {
			int rowY = headerHeight(gc);
			List<GridItem> rows = shownRows();
			for (int i = topIndex; i < rows.size(); i++) {
				int height = rowHeight(rows.get(i), gc);
				if (rows.get(i) == item) {
					for (int[] cell : cells(item)) {
						if (cell[0] == column) {
							return new Rectangle(itemHeaderWidth - hOffset + cell[1], rowY, cell[2], height);
						}
					}
					return null;
				}
				rowY += height;
			}
			return null;
		} finally {
			gc.dispose();
		}
	}

	/** 单元格内容的位置（展开按钮、勾选框、图片、文字），行不显示或列不显示时为 null */
	CellLayout getCellLayout(GridItem item, int column) {
		Rectangle bounds = getCellBounds(item, column);
		if (bounds == null) {
			return null;
		}
		GC gc = newGC();
		try {
			return layoutCell(gc, item, column, bounds.x, bounds.y, bounds.width, bounds.height);
		} finally {
			gc.dispose();
		}
	}

	private void mouseDown(Event e) {
		if (e.button != 1 && e.button != 3) {
			return;
		}
		Hit hit = hitTest(e.x, e.y);
		if (hit == null) {
			return;
		}
		GridItem item = hit.item;
		if (e.button == 1 && hit.toggle) {
			item.setExpanded(!item.isExpanded());
			return;
		}
		if (e.button == 1 && hit.check && item.cell(hit.column).checkable) {
			item.setChecked(hit.column, !item.getChecked(hit.column));
			Event event = new Event();
			event.item = item;
			event.detail = SWT.CHECK;
			event.index = hit.column;
			notifyListeners(SWT.Selection, event);
			return;
		}
		setFocus();
		selectedItem = item;
		showItem(item);
		redraw();
		Event event = new Event();
		event.item = item;
		event.button = e.button;
		event.x = e.x;
		event.y = e.y;
		event.stateMask = e.stateMask;
		notifyListeners(SWT.Selection, event);
	}

	/** 鼠标下单元格的提示文字 */
	private void mouseMove(Event e) {
		Hit hit = hitTest(e.x, e.y);
		String tip = hit != null && hit.column >= 0 ? hit.item.cell(hit.column).toolTipText : null;
		if (!Objects.equals(tip, toolTip)) {
			toolTip = tip;
			setToolTipText(tip);
		}
	}

	// ======================== 绘制 ========================

	private void paint(GC gc) {
		ensureLayout();
		Rectangle area = getClientArea();
		gc.setFont(getFont());
		gc.setBackground(background);
		gc.fillRectangle(area);
		int headerHeight = headerHeight(gc);
		int x0 = itemHeaderWidth - hOffset;
		List<GridItem> rows = shownRows();
		int y = headerHeight;
		for (int i = topIndex; i < rows.size() && y < area.height; i++) {
			GridItem item = rows.get(i);
			int height = rowHeight(item, gc);
			paintRow(gc, item, x0, y, height, area.width);
			if (itemHeaderWidth > 0) {
				paintRowHeader(gc, i + 1, y, height);
			}
			y += height;
		}
		if (headerHeight > 0) {
			paintHeader(gc, x0, headerHeight, area.width);
		}
	}

	private void paintRow(GC gc, GridItem item, int x0, int y, int height, int clientWidth) {
		List<int[]> cells = cells(item);
		int rowRight = x0;
		if (!cells.isEmpty()) {
			int[] last = cells.get(cells.size() - 1);
			rowRight = x0 + last[1] + last[2];
		}
		if (item == selectedItem) {
			gc.setBackground(selectionBackground);
			gc.fillRectangle(itemHeaderWidth, y, Math.max(rowRight, clientWidth) - itemHeaderWidth, height);
		}
		for (int[] cell : cells) {
			int cellX = x0 + cell[1];
			int cellWidth = cell[2];
			if (cellX + cellWidth <= itemHeaderWidth || cellX >= clientWidth) {
				continue;
			}
			int clipX = Math.max(cellX, itemHeaderWidth);
			gc.setClipping(clipX, y, cellX + cellWidth - clipX, height);
			paintCell(gc, item, cell[0], cellX, y, cellWidth, height);
			gc.setClipping((Rectangle) null);
			if (linesVisible) {
				gc.setForeground(lineColor);
				gc.drawLine(cellX + cellWidth - 1, y, cellX + cellWidth - 1, y + height - 1);
			}
		}
		if (linesVisible && rowRight > itemHeaderWidth) {
			gc.setForeground(lineColor);
			gc.drawLine(itemHeaderWidth, y + height - 1, rowRight - 1, y + height - 1);
		}
	}

	private void paintCell(GC gc, GridItem item, int columnIndex, int x, int y, int width, int height) {
		GridColumn column = columns.get(columnIndex);
		GridItem.Cell cell = item.cell(columnIndex);
		CellLayout layout = layoutCell(gc, item, columnIndex, x, y, width, height);
		if (column.tree()) {
			if (treeLinesVisible) {
				paintTreeLines(gc, item, x + PADDING, y, height);
			}
			if (layout.toggle != null) {
				paintToggle(gc, column, item.isExpanded(), layout.toggle);
			}
		}
		if (layout.check != null) {
			paintCheck(gc, layout.check, cell.checked, cell.grayed);
		}
		if (layout.image != null) {
			gc.drawImage(cell.image, layout.image.x, layout.image.y);
		}
		gc.setForeground(cell.foreground != null ? cell.foreground : getForeground());
		int lineHeight = lineHeight(gc);
		if (column.wordWrap()) {
			List<String> lines = wrap(gc, cell.text, layout.textWidth);
			int textY = y + Math.max(PADDING, (height - lines.size() * lineHeight) / 2);
			for (String line : lines) {
				int lineX = layout.textX;
				int lineWidth = gc.textExtent(line).x;
				if (column.alignment() == SWT.CENTER) {
					lineX += Math.max(0, (layout.textWidth - lineWidth) / 2);
				} else if (column.alignment() == SWT.RIGHT) {
					lineX += Math.max(0, layout.textWidth - lineWidth);
				}
				gc.drawText(line, lineX, textY, true);
				textY += lineHeight;
			}
		} else if (!cell.text.isEmpty()) {
			gc.drawText(shorten(gc, cell.text, layout.textWidth), layout.textX, y + (height - lineHeight) / 2, true);
		}
	}

	/** 树形连线：从父行的按钮往下、再横到本行；祖先后面还有同级行时画一条穿过本行的竖线 */
	private void paintTreeLines(GC gc, GridItem item, int left, int y, int height) {
		int level = item.level();
		if (level == 0) {
			return;
		}
		gc.setForeground(treeLineColor);
		gc.setLineStyle(SWT.LINE_DOT);
		int middle = y + height / 2;
		int parentX = left + (level - 1) * INDENT + TOGGLE / 2;
		gc.drawLine(parentX, y, parentX, item.hasNextSibling() ? y + height : middle);
		int end = left + level * INDENT + (item.children().isEmpty() ? TOGGLE / 2 : 2);
		gc.drawLine(parentX, middle, end, middle);
		GridItem ancestor = item.getParentItem();
		for (int l = level - 1; l >= 1 && ancestor != null; l--) {
			if (ancestor.hasNextSibling()) {
				int ancestorX = left + (l - 1) * INDENT + TOGGLE / 2;
				gc.drawLine(ancestorX, y, ancestorX, y + height);
			}
			ancestor = ancestor.getParentItem();
		}
		gc.setLineStyle(SWT.LINE_SOLID);
	}

	/** 展开、折叠按钮：列设了图片时画图片，否则画 +、- 方框 */
	private void paintToggle(GC gc, GridColumn column, boolean expanded, Rectangle bounds) {
		Image pic = column.togglePic(expanded);
		if (pic != null && !pic.isDisposed()) {
			Rectangle picBounds = pic.getBounds();
			gc.drawImage(pic, bounds.x + (bounds.width - picBounds.width) / 2, bounds.y + (bounds.height - picBounds.height) / 2);
			return;
		}
		int size = 9;
		int bx = bounds.x + (bounds.width - size) / 2;
		int by = bounds.y + (bounds.height - size) / 2;
		gc.setBackground(background);
		gc.fillRectangle(bx, by, size, size);
		gc.setForeground(checkBorderColor);
		gc.drawRectangle(bx, by, size - 1, size - 1);
		gc.drawLine(bx + 2, by + size / 2, bx + size - 3, by + size / 2);
		if (!expanded) {
			gc.drawLine(bx + size / 2, by + 2, bx + size / 2, by + size - 3);
		}
	}

	/** 勾选框：灰色的为部分选中或不可改 */
	private void paintCheck(GC gc, Rectangle bounds, boolean checked, boolean grayed) {
		gc.setBackground(grayed ? grayedBackground : background);
		gc.fillRectangle(bounds);
		gc.setForeground(checkBorderColor);
		gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		if (checked) {
			gc.setForeground(grayed ? grayedMarkColor : checkMarkColor);
			gc.setLineWidth(2);
			gc.drawPolyline(new int[] { bounds.x + 3, bounds.y + 6, bounds.x + 5, bounds.y + 9, bounds.x + 10, bounds.y + 3 });
			gc.setLineWidth(1);
		}
	}

	private void paintRowHeader(GC gc, int number, int y, int height) {
		gc.setBackground(headerBackground);
		gc.fillRectangle(0, y, itemHeaderWidth, height);
		gc.setForeground(headerLineColor);
		gc.drawLine(itemHeaderWidth - 1, y, itemHeaderWidth - 1, y + height - 1);
		gc.drawLine(0, y + height - 1, itemHeaderWidth - 1, y + height - 1);
		String text = String.valueOf(number);
		Point extent = gc.textExtent(text);
		gc.setForeground(getForeground());
		gc.drawText(text, (itemHeaderWidth - extent.x) / 2, y + (height - extent.y) / 2, true);
	}

	private void paintHeader(GC gc, int x0, int headerHeight, int clientWidth) {
		int groupHeight = groupRowHeight(gc);
		gc.setBackground(headerBackground);
		gc.fillRectangle(0, 0, clientWidth, headerHeight);
		int x = x0;
		for (GridColumn column : columns) {
			if (!column.visible()) {
				continue;
			}
			int width = column.drawWidth();
			int top = column.group() != null ? groupHeight : 0;
			paintHeaderCell(gc, column.getText(), column.alignment(), x, top, width, headerHeight - top);
			x += width;
		}
		for (GridColumnGroup group : columnGroups) {
			int groupX = -1;
			int groupWidth = 0;
			int cx = x0;
			for (GridColumn column : columns) {
				if (!column.visible()) {
					continue;
				}
				if (column.group() == group) {
					if (groupX < 0) {
						groupX = cx;
					}
					groupWidth += column.drawWidth();
				}
				cx += column.drawWidth();
			}
			if (groupWidth > 0) {
				paintHeaderCell(gc, group.getText(), SWT.CENTER, groupX, 0, groupWidth, groupHeight);
			}
		}
		if (itemHeaderWidth > 0) {
			gc.setBackground(headerBackground);
			gc.fillRectangle(0, 0, itemHeaderWidth, headerHeight);
			gc.setForeground(headerLineColor);
			gc.drawLine(itemHeaderWidth - 1, 0, itemHeaderWidth - 1, headerHeight - 1);
		}
		gc.setForeground(headerLineColor);
		gc.drawLine(0, headerHeight - 1, clientWidth, headerHeight - 1);
	}

	private void paintHeaderCell(GC gc, String text, int alignment, int x, int y, int width, int height) {
		gc.setClipping(x, y, width, height);
		gc.setForeground(getForeground());
		int lineHeight = lineHeight(gc);
		int textWidth = width - 2 * PADDING;
		List<String> lines = wordWrapHeader ? wrap(gc, text, textWidth) : List.of(shorten(gc, text, textWidth));
		int textY = y + Math.max(1, (height - lines.size() * lineHeight) / 2);
		for (String line : lines) {
			int lineWidth = gc.textExtent(line).x;
			int lineX = x + PADDING;
			if (alignment == SWT.CENTER) {
				lineX += Math.max(0, (textWidth - lineWidth) / 2);
			} else if (alignment == SWT.RIGHT) {
				lineX += Math.max(0, textWidth - lineWidth);
			}
			gc.drawText(line, lineX, textY, true);
			textY += lineHeight;
		}
		gc.setClipping((Rectangle) null);
		gc.setForeground(headerLineColor);
		gc.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		gc.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}
}
