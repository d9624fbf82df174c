/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自己的表格模型 CommonKtableCModel。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员（及 KTable 绘制、编辑时要向模型取的）。
 */
package de.kupzog.ktable.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellImageRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.DefaultCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

/**
 * 通用表格模型：固定行（表头）、固定列与内容行、列的个数，列宽，行高；
 * 单元格的内容、绘制器、编辑器、对齐方式、图标都由程序设的回调（Cell*Render）给出，编辑后的值交给 CellEditContentRender。
 * <p>
 * 行、列序号都从 0 起，含固定行、固定列：表头是第 0 行，第一个内容行是第 getFixedRowCount() 行。
 */
public class CommonKtableCModel {

	/** 表头（固定行）的行高 */
	private static final int FIXED_ROW_HEIGHT = 30;
	/** 未设时内容行的行高 */
	private static final int DEFAULT_ROW_HEIGHT = 26;
	/** 未设绘制器时用的 */
	private static final DefaultCellRenderer FIXED_RENDERER = new FixedCellRenderer();
	private static final DefaultCellRenderer TEXT_RENDERER = new TextCellRenderer();

	private final KTable table;
	private final int fixedRowCount;
	private final int fixedColumnCount;
	/** 内容行数（不含固定行） */
	private int contentRowCount;
	/** 内容列数（不含固定列） */
	private final int contentColumnCount;
	private int contentRowHeight = DEFAULT_ROW_HEIGHT;
	private final Map<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> columnMinWidths = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> columnMaxWidths = new HashMap<Integer, Integer>();
	/** 数据已改动、未保存 */
	private boolean changed;

	private CellContentRender cellContentRender;
	private CellEditContentRender cellEditContentRender;
	private CellRender cellRender;
	private CellEditorRender cellEditorRender;
	private CellAlignmentRender cellAlignmentRender;
	private CellImageRender cellImageRender;

	/**
	 * @param table 显示此模型的表格
	 * @param fixedRowCount 固定行（表头）数
	 * @param fixedColumnCount 固定列数
	 * @param rowCount 内容行数（不含固定行）
	 * @param columnCount 内容列数（不含固定列）
	 */
	public CommonKtableCModel(KTable table, int fixedRowCount, int fixedColumnCount, int rowCount, int columnCount) {
		this.table = table;
		this.fixedRowCount = fixedRowCount;
		this.fixedColumnCount = fixedColumnCount;
		this.contentRowCount = rowCount;
		this.contentColumnCount = columnCount;
	}

	// ======================== 行列 ========================

	public int getFixedRowCount() {
		return fixedRowCount;
	}

	public int getFixedColumnCount() {
		return fixedColumnCount;
	}

	/** 总行数（含固定行） */
	public int getRowCount() {
		return fixedRowCount + contentRowCount;
	}

	/** 总列数（含固定列） */
	public int getColumnCount() {
		return fixedColumnCount + contentColumnCount;
	}

	public boolean isFixedCell(int col, int row) {
		return col < fixedColumnCount || row < fixedRowCount;
	}

	/** 多一个内容行（程序先把数据加进自己的列表，再调此方法），表格随之重画 */
	public void addNewRow() {
		contentRowCount++;
		table.redraw();
	}

	/** 少一个内容行（程序先从自己的列表删掉数据，再调此方法），表格随之重画 */
	public void delRow() {
		if (contentRowCount > 0) {
			contentRowCount--;
		}
		table.redraw();
	}

	// ======================== 行高、列宽 ========================

	/** 内容行的行高 */
	public void setContentRowHeight(int contentRowHeight) {
		this.contentRowHeight = contentRowHeight;
	}

	/** 某行的行高（自动换行的单元格可使 KTable 把行再加高） */
	public int getRowHeight(int row) {
		return row < fixedRowCount ? Math.max(FIXED_ROW_HEIGHT, contentRowHeight) : contentRowHeight;
	}

	public void setColumnWidth(int col, int width) {
		columnWidths.put(col, width);
	}

	public void setColumnMinWidth(int col, int width) {
		columnMinWidths.put(col, width);
	}

	public void setColumnMaxWidth(int col, int width) {
		columnMaxWidths.put(col, width);
	}

	/** 设定的列宽，0 表示未设（由 KTable 按内容算） */
	public int getColumnWidth(int col) {
		return columnWidths.getOrDefault(col, 0);
	}

	/** 最小列宽，0 表示未设 */
	public int getColumnMinWidth(int col) {
		return columnMinWidths.getOrDefault(col, 0);
	}

	/** 最大列宽，0 表示未设 */
	public int getColumnMaxWidth(int col) {
		return columnMaxWidths.getOrDefault(col, 0);
	}

	// ======================== 改动标记 ========================

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	// ======================== 回调 ========================

	public void setCellContentRender(CellContentRender cellContentRender) {
		this.cellContentRender = cellContentRender;
	}

	public void setCellEditContentRender(CellEditContentRender cellEditContentRender) {
		this.cellEditContentRender = cellEditContentRender;
	}

	public void setCellRender(CellRender cellRender) {
		this.cellRender = cellRender;
	}

	public void setCellEditorRender(CellEditorRender cellEditorRender) {
		this.cellEditorRender = cellEditorRender;
	}

	public void setCellAlignmentRender(CellAlignmentRender cellAlignmentRender) {
		this.cellAlignmentRender = cellAlignmentRender;
	}

	public void setCellImageRender(CellImageRender cellImageRender) {
		this.cellImageRender = cellImageRender;
	}

	// ======================== KTable 取用 ========================

	/** 单元格内容 */
	public Object getContentAt(int col, int row) {
		return cellContentRender == null ? null : cellContentRender.receiveContent(row, col);
	}

	/** 单元格编辑后的值交给程序 */
	public void setContentAt(int col, int row, Object value) {
		if (cellEditContentRender != null) {
			cellEditContentRender.receiveContent(row, col, value);
		}
	}

	/** 单元格的绘制器：程序没给（或给的不是绘制器）时，固定单元格用 FixedCellRenderer，其余用 TextCellRenderer */
	public DefaultCellRenderer getCellRenderer(int col, int row) {
		Object renderer = cellRender == null ? null : cellRender.receiveCellRender(row, col);
		if (renderer instanceof DefaultCellRenderer) {
			return (DefaultCellRenderer) renderer;
		}
		return isFixedCell(col, row) ? FIXED_RENDERER : TEXT_RENDERER;
	}

	/** 单元格的编辑器，null 表示不可编辑 */
	public Object getCellEditor(int col, int row) {
		return cellEditorRender == null ? null : cellEditorRender.receiveCellEditor(row, col);
	}

	/** 单元格的对齐方式，未设时居左、竖直居中 */
	public int getCellAlignment(int col, int row) {
		return cellAlignmentRender == null ? 49 : cellAlignmentRender.receiveCellAlignment(row, col);
	}

	/** 单元格左侧的图标 */
	public Image getCellImage(int col, int row) {
		return cellImageRender == null ? null : cellImageRender.receiveCellImage(row, col);
	}
}
