/*
 * 替身（stand-in）：代替厂商 OLE 文档控件库中的 com.gx.tools.ole.DocumentLoader（在窗口中嵌入 Word 或 PDF
 * 阅读器显示文档）。OLE 控件只在 Windows 上有，此处无法获得：替身在窗口中放一个只读文本框，显示文档的
 * 文件名与文字（Word 用 WordPoiUtil、PDF 用 PdfPoiUtil 读出），没有菜单与工具栏。
 */
package com.gx.tools.ole;

import com.gx.utils.PdfPoiUtil;
import com.gx.utils.WordPoiUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 文档控件：在容器中打开一个文档
 */
public class DocumentLoader {

	private final String filePath;

	/** 是否显示阅读器的菜单，替身没有菜单 */
	private boolean showMenu = true;

	/** 显示文档的文本框，打开前为 null */
	private Text documentText;

	DocumentLoader(String filePath) {
		this.filePath = filePath;
	}

	public void setShowMenu(boolean showMenu) {
		this.showMenu = showMenu;
	}

	/**
	 * 在 parent 中打开文档（占满 parent）
	 * @param toolbars 阅读器各工具栏是否显示，替身没有工具栏
	 */
	public void openDocument(Composite parent, boolean[] toolbars) {
		if (parent.getLayout() == null) {
			parent.setLayout(new FillLayout());
		}
		documentText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		String fileName = new File(filePath).getName();
		String content = fileName.toLowerCase().endsWith(".pdf") ? PdfPoiUtil.getText(filePath) : WordPoiUtil.getText(filePath);
		documentText.setText(fileName + "\n\n" + (content != null ? content : "（无法读出文档的内容）"));
		parent.layout();
	}

	/** 激活文档控件（取得焦点） */
	public void activate() {
		if (documentText != null && !documentText.isDisposed()) {
			documentText.setFocus();
		}
	}
}
