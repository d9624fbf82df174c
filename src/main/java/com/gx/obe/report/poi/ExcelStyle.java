/*
 * Describes a cell style as plain fields with short numeric codes and chainable setters.
 * getInstents builds a fresh preset for each call. getKey folds every field into a string, which
 * Excel uses to create only one POI style for each distinct style content. createCellStyle turns
 * the codes into a POI font and CellStyle in the given workbook. A new field has to be added to
 * getKey too, or styles that differ only in that field would be merged.
 */
package com.gx.obe.report.poi;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 单元格的样式：字体、对齐、边框、底色。用 getInstents 取某种预设样式的新实例，再按需修改。
 * 代码沿用 POI 早期的常量：对齐 0 常规、1 靠左、2 居中、3 靠右；边框 0 无、1 细线、2 中等；字重 400 常规、700 加粗。
 */
public class ExcelStyle {

	/** 默认：宋体 11 号、常规、无边框 */
	public static final String DEFAULT = "DEFAULT";
	/** 标题：加粗 16 号、居中 */
	public static final String TITLE = "TITLE";
	/** 列头：加粗、居中、细边框、灰底 */
	public static final String HEAD = "HEAD";
	/** 行头（每行开头不需填写的名称）：靠左、灰底 */
	public static final String R_HEAD = "R_HEAD";
	/** 填写的内容：靠左、细边框 */
	public static final String CONTENT = "CONTENT";

	/** 加粗的字重 */
	private static final short BOLD = 700;

	private String fontName = "宋体";
	private int fontHeightInPoints = 11;
	private short boldweight = 400;
	private short alignment = 0;
	/**
	 * The four borders default to 0, so presets without setBorder have no border.
	 */
	private short borderTop;
	private short borderBottom;
	private short borderLeft;
	private short borderRight;
	/** 灰色底 */
	private boolean greyBackground;
	/** 自动换行 */
	private boolean wrapText;

	/**
	 * 某种预设样式的新实例（每次都是新的，修改它不影响别处）
	 * @param name DEFAULT、TITLE、HEAD、R_HEAD、CONTENT；其他名称按 DEFAULT
	 */
	public static ExcelStyle getInstents(String name) {
		ExcelStyle style = new ExcelStyle();
		if (TITLE.equals(name)) {
			// The title has no border, which keeps it apart from the bordered table below.
			style.setFontHeightInPoints(16).setBoldweight(BOLD).setAlignment((short) 2);
		} else if (HEAD.equals(name)) {
			style.setBoldweight(BOLD).setAlignment((short) 2).setBorder((short) 1);
			style.greyBackground = true;
			style.wrapText = true;
		} else if (R_HEAD.equals(name)) {
			style.setAlignment((short) 1);
			style.greyBackground = true;
			style.wrapText = true;
		} else if (CONTENT.equals(name)) {
			// CONTENT is bordered but not grey, which tells cells to fill in apart from HEAD and
			// R_HEAD cells.
			style.setAlignment((short) 1).setBorder((short) 1);
		}
		return style;
	}

	/** 字号（磅） */
	public ExcelStyle setFontHeightInPoints(int fontHeightInPoints) {
		this.fontHeightInPoints = fontHeightInPoints;
		return this;
	}

	/** 字重：700 加粗，400 常规 */
	public ExcelStyle setBoldweight(short boldweight) {
		this.boldweight = boldweight;
		return this;
	}

	/** 水平对齐：0 常规、1 靠左、2 居中、3 靠右 */
	public ExcelStyle setAlignment(short alignment) {
		this.alignment = alignment;
		return this;
	}

	/** 四边的边框：0 无、1 细线、2 中等 */
	public ExcelStyle setBorder(short border) {
		borderTop = border;
		borderBottom = border;
		borderLeft = border;
		borderRight = border;
		return this;
	}

	public ExcelStyle setBorderTop(short borderTop) {
		this.borderTop = borderTop;
		return this;
	}

	public ExcelStyle setBorderBottom(short borderBottom) {
		this.borderBottom = borderBottom;
		return this;
	}

	public ExcelStyle setBorderLeft(short borderLeft) {
		this.borderLeft = borderLeft;
		return this;
	}

	public ExcelStyle setBorderRight(short borderRight) {
		this.borderRight = borderRight;
		return this;
	}

	/** 样式的内容（内容相同的样式在工作簿中只建一个） */
	String getKey() {
		// For example, DEFAULT gives "宋体|11|400|0|0|0|0|0|false|false".
		return fontName + "|" + fontHeightInPoints + "|" + boldweight + "|" + alignment + "|" + borderTop + "|"
				+ borderBottom + "|" + borderLeft + "|" + borderRight + "|" + greyBackground + "|" + wrapText;
	}

	/** 在工作簿中建对应的 POI 样式 */
	CellStyle createCellStyle(Workbook workbook) {
		// Each call creates a new font and a new style in the workbook, which is why Excel caches
		// the result by key.
		Font font = workbook.createFont();
		font.setFontName(fontName);
		font.setFontHeightInPoints((short) fontHeightInPoints);
		// Only a weight of 700 or more is bold; for example, 600 gives a regular font.
		font.setBold(boldweight >= BOLD);
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setFont(font);
		// The short codes become POI enums only here, so an out-of-range code set earlier fails
		// when the workbook style is built.
		cellStyle.setAlignment(HorizontalAlignment.forInt(alignment));
		// Vertical centring applies to every style and is not part of the key.
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyle.setBorderTop(BorderStyle.valueOf(borderTop));
		cellStyle.setBorderBottom(BorderStyle.valueOf(borderBottom));
		cellStyle.setBorderLeft(BorderStyle.valueOf(borderLeft));
		cellStyle.setBorderRight(BorderStyle.valueOf(borderRight));
		cellStyle.setWrapText(wrapText);
		if (greyBackground) {
			cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			// The fill needs the solid pattern as well as the colour, or the grey is not shown.
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		return cellStyle;
	}
}
