/*
 * Shows a tip bar with an icon label and a text label in two grid columns, framed by a rounded
 * border that is painted on each repaint. The constructor's style goes to the text label only, and
 * the composite itself is created with SWT.NONE. Passing null to setImage removes the icon column,
 * and passing null to setSurroundColor turns the border off.
 */
package com.gx.obe.common.widget.button;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 提示条：左边图标（默认为提示图标），右边提示文字，外面一圈圆角边框（颜色用 setSurroundColor 设）。
 * style 给文字用，如 SWT.WRAP 自动换行。
 */
public class Tips extends Composite {

	private final Label imageLabel;
	private final Label textLabel;
	private Color surroundColor = SWTResourceManager.getColor(240, 225, 170);

	public Tips(Composite parent, int style) {
		super(parent, SWT.NONE);
		// INHERIT_FORCE makes both labels take this pale background.
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackground(SWTResourceManager.getColor(252, 252, 238));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 8;
		layout.marginHeight = 5;
		layout.horizontalSpacing = 6;
		setLayout(layout);

		imageLabel = new Label(this, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		imageLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tips.png"));

		textLabel = new Label(this, style);
		GridData gd_textLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The width hint sets a preferred width of 100 pixels, so a wrapping label does not ask
		// for the full width of its text; grabbing space still widens it.
		gd_textLabel.widthHint = 100;
		textLabel.setLayoutData(gd_textLabel);
		textLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		textLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));

		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Point size = getSize();
				// Painting is skipped when there is no colour or the bar is too small to hold an
				// inset rectangle.
				if (surroundColor == null || size.x <= 1 || size.y <= 1) {
					return;
				}
				GC gc = e.gc;
				gc.setAntialias(SWT.ON);
				gc.setForeground(surroundColor);
				// Width and height minus one keep the right and bottom edges of the border inside
				// the control.
				gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, 6, 6);
			}
		});
	}

	/** 提示文字 */
	public void setText(String text) {
		textLabel.setText(text == null ? "" : text);
		requestLayout();
	}

	/** 提示图标，null 时不显示图标 */
	public void setImage(Image image) {
		imageLabel.setImage(image);
		((GridData) imageLabel.getLayoutData()).exclude = image == null;
		// Hiding the label and excluding its grid cell together remove the column's space, so the
		// text moves to the left edge.
		imageLabel.setVisible(image != null);
		requestLayout();
	}

	/** 边框颜色 */
	public void setSurroundColor(Color surroundColor) {
		this.surroundColor = surroundColor;
		redraw();
	}
}
