/*
 * Extracts all the text of a PDF with PDFBox, and logs and returns null when the file cannot be
 * loaded or read.
 */
package com.gx.utils;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * 读 PDF 文档的文字（供朗读），用 Apache PDFBox
 */
public class PdfPoiUtil {

	private static final Logger LOG = Logger.getLogger(PdfPoiUtil.class);

	/**
	 * PDF 文档的全部文字
	 * @return 读不出时为 null
	 */
	public static String getText(String filePath) {
		// try-with-resources closes the document whether extraction succeeds or throws.
		try (PDDocument document = Loader.loadPDF(new File(filePath))) {
			return new PDFTextStripper().getText(document);
		} catch (Exception e) {
			LOG.error("读取 PDF 文档的文字失败：" + filePath, e);
			return null;
		}
	}
}
