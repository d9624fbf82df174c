/*
 * Wraps one in-memory Word document and appends titles, headings, paragraphs and tables in the
 * order of the calls. Every element uses the same font, with size and bold set for each kind.
 * write saves the file and then closes the document even if saving fails, so an instance serves a
 * single report.
 */
package com.gx.obe.report.composite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * 报告文档（Word .docx，Apache POI）：标题、节标题、段落、表格，写到文件
 */
public class ReportDocument {

	private static final String FONT = "宋体";

	private final XWPFDocument document = new XWPFDocument();

	/** 居中的大标题 */
	public void addTitle(String title) {
		XWPFParagraph paragraph = document.createParagraph();
		paragraph.setAlignment(ParagraphAlignment.CENTER);
		addRun(paragraph, title, 22, true);
	}

	/** 节标题 */
	public void addHeading(String heading) {
		addRun(document.createParagraph(), heading, 14, true);
	}

	/** 段落 */
	public void addParagraph(String text) {
		addRun(document.createParagraph(), text, 12, false);
	}

	/** 表格：表头一行，其下每行一条 */
	public void addTable(String[] heads, List<String[]> rows) {
		// Creates every row at once: row 0 holds the headings and data row i goes to row i+1. For
		// example, 3 rows under 6 headings make a 4x6 table.
		XWPFTable table = document.createTable(rows.size() + 1, heads.length);
		table.setWidth("100%");
		setRow(table.getRow(0), heads, true);
		for (int i = 0; i < rows.size(); i++) {
			setRow(table.getRow(i + 1), rows.get(i), false);
		}
		// An empty paragraph after the table keeps the next heading or table separate from it.
		document.createParagraph();
	}

	/** 写到文件（目录不存在时建好） */
	public void write(File file) throws IOException {
		// Creates any missing directories above the file before opening the stream.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			document.write(out);
		} finally {
			// Closes the document whether or not writing succeeded.
			document.close();
		}
	}

	private void setRow(XWPFTableRow row, String[] texts, boolean head) {
		for (int col = 0; col < texts.length; col++) {
			// A newly created cell already holds one empty paragraph, and the text goes into that
			// paragraph.
			XWPFParagraph paragraph = row.getCell(col).getParagraphs().get(0);
			// A null text becomes an empty cell, so the cell is still written with the row's font.
			addRun(paragraph, texts[col] != null ? texts[col] : "", 10, head);
		}
	}

	/**
	 * Sizes are in points: 22 for the title, 14 for headings, 12 for paragraphs and 10 for table
	 * cells.
	 */
	private void addRun(XWPFParagraph paragraph, String text, int fontSize, boolean bold) {
		XWPFRun run = paragraph.createRun();
		run.setFontFamily(FONT);
		run.setFontSize(fontSize);
		run.setBold(bold);
		run.setText(text);
	}
}
