/*
 * Builds a page header with a coloured bar, a bold title and a right-aligned row of function
 * controls, and paints a divider line along the bottom. addELink and addEButton append controls to
 * that row in call order. Each control is tagged with its function code under
 * MenuFunctionUtils.FUNCTION_CODE, and a null code is stored as it is.
 */
package com.gx.obe.common.widget.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 页面的标题栏：左边是标题，右边是功能区（getFunctionComposite()），功能按钮由 addELink/addEButton 依次加入。
 * 带功能代码加入的按钮，由 MenuFunctionUtils.initFunctionAuthority(menu, getFunctionComposite()) 按菜单参数控制
 */
public class TitleComposite extends Composite {

	private final Label titleLabel;
	private final Composite functionComposite;

	public TitleComposite(Composite parent, int style) {
		super(parent, style);
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 10;
		layout.marginHeight = 6;
		// One extra pixel at the bottom keeps the children clear of the painted divider line.
		layout.marginBottom = 1;
		setLayout(layout);
		// 底部分隔线
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Point size = getSize();
				e.gc.setForeground(ColorConstants.BORDER_LINE_COLOR);
				// The line is drawn at height minus one so that it sits on the last visible pixel
				// row.
				e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
			}
		});

		// 标题前的竖条
		Label bar = new Label(this, SWT.NONE);
		// This is the first of three grid columns: the bar, the title and the function area.
		GridData barData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		barData.widthHint = 4;
		barData.heightHint = 16;
		bar.setLayoutData(barData);
		bar.setBackground(ColorConstants.SKIN_BG);

		titleLabel = new Label(this, SWT.NONE);
		// Only the title grabs extra width, which pushes the function area to the right edge.
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		titleLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		functionComposite = new Composite(this, SWT.NONE);
		functionComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		// Centres controls of different heights, such as links and buttons, vertically within the
		// row.
		rowLayout.center = true;
		rowLayout.spacing = 12;
		rowLayout.marginTop = 0;
		rowLayout.marginBottom = 0;
		rowLayout.marginLeft = 0;
		rowLayout.marginRight = 0;
		functionComposite.setLayout(rowLayout);
	}

	/** 标题 */
	public void setTitle(String title) {
		titleLabel.setText(title == null ? "" : title);
		// requestLayout on the label lays out its ancestors again, so the new text width takes
		// effect.
		titleLabel.requestLayout();
	}

	/** 功能区 */
	public Composite getFunctionComposite() {
		return functionComposite;
	}

	/** 在功能区加一个链接按钮 */
	public ELink addELink() {
		// With no function code, null is stored under the key.
		return addELink(null);
	}

	/**
	 * 在功能区加一个受菜单功能权限控制的链接按钮
	 * @param functionCode 功能代码（菜单参数中的键）
	 */
	public ELink addELink(String functionCode) {
		ELink link = new ELink(functionComposite, SWT.NONE);
		link.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		// 有 RowData 才能在隐藏时从布局中排除（WidgetUtils.setControlVisible）
		link.setLayoutData(new RowData());
		link.setData(MenuFunctionUtils.FUNCTION_CODE, functionCode);
		// Asks the enclosing layouts to make room for the new link.
		link.requestLayout();
		return link;
	}

	/**
	 * 在功能区加一个受菜单功能权限控制的按钮
	 * @param functionCode 功能代码（菜单参数中的键）
	 */
	public EButton addEButton(String functionCode) {
		EButton button = new EButton(functionComposite, SWT.NONE);
		button.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		// Set for the same reason as in addELink.
		button.setLayoutData(new RowData());
		button.setData(MenuFunctionUtils.FUNCTION_CODE, functionCode);
		button.requestLayout();
		return button;
	}
}
