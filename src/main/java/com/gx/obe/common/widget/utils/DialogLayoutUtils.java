package com.gx.obe.common.widget.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 对话框内容区的布局（EDialog 子类的 createDialogArea 共用），以及内容区中留白的主体、顶部的提示文字、带表头的表格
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

	/**
	 * 内容区中占满其余空间的单列主体，左右留白 20、上下留白 15（输入框、勾选项等放在其中）
	 * @param verticalSpacing 行间距（GridLayout 默认为 5）
	 */
	public static Composite createBodyComposite(Composite content, int verticalSpacing) {
		Composite composite = new Composite(content, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 20;
		gl_composite.marginHeight = 15;
		gl_composite.verticalSpacing = verticalSpacing;
		composite.setLayout(gl_composite);
		return composite;
	}

	/** 内容区顶部占满宽度、可换行的提示文字，左边、上边留白 10 */
	public static Label createTipsLabel(Composite content, String text) {
		Label tipsLabel = new Label(content, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tipsLabel.horizontalIndent = 10;
		gd_tipsLabel.verticalIndent = 10;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setText(text);
		return tipsLabel;
	}

	/**
	 * 内容区中占满其余空间的表格（显示表头和网格线），外边留白
	 * @param style 表格的样式（SWT.BORDER | SWT.SINGLE ...）
	 */
	public static Table createTable(Composite content, int style) {
		Composite tableComposite = new Composite(content, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableComposite.setLayout(new GridLayout(1, false));
		Table table = new Table(tableComposite, style);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		return table;
	}

	/** 表格的一列：表头文字、宽度、对齐（SWT.LEFT、SWT.CENTER、SWT.RIGHT） */
	public static TableColumn addColumn(Table table, String text, int width, int alignment) {
		TableColumn column = new TableColumn(table, alignment);
		column.setText(text);
		column.setWidth(width);
		return column;
	}
}
