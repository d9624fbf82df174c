/*
 * Holds the cells of one row from left to right, plus an optional height. addCell appends a cell
 * and returns it for chaining, and Excel writes the cells in list order starting at the first
 * column.
 */
package com.gx.obe.report.poi;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel 的一行：行高与从左到右的单元格
 */
public class ExcelRow {

	/** 行高（磅），0 为默认 */
	private int height;

	private List<ExcelCell> cells = new ArrayList<ExcelCell>();

	/** 行高（磅） */
	public ExcelRow setHeight(int height) {
		this.height = height;
		return this;
	}

	/** 在行末加一个单元格 */
	public ExcelCell addCell() {
		ExcelCell cell = new ExcelCell();
		cells.add(cell);
		return cell;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns the live list itself, so changes made through it change the row.
	 */
	public List<ExcelCell> getCells() {
		return cells;
	}
}
