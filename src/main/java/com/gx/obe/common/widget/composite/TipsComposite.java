/*
 * Shows a tip panel with an icon cell on the left and, on the right, a one-column grid area that
 * collects tip labels. Each addTips call creates one wrapping label and lays out both the area and
 * its ancestors. Callers can also place their own controls in the area returned by getTipsParent.
 */
package com.gx.obe.common.widget.composite;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 提示栏：左边提示图标，右边是放提示内容的区域（getTipsParent()，一列的 GridLayout），
 * 用 addTips 逐条加入提示文字，也可以在其中放自己的控件
 */
public class TipsComposite extends Composite {

	private final CLabel iconLabel;
	private final Composite tipsParent;

	public TipsComposite(Composite parent, int style) {
		super(parent, style);
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackground(SWTResourceManager.getColor(252, 252, 238));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 6;
		layout.horizontalSpacing = 6;
		setLayout(layout);
		// The border comes from a paint listener rather than from a native border style.
		addPaintListener(new RoundBorderLineListener(SWTResourceManager.getColor(240, 225, 170), 0));

		iconLabel = new CLabel(this, SWT.NONE);
		iconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		iconLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tips.png"));
		// The text is empty so the CLabel shows only the icon.
		iconLabel.setText("");

		tipsParent = new Composite(this, SWT.NONE);
		// Grabbing horizontal space lets wrapped tip labels use all the width beside the icon.
		tipsParent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout tipsLayout = new GridLayout(1, false);
		tipsLayout.marginWidth = 0;
		tipsLayout.marginHeight = 0;
		tipsLayout.verticalSpacing = 3;
		tipsParent.setLayout(tipsLayout);
	}

	/** 提示图标 */
	public void setImage(Image image) {
		iconLabel.setImage(image);
		layout();
	}

	/** 放提示内容的区域 */
	public Composite getTipsParent() {
		// The area is returned directly, so controls added to it share the one-column layout with
		// the tip labels.
		return tipsParent;
	}

	/** 加一条灰色的提示文字 */
	public void addTips(String tips) {
		addTips(tips, SWTResourceManager.getColor(100, 100, 100), null);
	}

	/**
	 * 加一条提示文字
	 * @param tips 文字
	 * @param color 文字颜色
	 * @param font 字体，null 时为默认字体
	 */
	public void addTips(String tips, Color color, Font font) {
		Label label = new Label(tipsParent, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setFont(font != null ? font : SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		// A null colour keeps the label's default foreground.
		if (color != null) {
			label.setForeground(color);
		}
		label.setText(tips == null ? "" : tips);
		// The area is laid out for the new label first, and requestLayout then asks the ancestors
		// to make room for its height.
		tipsParent.layout();
		requestLayout();
	}
}
