/*
 * Static helpers that add widgets to a dialog's content composite and return the piece the caller
 * still needs. They build on each other: createOperateBar uses createButtonBar, which starts with
 * createLineSeparator, and createTipsKTable calls DialogLayoutUtils.layoutContent and
 * createTipsLabel before adding its table. Every helper gives its widgets GridData, so the
 * composite passed in must use a GridLayout.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 本包对话框共用的部分：内容区的布局、浅色分隔线、顶部的提示文字、提示文字下的表格、表单的名称标签，
 * 以及交易平台对话框（登录交易平台、下载项目）、从 Excel 导入的提示栏和底部按钮栏
 */
final class DialogParts {

	/**
	 * Private so the class is never instantiated.
	 */
	private DialogParts() {
	}

	/** 内容区顶部的提示文字：灰蓝色，宽 width 内换行，左边、上边留白 indent、verticalIndent */
	static void createTipsLabel(Composite content, String text, int width, int indent, int verticalIndent) {
		Label tipsLabel = new Label(content, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_tipsLabel.horizontalIndent = indent;
		gd_tipsLabel.verticalIndent = verticalIndent;
		// The width hint makes the label wrap at width instead of stretching into one long line.
		gd_tipsLabel.widthHint = width;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText(text);
	}

	/**
	 * 表格对话框的内容区（见 DialogLayoutUtils.layoutContent）：顶部宽 tipsWidth 的提示文字，其下占满其余空间、外边留白的 KTable（竖向滚动条、边框）
	 * @return 表格（由调用方设置模型）
	 */
	static KTable createTipsKTable(Composite content, String tips, int tipsWidth) {
		// Lays out the content itself, so callers pass the raw dialog area.
		DialogLayoutUtils.layoutContent(content);
		createTipsLabel(content, tips, tipsWidth, 10, 8);

		Composite tableComposite = new Composite(content, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		FillLayout fl_tableComposite = new FillLayout();
		fl_tableComposite.marginWidth = 10;
		fl_tableComposite.marginHeight = 8;
		tableComposite.setLayout(fl_tableComposite);
		// The fill layout's margins give the table its outer spacing; the table shows no rows
		// until the caller sets a model.
		return new KTable(tableComposite, SWT.V_SCROLL | SWT.BORDER);
	}

	/** 表单一行的名称：靠右的 CLabel，名称后加“：” */
	static CLabel createFormCLabel(Composite form, String name) {
		CLabel label = new CLabel(form, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(name + "：");
		return label;
	}

	/** 提示栏的底色（浅黄） */
	static Color getTipsBackground() {
		return SWTResourceManager.getColor(255, 248, 220);
	}

	/** 交易平台对话框顶部的提示栏：浅黄底，columns 列 */
	static Composite createTipsComposite(Composite content, int columns) {
		Composite tipsComposite = new Composite(content, SWT.NONE);
		// INHERIT_FORCE makes child widgets draw on the pale yellow too.
		tipsComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		tipsComposite.setBackground(getTipsBackground());
		tipsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		tipsComposite.setLayout(new GridLayout(columns, false));
		return tipsComposite;
	}

	/** 系统样式的水平分隔线 */
	static Label createLineSeparator(Composite content) {
		Label separator = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		return separator;
	}

	/**
	 * 对话框的底部：分隔线下浅色底、占满宽度的按钮栏
	 * @param columns 按钮栏的列数
	 * @return 按钮栏
	 */
	static Composite createButtonBar(Composite content, int columns) {
		createLineSeparator(content);

		Composite operateComposite = new Composite(content, SWT.NONE);
		// Children inherit the light background, so buttons placed in the bar match it.
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		operateComposite.setLayout(new GridLayout(columns, false));
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return operateComposite;
	}

	/**
	 * 交易平台对话框的底部：分隔线下浅色底的按钮栏，靠右是操作按钮和“关闭”（关闭对话框）
	 * @param text 操作按钮的文字
	 * @param image 操作按钮的图标路径
	 * @param action 点击操作按钮时执行
	 * @return 操作按钮
	 */
	static EButton createOperateBar(final Composite content, String text, String image, final Runnable action) {
		Composite operateComposite = createButtonBar(content, 2);

		EButton operateButton = new EButton(operateComposite, SWT.NONE);
		operateButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", image));
		// The operate button grabs the spare width and aligns right, so both buttons sit at the
		// right end of the two-column bar.
		operateButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		operateButton.setText(text);
		operateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				action.run();
			}
		});

		EButton closeButton = new EButton(operateComposite, SWT.NONE);
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		closeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		closeButton.setText("关闭");
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Closes the whole shell that holds content, not just the bar.
				content.getShell().close();
			}
		});
		return operateButton;
	}
}
