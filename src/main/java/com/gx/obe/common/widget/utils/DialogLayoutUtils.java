/*
 * Static builders that give a dialog's content area and its parts GridLayouts with fixed padding.
 * The content is one column with no margins, and bodies, forms, tables, tip labels, separators and
 * the bottom tips bar each add their own padding as rows of that column. Builders that fill the
 * remaining space set grab-both GridData, so they expect the single-column layout from
 * layoutContent. createShellTitleBar separately turns a trimless Shell into a bordered window with
 * a title row and a close label.
 */
package com.gx.obe.common.widget.utils;

import com.gx.obe.ColorConstants;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 对话框内容区的布局（EDialog 子类的 createDialogArea 共用），以及内容区中留白的主体、表单、顶部的提示文字、带表头的表格、
 * 分隔线和底部带提示文字的按钮栏；无边框小窗口的标题栏
 */
public class DialogLayoutUtils {

	/**
	 * 对话框的内容区：单列，无边距，行间无空隙（各部分自己留白）
	 * @return 内容区本身
	 */
	public static Composite layoutContent(Composite content) {
		// Zero spacing lets rows sit flush, e.g. a separator directly above the tips bar.
		return layoutContent(content, 0);
	}

	/**
	 * 对话框的内容区：单列，无边距，行间距 verticalSpacing（GridLayout 默认为 5）
	 * @return 内容区本身
	 */
	public static Composite layoutContent(Composite content, int verticalSpacing) {
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.verticalSpacing = verticalSpacing;
		// Margins are zero so the child composites' own margins alone decide the padding at the
		// edges.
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
		// Grabbing both directions makes the body take the width and height that the other rows
		// (tips label, tips bar) leave; if two siblings grab, the spare space is split between
		// them.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 20;
		gl_composite.marginHeight = 15;
		gl_composite.verticalSpacing = verticalSpacing;
		composite.setLayout(gl_composite);
		return composite;
	}

	/**
	 * 内容区中占满其余空间的表单：columns 列，左右留白 marginWidth、上下留白 15
	 * @param verticalSpacing 行间距
	 */
	public static Composite createFormComposite(Composite content, int columns, int marginWidth, int verticalSpacing) {
		Composite form = new Composite(content, SWT.NONE);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// false means columns are not forced to equal width, so each column is as wide as its
		// widest child, e.g. labels in column 1 and inputs in column 2.
		GridLayout gl_form = new GridLayout(columns, false);
		gl_form.marginWidth = marginWidth;
		gl_form.marginHeight = 15;
		gl_form.verticalSpacing = verticalSpacing;
		form.setLayout(gl_form);
		return form;
	}

	/** 内容区中占满宽度的浅色分隔线 */
	public static ESepator createSeparator(Composite content) {
		ESepator separator = new ESepator(content, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		separator.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		return separator;
	}

	/**
	 * 对话框的底部：浅色分隔线下占满宽度的按钮栏（columns 列，左右留白 15、上下留白 marginHeight），
	 * 左边是占满其余宽度的灰蓝色提示文字，按钮接着加在提示文字的父容器（按钮栏）中
	 * @return 提示文字
	 */
	public static Label createTipsBar(Composite content, int columns, int marginHeight, String tips) {
		// The separator is created first so it lands in the row above the bar; in the
		// single-column content, call order decides row order.
		createSeparator(content);

		Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// columns must count the tips label plus every button added later, or the extra buttons
		// wrap onto a new row; a tips label and two buttons need 3.
		GridLayout gl_operateComposite = new GridLayout(columns, false);
		gl_operateComposite.marginWidth = 15;
		gl_operateComposite.marginHeight = marginHeight;
		operateComposite.setLayout(gl_operateComposite);

		Label tipsLabel = new Label(operateComposite, SWT.NONE);
		// The label grabs the spare horizontal space, which pushes the buttons added after it to
		// the right end of the bar.
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText(tips);
		return tipsLabel;
	}

	/**
	 * 无边框窗口（SWT.NO_TRIM）的外框与标题栏：窗口单列，皮肤色的底即 1 像素的左右下边框；
	 * 标题栏皮肤色，左边是粗体的标题，右边的“×”关闭窗口。窗口的内容接着加在窗口中
	 * @param text 窗口的文字（任务栏等处显示）
	 * @param title 标题栏上的标题
	 * @return 标题栏
	 */
	public static Composite createShellTitleBar(Shell shell, String text, String title) {
		shell.setText(text);
		// The shell background shows through the 1-pixel left, right and bottom margins, so those
		// margins draw the border; the top margin is 0 because the title bar, in the same colour,
		// forms the top edge.
		shell.setBackground(ColorConstants.SKIN_BG);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.marginWidth = 1;
		gl_shell.marginHeight = 0;
		gl_shell.marginBottom = 1;
		gl_shell.verticalSpacing = 0;
		shell.setLayout(gl_shell);

		Composite titleComposite = new Composite(shell, SWT.NONE);
		titleComposite.setBackground(ColorConstants.SKIN_BG);
		// INHERIT_FORCE makes the title and close labels paint with the skin background.
		titleComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_titleComposite = new GridLayout(2, false);
		gl_titleComposite.marginHeight = 4;
		titleComposite.setLayout(gl_titleComposite);

		Label titleLabel = new Label(titleComposite, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setForeground(ColorConstants.SKIN_FOREGROUND);
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		titleLabel.setText(title);

		ELabel closeLabel = new ELabel(titleComposite, SWT.CENTER);
		GridData gd_closeLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		// The fixed width of 24 gives the close mark a click area wider than the glyph.
		gd_closeLabel.widthHint = 24;
		closeLabel.setLayoutData(gd_closeLabel);
		closeLabel.setForeground(ColorConstants.SKIN_FOREGROUND);
		closeLabel.setText("×");
		// The shell closes on mouse release over the label.
		closeLabel.addListener(SWT.MouseUp, e -> shell.close());
		return titleComposite;
	}

	/** 内容区顶部占满宽度、可换行的提示文字，左边、上边留白 10 */
	public static Label createTipsLabel(Composite content, String text) {
		// SWT.WRAP with horizontal fill and grab lets long text wrap at the content width instead
		// of widening the dialog.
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
		// The wrapper's GridLayout keeps its default margins of 5, which give the table its outer
		// padding.
		tableComposite.setLayout(new GridLayout(1, false));
		Table table = new Table(tableComposite, style);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		return table;
	}

	/** 表格的一列：表头文字、宽度、对齐（SWT.LEFT、SWT.CENTER、SWT.RIGHT） */
	public static TableColumn addColumn(Table table, String text, int width, int alignment) {
		// The alignment is passed as the column style, so it is fixed when the column is created.
		TableColumn column = new TableColumn(table, alignment);
		column.setText(text);
		column.setWidth(width);
		return column;
	}
}
