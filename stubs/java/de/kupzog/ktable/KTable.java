/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中的 KTable 表格控件。
 * KTable 没有哪个仓库提供；这里是在 SWT Canvas 上自己画的小实现，只有程序用到的成员。
 */
package de.kupzog.ktable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

import de.kupzog.ktable.editors.KTableCellEditorButton;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.DefaultCellRenderer;

/**
 * 表格：按模型（CommonKtableCModel）画出固定行（表头，不随竖直滚动）、固定列（不随水平滚动）与内容单元格，
 * 可竖直、水平滚动；鼠标左键点内容单元格选中它所在的行并通知 KTableCellSelectionListener，
 * 点固定单元格只通知；右键通知 KTableCellMouseRightListener。
 * <p>
 * 单元格有编辑器时，单击（编辑器 setSingleClickEdit(true)）或双击打开文本框、下拉框，结束后值交给模型；
 * 按钮单元格（KTableCellEditorButton）单击即执行其动作。
 * <p>
 * 列宽：模型设了的用设定值，没设的按内容算（最多 300），都限在最小、最大列宽之间；表格比各列宽时，
 * 多出的宽度 setAutoComputerSurplusWidth(true)（默认）时平均分给未到最大列宽的列，false 时都给最后一列。
 * 行高：模型的行高，自动换行的单元格内容多时加高该行。
 * <p>
 * 构造时的样式中只用 SWT.H_SCROLL、SWT.V_SCROLL、SWT.BORDER，其余（KTable 自己的样式位）不用。
 */
public class KTable extends Canvas {

	/** 按内容算列宽时的最大值 */
	private static final int MAX_AUTO_WIDTH = 300;
	private static final Color BACKGROUND = new Color(255, 255, 255);

	private CommonKtableCModel model;
	private boolean autoComputerSurplusWidth = true;
	/** 各列宽、各行高（含固定的） */
	private int[] columnWidths = new int[0];
	private int[] rowHeights = new int[0];
	/** 各列左边、各行上边在不滚动时的位置 */
	private int[] columnX = new int[0];
	private int[] rowY = new int[0];
	private int fixedWidth;
	private int fixedHeight;
	/** 行、列、内容或大小变了，列宽、行高与滚动条要重算（推迟到绘制或要用到时） */
	private boolean layoutDirty = true;
	/** 滚动的像素 */
	private int hOffset;
	private int vOffset;
	/** 选中的单元格 */
	private int curCol = -1;
	private int curRow = -1;
	/** 按下左键时的内容单元格，抬起时仍在此格才算单击 */
	private Point downCell;
	/** 打开着的编辑器 */
	private KTableCellEditor cellEditor;
	/** 固定单元格（表头）用的粗体 */
	private Font fixedFont;

	private final List<KTableCellSelectionListener> selectionListeners = new ArrayList<KTableCellSelectionListener>();
	private final List<KTableCellMouseRightListener> mouseRightListeners = new ArrayList<KTableCellMouseRightListener>();

	public KTable(Composite parent, int style) {
		super(parent, (style & (SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER)) | SWT.DOUBLE_BUFFERED);
		setBackground(BACKGROUND);
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> redraw());
		// Only mouse events are handled here, so arrow keys never move the selected cell. KTable
		// itself moves the focused cell with the arrow keys.
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.MouseUp, this::mouseUp);
		addListener(SWT.MouseDoubleClick, this::mouseDoubleClick);
		addListener(SWT.Dispose, e -> {
			if (fixedFont != null) {
				fixedFont.dispose();
			}
		});
		listenScrollBar(getVerticalBar(), value -> vOffset = value);
		listenScrollBar(getHorizontalBar(), value -> hOffset = value);
	}

	/** 滚动条先隐藏（内容放不下时才显示）；拖动时记下滚动位置（setOffset）再重画 */
	private void listenScrollBar(final ScrollBar bar, final IntConsumer setOffset) {
		if (bar != null) {
			bar.setVisible(false);
			bar.addListener(SWT.Selection, e -> {
				setOffset.accept(bar.getSelection());
				scrolled();
			});
		}
	}

	// ======================== 程序调用 ========================

	/** 设表格模型：关闭编辑、清除选中、回到顶部 */
	public void setModel(CommonKtableCModel model) {
		checkWidget();
		closeCellEditor();
		this.model = model;
		curCol = -1;
		curRow = -1;
		hOffset = 0;
		vOffset = 0;
		redraw();
	}

	/** 多出的宽度平均分给各列（true）或都给最后一列（false） */
	public void setAutoComputerSurplusWidth(boolean autoComputerSurplusWidth) {
		checkWidget();
		this.autoComputerSurplusWidth = autoComputerSurplusWidth;
		redraw();
	}

	/** 立即按模型与内容重算列宽、行高 */
	public void autoComputerColumnWidth() {
		checkWidget();
		layoutDirty = true;
		ensureLayout();
		super.redraw();
	}

	/** 模型内容变了：重算列宽、行高后重画 */
	@Override
	public void redraw() {
		layoutDirty = true;
		super.redraw();
	}

	public boolean isFixedCell(int col, int row) {
		return model != null && model.isFixedCell(col, row);
	}

	/** 选中的行（含固定行的序号），未选时为 -1 */
	public int getCurRow() {
		return curRow;
	}

	/** 选中单元格（限在表格的行列内），scroll 时滚动到能看见它；不通知监听器 */
	public void setSelection(int col, int row, boolean scroll) {
		checkWidget();
		if (model == null) {
			return;
		}
		curCol = limitIndex(col, model.getColumnCount());
		curRow = limitIndex(row, model.getRowCount());
		if (scroll && curCol >= 0 && curRow >= 0) {
			showCell(curCol, curRow);
		}
		redraw();
	}

	/** 结束打开着的编辑并把改过的值交给模型（保存前调） */
	public void closeCellEditor() {
		checkWidget();
		if (cellEditor != null) {
			KTableCellEditor editor = cellEditor;
			cellEditor = null;
			editor.close(true);
		}
	}

	public void addCellSelectionListener(KTableCellSelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void addCellMouseRightListener(KTableCellMouseRightListener listener) {
		mouseRightListeners.add(listener);
	}

	// ======================== 编辑器调用 ========================

	/** 编辑器要结束编辑（回车、Esc、失去焦点、选了下拉项）；已结束的不再处理 */
	void editorDone(KTableCellEditor editor, boolean save) {
		if (cellEditor == editor) {
			cellEditor = null;
			editor.close(save);
		}
	}

	/** 编辑后的值交给模型，再重画 */
	void cellEdited(int col, int row, Object value) {
		model.setContentAt(col, row, value);
		if (!isDisposed()) {
			redraw();
		}
	}

	/** 单元格在表格上的区域（含右边、下边的格线），按当前的滚动位置 */
	Rectangle getCellRect(int col, int row) {
		ensureLayout();
		int x = columnX[col];
		if (col >= model.getFixedColumnCount()) {
			x -= hOffset;
		}
		int y = rowY[row];
		if (row >= model.getFixedRowCount()) {
			y -= vOffset;
		}
		return new Rectangle(x, y, columnWidths[col], rowHeights[row]);
	}

	// ======================== 鼠标 ========================

	private void mouseDown(Event e) {
		downCell = null;
		if (model == null) {
			return;
		}
		Point cell = getCellAt(e.x, e.y);
		if (e.button == 3) {
			for (KTableCellMouseRightListener listener : new ArrayList<KTableCellMouseRightListener>(mouseRightListeners)) {
				if (cell != null) {
					listener.cellMouseRightClick(cell.x, cell.y, getCellRect(cell.x, cell.y));
				} else {
					listener.mouseRightClick(new Rectangle(e.x, e.y, 0, 0));
				}
			}
			return;
		}
		if (e.button != 1) {
			return;
		}
		closeCellEditor();
		if (cell == null || isDisposed()) {
			return;
		}
		if (model.isFixedCell(cell.x, cell.y)) {
			for (KTableCellSelectionListener listener : new ArrayList<KTableCellSelectionListener>(selectionListeners)) {
				listener.fixedCellSelected(cell.x, cell.y, e.stateMask);
			}
			return;
		}
		curCol = cell.x;
		curRow = cell.y;
		showCell(curCol, curRow);
		super.redraw();
		downCell = cell;
		for (KTableCellSelectionListener listener : new ArrayList<KTableCellSelectionListener>(selectionListeners)) {
			listener.cellSelected(cell.x, cell.y, e.stateMask);
		}
	}

	/** 在按下的内容单元格上抬起左键：单击编辑的编辑器打开，按钮单元格执行动作 */
	private void mouseUp(Event e) {
		Point down = downCell;
		downCell = null;
		if (e.button != 1 || down == null || model == null || !down.equals(getCellAt(e.x, e.y))) {
			return;
		}
		Object editor = model.getCellEditor(down.x, down.y);
		if (editor instanceof KTableCellEditorButton) {
			((KTableCellEditorButton) editor).click(down.y, down.x);
		} else if (editor instanceof KTableCellEditor && ((KTableCellEditor) editor).isSingleClickEdit()) {
			openCellEditor((KTableCellEditor) editor, down.x, down.y);
		}
	}

	/** 双击内容单元格：双击编辑的编辑器打开 */
	private void mouseDoubleClick(Event e) {
		if (e.button != 1 || model == null || cellEditor != null) {
			return;
		}
		Point cell = getCellAt(e.x, e.y);
		if (cell == null || model.isFixedCell(cell.x, cell.y)) {
			return;
		}
		Object editor = model.getCellEditor(cell.x, cell.y);
		if (editor instanceof KTableCellEditor && !((KTableCellEditor) editor).isSingleClickEdit()) {
			openCellEditor((KTableCellEditor) editor, cell.x, cell.y);
		}
	}

	private void openCellEditor(KTableCellEditor editor, int col, int row) {
		showCell(col, row);
		cellEditor = editor;
		editor.open(this, col, row, getEditorBounds(col, row), model.getContentAt(col, row));
	}

	/** 打开着的编辑控件移到它的单元格（表格滚动、列宽行高改变后） */
	private void moveCellEditor() {
		if (cellEditor != null) {
			cellEditor.setBounds(getEditorBounds(cellEditor.getColumn(), cellEditor.getRow()));
		}
	}

	/** 编辑控件的位置：单元格去掉格线 */
	private Rectangle getEditorBounds(int col, int row) {
		Rectangle rect = getCellRect(col, row);
		return new Rectangle(rect.x, rect.y, rect.width - 1, rect.height - 1);
	}

	/** 表格上某点所在的单元格（x 为列、y 为行），不在单元格上时为 null */
	private Point getCellAt(int x, int y) {
		ensureLayout();
		int col = findIndex(x, columnX, columnWidths, model.getFixedColumnCount(), fixedWidth, hOffset);
		int row = findIndex(y, rowY, rowHeights, model.getFixedRowCount(), fixedHeight, vOffset);
		return col < 0 || row < 0 ? null : new Point(col, row);
	}

	/** 某位置所在的列（或行）：固定部分不随滚动 */
	private static int findIndex(int pos, int[] starts, int[] sizes, int fixedCount, int fixedSize, int offset) {
		if (pos < 0) {
			return -1;
		}
		int from = 0;
		int to = fixedCount;
		if (pos >= fixedSize) {
			pos += offset;
			from = fixedCount;
			to = starts.length;
		}
		for (int i = from; i < to; i++) {
			if (pos >= starts[i] && pos < starts[i] + sizes[i]) {
				return i;
			}
		}
		return -1;
	}

	// ======================== 排列、滚动 ========================

	private void ensureLayout() {
		if (layoutDirty) {
			layoutDirty = false;
			computeLayout();
		}
	}

	/** 重算列宽、行高、位置与滚动条 */
	private void computeLayout() {
		int cols = model == null ? 0 : model.getColumnCount();
		int rows = model == null ? 0 : model.getRowCount();
		columnWidths = new int[cols];
		rowHeights = new int[rows];
		if (model != null) {
			GC gc = new GC(this);
			for (int col = 0; col < cols; col++) {
				int width = model.getColumnWidth(col);
				if (width <= 0) {
					width = measureColumn(gc, col, rows);
				}
				columnWidths[col] = limitWidth(col, width);
			}
			spreadSurplusWidth(getClientArea().width - sum(columnWidths, 0, cols));
			for (int row = 0; row < rows; row++) {
				int height = model.getRowHeight(row);
				for (int col = 0; col < cols; col++) {
					DefaultCellRenderer renderer = model.getCellRenderer(col, row);
					gc.setFont(getCellFont(col, row));
					height = Math.max(height, renderer.getPreferredHeight(gc, columnWidths[col], model.getContentAt(col, row), model.getCellImage(col, row)));
				}
				rowHeights[row] = height;
			}
			gc.dispose();
		}
		columnX = starts(columnWidths);
		rowY = starts(rowHeights);
		fixedWidth = model == null ? 0 : sum(columnWidths, 0, model.getFixedColumnCount());
		fixedHeight = model == null ? 0 : sum(rowHeights, 0, model.getFixedRowCount());
		if (model != null) {
			curRow = Math.min(curRow, rows - 1);
			curCol = Math.min(curCol, cols - 1);
		}
		updateScrollBars();
		moveCellEditor();
	}

	/** 按内容算的列宽：该列各单元格中最宽的，最多 MAX_AUTO_WIDTH */
	private int measureColumn(GC gc, int col, int rows) {
		int width = 0;
		for (int row = 0; row < rows; row++) {
			gc.setFont(getCellFont(col, row));
			width = Math.max(width, model.getCellRenderer(col, row).getPreferredWidth(gc, model.getContentAt(col, row), model.getCellImage(col, row)));
		}
		return Math.min(width, MAX_AUTO_WIDTH);
	}

	private int limitWidth(int col, int width) {
		int max = model.getColumnMaxWidth(col);
		if (max > 0) {
			width = Math.min(width, max);
		}
		return Math.max(width, model.getColumnMinWidth(col));
	}

	/** 表格比各列宽时把多出的宽度分给各列 */
	private void spreadSurplusWidth(int surplus) {
		int cols = columnWidths.length;
		if (surplus <= 0 || cols == 0) {
			return;
		}
		if (!autoComputerSurplusWidth) {
			columnWidths[cols - 1] += surplus;
			return;
		}
		// 平均分给还没到最大列宽的列，到了最大的不再分
		while (surplus > 0) {
			List<Integer> open = new ArrayList<Integer>();
			for (int col = 0; col < cols; col++) {
				int max = model.getColumnMaxWidth(col);
				if (max <= 0 || columnWidths[col] < max) {
					open.add(col);
				}
			}
			if (open.isEmpty()) {
				return;
			}
			int share = Math.max(1, surplus / open.size());
			for (int col : open) {
				int max = model.getColumnMaxWidth(col);
				int add = Math.min(share, surplus);
				if (max > 0) {
					add = Math.min(add, max - columnWidths[col]);
				}
				columnWidths[col] += add;
				surplus -= add;
				if (surplus == 0) {
					return;
				}
			}
		}
	}

	private void updateScrollBars() {
		Rectangle area = getClientArea();
		vOffset = updateScrollBar(getVerticalBar(), vOffset, sum(rowHeights, 0, rowHeights.length) - fixedHeight, Math.max(1, area.height - fixedHeight));
		hOffset = updateScrollBar(getHorizontalBar(), hOffset, sum(columnWidths, 0, columnWidths.length) - fixedWidth, Math.max(1, area.width - fixedWidth));
	}

	/**
	 * 一个方向的滚动条：滚动位置限在内容之内，内容比可见部分长时才显示
	 * @param content 可滚动内容的长度（不含固定部分）
	 * @param view 可见部分的长度
	 * @return 限过的滚动位置
	 */
	private static int updateScrollBar(ScrollBar bar, int offset, int content, int view) {
		offset = Math.max(0, Math.min(offset, content - view));
		if (bar != null) {
			bar.setValues(offset, 0, Math.max(1, content), Math.min(view, Math.max(1, content)), 20, view);
			bar.setVisible(content > view);
		}
		return offset;
	}

	/** 滚动到能看见单元格（固定的不用滚） */
	private void showCell(int col, int row) {
		ensureLayout();
		Rectangle area = getClientArea();
		if (row >= model.getFixedRowCount()) {
			vOffset = scrollInto(rowY[row] - fixedHeight, rowHeights[row], vOffset, area.height - fixedHeight);
		}
		if (col >= model.getFixedColumnCount()) {
			hOffset = scrollInto(columnX[col] - fixedWidth, columnWidths[col], hOffset, area.width - fixedWidth);
		}
		updateScrollBars();
		moveCellEditor();
	}

	private static int scrollInto(int start, int size, int offset, int view) {
		if (start < offset) {
			return start;
		}
		if (start + size > offset + view) {
			return Math.min(start, start + size - view);
		}
		return offset;
	}

	/** 滚动条动了：编辑控件跟着单元格走 */
	private void scrolled() {
		moveCellEditor();
		super.redraw();
	}

	// ======================== 绘制 ========================

	private void paint(GC gc) {
		ensureLayout();
		Rectangle area = getClientArea();
		gc.setBackground(getBackground());
		gc.fillRectangle(area);
		if (model == null) {
			return;
		}
		int cols = model.getColumnCount();
		int rows = model.getRowCount();
		int fixedCols = model.getFixedColumnCount();
		int fixedRows = model.getFixedRowCount();
		// 内容、固定列、固定行、左上角依次画，后画的盖住滚到下面的
		paintCells(gc, fixedCols, cols, fixedRows, rows, new Rectangle(fixedWidth, fixedHeight, area.width - fixedWidth, area.height - fixedHeight));
		paintCells(gc, 0, fixedCols, fixedRows, rows, new Rectangle(0, fixedHeight, fixedWidth, area.height - fixedHeight));
		paintCells(gc, fixedCols, cols, 0, fixedRows, new Rectangle(fixedWidth, 0, area.width - fixedWidth, fixedHeight));
		paintCells(gc, 0, fixedCols, 0, fixedRows, new Rectangle(0, 0, fixedWidth, fixedHeight));
		gc.setClipping((Rectangle) null);
	}

	private void paintCells(GC gc, int fromCol, int toCol, int fromRow, int toRow, Rectangle clip) {
		for (int row = fromRow; row < toRow; row++) {
			int y = row < model.getFixedRowCount() ? rowY[row] : rowY[row] - vOffset;
			if (y >= clip.y + clip.height) {
				break;
			}
			if (y + rowHeights[row] <= clip.y) {
				continue;
			}
			for (int col = fromCol; col < toCol; col++) {
				Rectangle rect = getCellRect(col, row);
				Rectangle visible = rect.intersection(clip);
				if (visible.isEmpty()) {
					continue;
				}
				gc.setClipping(visible);
				gc.setFont(getCellFont(col, row));
				boolean selected = row == curRow && !model.isFixedCell(col, row);
				model.getCellRenderer(col, row).drawCell(gc, rect, model.getContentAt(col, row), model.getCellImage(col, row), model.getCellAlignment(col, row), selected);
			}
		}
	}

	/** 固定单元格（表头）用粗体 */
	private Font getCellFont(int col, int row) {
		if (!model.isFixedCell(col, row)) {
			return getFont();
		}
		if (fixedFont == null) {
			FontData[] fontData = getFont().getFontData();
			for (FontData data : fontData) {
				data.setStyle(SWT.BOLD);
			}
			fixedFont = new Font(getDisplay(), fontData);
		}
		return fixedFont;
	}

	// ======================== 小工具 ========================

	private static int sum(int[] values, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += values[i];
		}
		return sum;
	}

	private static int[] starts(int[] sizes) {
		int[] starts = new int[sizes.length];
		for (int i = 1; i < sizes.length; i++) {
			starts[i] = starts[i - 1] + sizes[i - 1];
		}
		return starts;
	}

	/** 序号限在 [0, count - 1]，没有行（列）时为 -1 */
	private static int limitIndex(int index, int count) {
		return count <= 0 ? -1 : Math.max(0, Math.min(index, count - 1));
	}
}
