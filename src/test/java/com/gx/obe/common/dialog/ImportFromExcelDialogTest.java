/*
 * Tests the Excel import dialog. A template with a title row, a header row naming a property per
 * column, and five blank rows is written to a temporary workbook. Two experts are then filled in
 * with POI, and the dialog must preview and import only those rows. A file that is not Excel is
 * tried first and must leave the table empty and the import refused. Files are loaded by typing
 * the path into the first Text and pressing Enter. The status line is the last Label.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.report.poi.Excel;
import com.gx.obe.report.poi.ExcelRow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 从 Excel 导入专家（同 ImportExpertFromTenderProjectDialog 的本地 Excel 导入）：选择文件、预览、导入交给回调
 */
public class ImportFromExcelDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 与 ImportExpertFromTenderProjectDialog 相同的模板：标题、列头、5 个空行 */
	private static Excel expertTemplate() {
		Excel excel = new Excel();
		// Row 0 is the title; row 1 names the columns and maps each one to the key used in the
		// imported maps.
		excel.addRow().setHeight(30).addCell().setValue("专家").setHead(true);
		ExcelRow row = excel.addRow();
		row.setHeight(25);
		row.addCell().setValue("姓名(必填)").setProperty("userName").setWidth(100).setHead(true);
		row.addCell().setValue("性别").setProperty("gender").setWidth(50).setHead(true);
		row.addCell().setValue("联系电话").setProperty("phone").setWidth(150).setHead(true);
		for (int i = 0; i < 5; i++) {
			ExcelRow contentRow = excel.addRow();
			contentRow.setHeight(20);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
			contentRow.addCell().setHead(false);
		}
		return excel;
	}

	@Test
	void previewsTheChosenWorkbookAndImportsItThroughTheListener() throws Exception {
		Excel excel = expertTemplate();
		// 用户下载模板后填写两位专家
		File file = Files.createTempFile("专家", ".xls").toFile();
		excel.write(file);
		try (Workbook workbook = WorkbookFactory.create(file)) {
			Sheet sheet = workbook.getSheetAt(0);
			// Rows 2 and 4 are the first and third blank rows, leaving row 3 empty between them.
			// The preview shows only 2 rows, so empty rows are skipped.
			fill(sheet.getRow(2), "张三", "男", 13800138000d);
			fill(sheet.getRow(4), "李四", "女", 13900139000d);
			try (FileOutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}
		}
		// Comma-separated text saved under an .xls name, so the check cannot rest on the file
		// extension alone.
		File notExcel = Files.createTempFile("专家", ".xls").toFile();
		Files.writeString(notExcel.toPath(), "姓名,性别\n张三,男");

		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			List<List<Map<String, Object>>> imported = new ArrayList<List<Map<String, Object>>>();
			ImportFromExcelDialog dialog = new ImportFromExcelDialog(parent, excel, new ImportFromExcelDialog.ImportListener() {
				@Override
				public void onImport(List<Map<String, Object>> excelDataList) {
					imported.add(excelDataList);
				}
			});
			dialog.setTitle("导入专家");
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			assertEquals("导入专家", shell.getText());
			Table table = DialogDriver.find(shell, Table.class).get(0);
			// The table adds a leading sequence column before the template's headers.
			assertEquals(List.of("序号", "姓名(必填)", "性别", "联系电话"),
					List.of(table.getColumns()).stream().map(c -> c.getText()).toList());

			// 不是 Excel 的文件：不预览，不能导入
			open(shell, notExcel);
			assertEquals(0, table.getItemCount());
			assertTrue(status(shell).contains("不是有效的Excel文件"), status(shell));
			DialogDriver.click(shell, "导入");
			assertEquals(List.of("请先选择有效的Excel文件！"), DialogDriver.takeShortMessages());
			assertTrue(imported.isEmpty());

			open(shell, file);
			assertEquals(2, table.getItemCount());
			assertEquals("张三", table.getItem(0).getText(1));
			assertEquals("13900139000", table.getItem(1).getText(3));
			assertTrue(status(shell).contains("2 条数据"), status(shell));

			DialogDriver.click(shell, "导入");
			assertTrue(shell.isDisposed());
			assertEquals(1, imported.size());
			assertEquals(List.of(Map.of("userName", "张三", "gender", "男", "phone", "13800138000"),
					Map.of("userName", "李四", "gender", "女", "phone", "13900139000")), imported.get(0));
			// After import the dialog has closed, so its shell reference is null.
			assertNull(dialog.getShell());
		} finally {
			parent.dispose();
		}
	}

	/** 在文件路径框中输入路径并回车 */
	private static void open(Shell shell, File file) {
		Text pathText = DialogDriver.find(shell, Text.class).get(0);
		pathText.setText(file.getPath());
		Event event = new Event();
		// Loading is triggered by a KeyDown carrying SWT.CR, sent after the path is set.
		event.keyCode = SWT.CR;
		pathText.notifyListeners(SWT.KeyDown, event);
	}

	/** 底部的状态文字 */
	private static String status(Shell shell) {
		List<Label> labels = DialogDriver.find(shell, Label.class);
		return labels.get(labels.size() - 1).getText();
	}

	private static void fill(Row row, String userName, String gender, double phone) {
		row.getCell(0).setCellValue(userName);
		row.getCell(1).setCellValue(gender);
		// The phone is written as a numeric cell, and the import turns 13800138000d into the text
		// 13800138000 with no decimal part.
		row.getCell(2).setCellValue(phone);
	}
}
