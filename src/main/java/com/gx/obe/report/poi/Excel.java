/*
 * Keeps a sheet as an in-memory list of ExcelRow and ExcelCell objects. The same model is used to
 * write a file and as a template for reading one. write chooses the file format by extension, and
 * fillSheet turns each row into a POI row, sharing one CellStyle per distinct ExcelStyle key and
 * setting column widths from cell widths. read finds the template's property row and maps its
 * heading texts to property names. It matches those against the row with the same number in the
 * file's first sheet, then collects the non-empty rows below it. getText and normalize make that
 * match ignore whitespace and number formatting.
 */
package com.gx.obe.report.poi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 一张 Excel 表（一个工作表）：从上到下的行。用作导入模板时：
 * <ul>
 * <li>第一个带属性名（setProperty）的行是列头，其上的行（如标题）原样写出；</li>
 * <li>导入时读取第一个工作表，同一行号的列头按文字对应模板的列，其下每个非空行读成“属性名 → 文字”。</li>
 * </ul>
 * 只有一个单元格的行（标题）写出时跨满全部列。
 */
public class Excel {

	/** 列宽：每个字符约 7 像素，POI 的列宽以 1/256 个字符计 */
	private static final int WIDTH_UNITS_PER_PIXEL = 256 / 7;

	/** POI 允许的最大列宽 */
	private static final int MAX_COLUMN_WIDTH = 255 * 256;

	/**
	 * Integer division makes the factor 36, so a width of 100 px becomes 3600 units.
	 */
	private List<ExcelRow> rows = new ArrayList<ExcelRow>();

	/** 在表末加一行 */
	public ExcelRow addRow() {
		ExcelRow row = new ExcelRow();
		rows.add(row);
		return row;
	}

	public List<ExcelRow> getRows() {
		return rows;
	}

	/** 列头：第一个有单元格带属性名的行；没有时为 null */
	public ExcelRow getPropertyRow() {
		int index = getPropertyRowIndex();
		return index < 0 ? null : rows.get(index);
	}

	/**
	 * 写成 Excel 文件：扩展名为 .xlsx 时为 Excel 2007 格式，否则为 Excel 97-2003（.xls）格式
	 */
	public void write(File file) throws IOException {
		// The extension check ignores case, so ".XLSX" also produces the 2007 format. The workbook
		// and the stream are both closed when the block ends.
		try (Workbook workbook = file.getName().toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
				OutputStream out = new FileOutputStream(file)) {
			fillSheet(workbook, workbook.createSheet("Sheet1"));
			workbook.write(out);
		}
	}

	/**
	 * 按本表（模板）的列头读取 Excel 文件（.xls 或 .xlsx）第一个工作表中列头下的数据
	 * @return 每个非空行一项：属性名 → 单元格的文字（空单元格不放入）
	 * @throws IOException 不是 Excel 文件，或文件的列头与模板的列头没有一列相同
	 */
	public List<Map<String, Object>> read(File file) throws IOException {
		// Is -1 when no template cell has a property. propertyMap then stays empty and the read
		// ends with the heading-mismatch IOException.
		int headIndex = getPropertyRowIndex();
		// 模板列头的文字 → 属性名
		Map<String, String> propertyMap = new HashMap<String, String>();
		if (headIndex >= 0) {
			for (ExcelCell cell : rows.get(headIndex).getCells()) {
				if (cell.getProperty() != null && cell.getValue() != null) {
					// Keys are headings with whitespace removed; if two template headings
					// normalise to the same text, the later cell's property wins.
					propertyMap.put(normalize(cell.getValue().toString()), cell.getProperty());
				}
			}
		}
		Workbook workbook;
		try {
			// Opens the file read-only with no password. Format errors raised as runtime
			// exceptions are wrapped into an IOException with a readable message.
			workbook = WorkbookFactory.create(file, null, true);
		} catch (IOException | RuntimeException e) {
			throw new IOException("“" + file.getName() + "”不是有效的Excel文件！", e);
		}
		try {
			Sheet sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
			// The heading row is looked up at the template's row number, so the file must keep the
			// same rows above its headings.
			Row head = sheet == null || headIndex < 0 ? null : sheet.getRow(headIndex);
			// 文件的列号 → 属性名
			Map<Integer, String> columnMap = new LinkedHashMap<Integer, String>();
			if (head != null) {
				for (Cell cell : head) {
					String property = propertyMap.get(normalize(getText(cell)));
					if (property != null) {
						// Uses the file's own column index, so columns may be reordered in the
						// file. Headings that match no template heading are ignored.
						columnMap.put(cell.getColumnIndex(), property);
					}
				}
			}
			// At least one heading must match; otherwise the file is rejected instead of returning
			// empty rows.
			if (columnMap.isEmpty()) {
				throw new IOException("“" + file.getName() + "”的列头与导入模板不一致，请按导入模板填写！");
			}
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			// getLastRowNum is the index of the last row, inclusive; rows that were never created
			// come back as null and are skipped.
			for (int r = headIndex + 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				for (Map.Entry<Integer, String> column : columnMap.entrySet()) {
					String text = getText(row.getCell(column.getKey()));
					// Blank cells are left out, so a row whose matched cells are all blank gives
					// an empty map and is dropped.
					if (text.length() > 0) {
						data.put(column.getValue(), text);
					}
				}
				if (!data.isEmpty()) {
					dataList.add(data);
				}
			}
			return dataList;
		} finally {
			workbook.close();
		}
	}

	/** 把各行写入工作表 */
	private void fillSheet(Workbook workbook, Sheet sheet) {
		// The widest row sets the column count, which is used both for widths and for spanning
		// title rows.
		int columnCount = 0;
		for (ExcelRow row : rows) {
			columnCount = Math.max(columnCount, row.getCells().size());
		}
		int[] widths = new int[columnCount];
		// 内容相同的样式只建一个
		Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();
		for (int r = 0; r < rows.size(); r++) {
			ExcelRow excelRow = rows.get(r);
			Row row = sheet.createRow(r);
			if (excelRow.getHeight() > 0) {
				row.setHeightInPoints(excelRow.getHeight());
			}
			List<ExcelCell> cells = excelRow.getCells();
			// A title row has exactly one cell while some other row has more. For example, a
			// one-cell title above a five-cell heading row is merged across A1:E1.
			boolean titleRow = cells.size() == 1 && columnCount > 1;
			for (int c = 0; c < cells.size(); c++) {
				ExcelCell excelCell = cells.get(c);
				ExcelStyle style = excelCell.getCellStyle();
				if (style == null) {
					// Without an explicit style, a head cell gets TITLE in a title row and HEAD
					// elsewhere, and any other cell gets CONTENT.
					style = ExcelStyle.getInstents(excelCell.isHead() ? (titleRow ? ExcelStyle.TITLE : ExcelStyle.HEAD) : ExcelStyle.CONTENT);
				}
				// Cells with identical style content share one workbook style instead of creating
				// one per cell.
				CellStyle cellStyle = cellStyles.get(style.getKey());
				if (cellStyle == null) {
					cellStyle = style.createCellStyle(workbook);
					cellStyles.put(style.getKey(), cellStyle);
				}
				Cell cell = row.createCell(c);
				setValue(cell, excelCell.getValue());
				cell.setCellStyle(cellStyle);
				if (!titleRow) {
					// Only non-title rows set widths, so a long title does not widen the first
					// column.
					widths[c] = Math.max(widths[c], excelCell.getWidth());
				} else {
					// 标题跨满全部列，其余各格用同一样式（边框连贯）
					for (int i = 1; i < columnCount; i++) {
						// The remaining cells of the merged range get the same style, so the
						// border runs across the whole title.
						row.createCell(i).setCellStyle(cellStyle);
					}
					sheet.addMergedRegion(new CellRangeAddress(r, r, 0, columnCount - 1));
				}
			}
		}
		for (int c = 0; c < columnCount; c++) {
			if (widths[c] > 0) {
				// Converts pixels to POI units and clamps the result. For example, 2000 px gives
				// 72000, which is cut to 65280.
				sheet.setColumnWidth(c, Math.min(widths[c] * WIDTH_UNITS_PER_PIXEL, MAX_COLUMN_WIDTH));
			}
		}
	}

	/**
	 * Returns the index of the first row that has any cell with a property, or -1 if there is
	 * none.
	 */
	private int getPropertyRowIndex() {
		for (int r = 0; r < rows.size(); r++) {
			for (ExcelCell cell : rows.get(r).getCells()) {
				if (cell.getProperty() != null) {
					return r;
				}
			}
		}
		return -1;
	}

	private static void setValue(Cell cell, Object value) {
		// A null value leaves the cell blank but still styled.
		if (value == null) {
			return;
		}
		if (value instanceof Number number) {
			cell.setCellValue(number.doubleValue());
		} else {
			cell.setCellValue(value.toString());
		}
	}

	/** 单元格的文字（去掉首尾空白）：数字不用科学计数法、去掉末尾的 0；空单元格为空串 */
	private static String getText(Cell cell) {
		if (cell == null) {
			return "";
		}
		// A formula cell is read through the type of its cached result. Error and blank cells fall
		// through to the empty string.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
		case STRING:
			return cell.getStringCellValue().trim();
		case NUMERIC:
			// Examples: 12.0 becomes "12", 100.0 becomes "100" rather than "1E+2", and 1.5E7
			// becomes "15000000".
			BigDecimal number = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
			return number.scale() < 0 ? number.setScale(0).toPlainString() : number.toPlainString();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	/** 比较列头时不计空白 */
	private static String normalize(String text) {
		// Removes every whitespace character, including ones inside the text, so "投标 报价" matches
		// "投标报价".
		return text.replaceAll("\\s", "");
	}
}
