/*
 * Extracts the text of a .doc or .docx file through POI's ExtractorFactory, and logs and returns
 * null on any failure.
 */
package com.gx.utils;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * 用 Apache POI 读 Word 文档（.doc、.docx）的文字
 */
public class WordPoiUtil {

	private static final Logger LOG = Logger.getLogger(WordPoiUtil.class);

	/**
	 * Word 文档的全部文字
	 * @return 读不出时为 null
	 */
	public static String getText(String filePath) {
		// The factory picks the extractor from the file's content; closing it releases the opened
		// document.
		try (POITextExtractor extractor = ExtractorFactory.createExtractor(new File(filePath))) {
			return extractor.getText();
		} catch (Exception e) {
			LOG.error("读取 Word 文档的文字失败：" + filePath, e);
			return null;
		}
	}
}
