package com.gx.obe.util.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Xml 工具（dom4j）：读取 Xml 文件、把文档写成文件、把值转成可写入 Xml 的文字
 */
public class XmlUtils {

	private static final Logger LOG = Logger.getLogger(XmlUtils.class);

	/** 默认编码 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/** Xml 1.0 中不允许出现的字符（制表、换行、回车以外的控制字符等） */
	private static final String INVALID_XML_CHARS = "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]";

	/**
	 * 读取 Xml 文件
	 * @param filePath 文件路径
	 * @return 文档；文件不存在或不是有效的 Xml 时为 null
	 */
	public static Document getXmlDocument(String filePath) {
		if (StringUtils.isEmpty(filePath)) {
			return null;
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			LOG.error("读取Xml文件失败：" + filePath, e);
			return null;
		}
	}

	/**
	 * 把文档写成 Xml 文件（缩进格式），上级目录不存在时创建，已有的文件被覆盖
	 * @param document 文档
	 * @param filePath 文件路径
	 * @param encoding 编码，不给时为 UTF-8
	 * @return 写成时为 true
	 */
	public static boolean createXmlFile(Document document, String filePath, String... encoding) {
		if (document == null || StringUtils.isEmpty(filePath)) {
			return false;
		}
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding(encoding != null && encoding.length > 0 && StringUtils.isNotEmpty(encoding[0]) ? encoding[0] : DEFAULT_ENCODING);
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
			return true;
		} catch (IOException e) {
			LOG.error("生成Xml文件失败：" + filePath, e);
			return false;
		}
	}

	/**
	 * 写入 Xml 元素的文字：null 为空串，金额不用科学计数法，日期为 yyyy-MM-dd HH:mm:ss，并去掉 Xml 中不允许的字符
	 * @param value 值
	 * @return 文字
	 */
	public static String getXmlText(Object value) {
		if (value == null) {
			return "";
		}
		String text;
		if (value instanceof BigDecimal) {
			text = ((BigDecimal) value).toPlainString();
		} else if (value instanceof Date) {
			text = DateUtils.getTimestampFormat((Date) value);
		} else {
			text = value.toString();
		}
		return text.replaceAll(INVALID_XML_CHARS, "");
	}
}
