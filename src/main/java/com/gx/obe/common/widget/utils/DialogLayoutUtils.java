package com.gx.obe.common.widget.utils;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 对话框内容区的布局（EDialog 子类的 createDialogArea 共用）
 */
public class DialogLayoutUtils {

	/**
	 * 对话框的内容区：单列，无边距，行间无空隙（各部分自己留白）
	 * @return 内容区本身
	 */
	public static Composite layoutContent(Composite content) {
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.verticalSpacing = 0;
		gl_content.marginHeight = 0;
		gl_content.marginWidth = 0;
		content.setLayout(gl_content);
		return content;
	}
}
