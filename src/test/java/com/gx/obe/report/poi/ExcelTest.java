/*
 * Tests the Excel helper, which writes a tender-fee-style template to .xls or .xlsx and reads it
 * back as one map per data row. Each map is keyed by the property names set on the header cells.
 * Layout is checked through Apache POI directly. The reading tests cover numbers typed by a user,
 * blank rows, swapped columns, and refusal of files with other headers or that are not workbooks
 * at all.
 */
package com.gx.obe.report.poi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 导入模板的导出与按模板读回（同标书费导入：标题行、带属性名的列头、每个供应商一行）
 */
public class ExcelTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 与 TenderFeeComposite 的导入模板相同的结构 */
	private static Excel tenderFeeTemplate() {
		Excel excel = new Excel();
		// The title row has a single cell, and the written sheet merges it across both columns as
		// A1:B1.
		excel.addRow().setHeight(30).addCell().setValue("标书费").setHead(true);
		ExcelRow row = excel.addRow();
		row.setHeight(25);
		// Header cells carry the properties that become map keys, and read matches the file's
		// header texts against them.
		row.addCell().setValue("投标人称").setProperty("supplierName").setWidth(300).setHead(true);
		row.addCell().setValue("标书费(元)").setProperty("tenderFee").setWidth(200).setHead(true);
		String[][] suppliers = { { "南宁市建设工程有限公司", "500.00" }, { "广西华安科技有限公司", "" } };
		for (String[] supplier : suppliers) {
			ExcelRow supplierRow = excel.addRow();
			supplierRow.setHeight(25);
			supplierRow.addCell().setValue(supplier[0]).setProperty("supplierName").setWidth(300).setHead(true)
					.setCellStyle(ExcelStyle.getInstents("R_HEAD").setBorder((short) 1));
			supplierRow.addCell().setValue(supplier[1]).setProperty("tenderFee").setWidth(200).setHead(false);
		}
		return excel;
	}

	@Test
	void templateIsWrittenAndReadBackInBothFormats() throws IOException {
		// The same template is checked in both the binary and the XML workbook formats.
		for (String suffix : new String[] { ".xls", ".xlsx" }) {
			Excel excel = tenderFeeTemplate();
			File file = Files.createTempFile("标书费", suffix).toFile();
			excel.write(file);
			try (Workbook workbook = WorkbookFactory.create(file)) {
				Sheet sheet = workbook.getSheetAt(0);
				// 标题跨满两列，列宽按像素换算
				assertEquals("A1:B1", sheet.getMergedRegion(0).formatAsString());
				assertEquals(30f, sheet.getRow(0).getHeightInPoints());
				// The widths 300 and 200 must keep their order after conversion to sheet units.
				assertTrue(sheet.getColumnWidth(0) > sheet.getColumnWidth(1));
				// 列头加粗，填写的格不加粗
				assertTrue(workbook.getFontAt(sheet.getRow(1).getCell(0).getCellStyle().getFontIndex()).getBold());
				assertTrue(!workbook.getFontAt(sheet.getRow(2).getCell(1).getCellStyle().getFontIndex()).getBold());
			}
			List<Map<String, Object>> dataList = excel.read(file);
			// Only the two supplier rows come back, because the title and header rows are not
			// data.
			assertEquals(2, dataList.size(), suffix);
			assertEquals(Map.of("supplierName", "南宁市建设工程有限公司", "tenderFee", "500.00"), dataList.get(0));
			// 空单元格不放入
			assertEquals(Map.of("supplierName", "广西华安科技有限公司"), dataList.get(1));
		}
	}

	@Test
	void numbersTypedInExcelAreReadAsPlainText() throws IOException {
		Excel excel = tenderFeeTemplate();
		File file = Files.createTempFile("标书费", ".xlsx").toFile();
		excel.write(file);
		// 用户在模板中填写：数字单元格、空行、列序对调
		try (Workbook workbook = WorkbookFactory.create(new FileInputStream(file))) {
			Sheet sheet = workbook.getSheetAt(0);
			Row head = sheet.getRow(1);
			// The header texts are swapped and one is padded with spaces, so read must map columns
			// by trimmed header text rather than by position.
			head.getCell(0).setCellValue("标书费(元)");
			head.getCell(1).setCellValue(" 投标人称 ");
			fill(sheet.getRow(2), 1500, "南宁市建设工程有限公司");
			// A phone-length number typed as a double must come back as "13800138000", with no
			// exponent or trailing ".0".
			fill(sheet.getRow(3), 13800138000d, "广西华安科技有限公司");
			// The empty row between data rows is skipped, so three maps are read.
			sheet.createRow(4);
			// In double arithmetic 0.1 + 0.2 is 0.30000000000000004. The read keeps every digit,
			// which the BigDecimal comparison below checks.
			fill(sheet.createRow(5), 0.1 + 0.2, "桂林市第三建筑公司");
			try (FileOutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}
		}
		List<Map<String, Object>> dataList = excel.read(file);
		assertEquals(3, dataList.size());
		assertEquals(Map.of("supplierName", "南宁市建设工程有限公司", "tenderFee", "1500"), dataList.get(0));
		assertEquals("13800138000", dataList.get(1).get("tenderFee"));
		assertEquals("桂林市第三建筑公司", dataList.get(2).get("supplierName"));
		assertEquals(new BigDecimal("0.30000000000000004"), new BigDecimal((String) dataList.get(2).get("tenderFee")));
	}

	@Test
	void fileWhoseHeaderIsNotTheTemplatesIsRefused() throws IOException {
		Excel other = new Excel();
		other.addRow().addCell().setValue("专家");
		ExcelRow row = other.addRow();
		row.addCell().setValue("姓名(必填)").setProperty("userName");
		row.addCell().setValue("性别").setProperty("gender");
		other.addRow().addCell().setValue("张三");
		File file = Files.createTempFile("专家", ".xls").toFile();
		other.write(file);

		// A header that differs from the template's makes read throw an IOException whose message
		// names the mismatch.
		IOException e = assertThrows(IOException.class, () -> tenderFeeTemplate().read(file));
		assertTrue(e.getMessage().contains("列头与导入模板不一致"), e.getMessage());

		File text = Files.createTempFile("标书费", ".xlsx").toFile();
		// Plain comma-separated text in a file named .xlsx must be refused as not a valid Excel
		// file.
		Files.writeString(text.toPath(), "投标人称,标书费\n南宁市建设工程有限公司,500");
		e = assertThrows(IOException.class, () -> tenderFeeTemplate().read(text));
		assertTrue(e.getMessage().contains("不是有效的Excel文件"), e.getMessage());
	}

	/**
	 * Puts the fee in column 0 and the name in column 1, matching the swapped header texts.
	 */
	private static void fill(Row row, double tenderFee, String supplierName) {
		row.createCell(0).setCellValue(tenderFee);
		row.createCell(1).setCellValue(supplierName);
	}
}
