/*
 * 替身（stand-in）：代替厂商 OLE 文档控件库中的 com.gx.tools.ole.DocumentFactory（按文件类型取在窗口中嵌入
 * Word、Adobe/福昕 PDF 阅读器的 OLE 控件）。OLE 控件只在 Windows 上有，此处无法获得：替身按文件取
 * DocumentLoader 替身，它在窗口中以只读文字显示文档的内容。
 */
package com.gx.tools.ole;

/**
 * 按文件取文档控件
 */
public class DocumentFactory {

	/**
	 * 文档 filePath 的文档控件
	 * @param pdfActiveType PDF 阅读器的 OLE 控件类型（配置项 pdfActiveType，如 ADOBE_PDF），替身用不到阅读器
	 */
	public static DocumentLoader getDocumentLoader(String filePath, String pdfActiveType) {
		return new DocumentLoader(filePath);
	}
}
