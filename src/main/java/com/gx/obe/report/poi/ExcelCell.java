/*
 * Holds the settings for one cell in mutable form, with setters that return the same cell so calls
 * can be chained. Excel reads the value, width, head flag and style when writing, and the property
 * when reading a file against a template.
 */
package com.gx.obe.report.poi;

/**
 * Excel 的一个单元格：值、对应的属性名（导入时数据的键）、列宽、是否表头，以及样式（不设时按是否表头取预设样式）
 */
public class ExcelCell {

	private Object value;

	private String property;

	/** 列宽（像素），0 为默认 */
	private int width;

	/**
	 * Also decides the preset style when no style is set: a head cell gets TITLE in a single-cell
	 * title row or HEAD otherwise, and any other cell gets CONTENT.
	 */
	private boolean head;

	/**
	 * Null means Excel picks a preset when writing; a style set here is used as given.
	 */
	private ExcelStyle cellStyle;

	/** 值：数字写成数字单元格，其他写成文字 */
	public ExcelCell setValue(Object value) {
		this.value = value;
		return this;
	}

	/** 本列对应的属性名：导入时本列的值以它为键 */
	public ExcelCell setProperty(String property) {
		this.property = property;
		return this;
	}

	/** 列宽（像素） */
	public ExcelCell setWidth(int width) {
		this.width = width;
		return this;
	}

	/** 是否表头（标题、列头、行头等不需填写的单元格） */
	public ExcelCell setHead(boolean head) {
		this.head = head;
		return this;
	}

	public ExcelCell setCellStyle(ExcelStyle cellStyle) {
		this.cellStyle = cellStyle;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public String getProperty() {
		return property;
	}

	public int getWidth() {
		return width;
	}

	public boolean isHead() {
		return head;
	}

	public ExcelStyle getCellStyle() {
		return cellStyle;
	}
}
