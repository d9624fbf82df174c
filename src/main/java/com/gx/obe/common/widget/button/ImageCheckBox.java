/*
 * Self-drawn checkbox on a double-buffered Canvas. paint draws a square of side imageSize, filled
 * blue with a white tick when selected or white with a border otherwise, and the text GAP pixels
 * to its right. Both are centered vertically. A click anywhere toggles the selection while
 * enabled. Setters store the value and redraw, and computeSize measures the same layout for parent
 * layouts.
 */
package com.gx.obe.common.widget.button;

import com.gx.obe.ColorConstants;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 自绘的复选框：边长 imageSize 的方框（选中时皮肤蓝底白勾）加文字，点击方框或文字切换选中
 */
public class ImageCheckBox extends Canvas {

	private static final int GAP = 6;

	private String text = "";

	private boolean selection;

	private int imageSize = 16;

	public ImageCheckBox(Composite parent, int style) {
		super(parent, SWT.DOUBLE_BUFFERED);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addPaintListener(this::paint);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Disabled boxes ignore clicks; they are also drawn in gray.
				if (isEnabled()) {
					setSelection(!selection);
				}
			}
		});
	}

	private void paint(PaintEvent e) {
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		Point size = getSize();
		// E.g. height 24 with imageSize 16 gives top 4; a box taller than the control is pinned to
		// the top.
		int top = Math.max((size.y - imageSize) / 2, 0);
		if (selection) {
			gc.setBackground(isEnabled() ? ColorConstants.SKIN_BG : SWTResourceManager.getColor(SWT.COLOR_GRAY));
			gc.fillRoundRectangle(0, top, imageSize, imageSize, 4, 4);
			gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			gc.setLineWidth(Math.max(imageSize / 8, 2));
			// For imageSize 16 the tick runs through (3, top+8), (6, top+12) and (12, top+4), with
			// line width 2.
			gc.drawPolyline(new int[] { imageSize / 5, top + imageSize / 2, imageSize * 2 / 5, top + imageSize * 3 / 4,
					imageSize * 4 / 5, top + imageSize / 4 });
			gc.setLineWidth(1);
		} else {
			gc.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
			// One pixel smaller than the filled box so the drawn border stays inside imageSize.
			gc.fillRoundRectangle(0, top, imageSize - 1, imageSize - 1, 4, 4);
			gc.setForeground(ColorConstants.BORDER_LINE_COLOR);
			gc.drawRoundRectangle(0, top, imageSize - 1, imageSize - 1, 4, 4);
		}
		gc.setFont(getFont());
		gc.setForeground(isEnabled() ? getForeground() : SWTResourceManager.getColor(SWT.COLOR_GRAY));
		Point textSize = gc.textExtent(text);
		gc.drawText(text, imageSize + GAP, Math.max((size.y - textSize.y) / 2, 0), true);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point textSize = gc.textExtent(text);
		gc.dispose();
		// E.g. imageSize 16 with 40-pixel text gives 16+6+40+2 = 64; empty text drops the gap.
		// Caller hints replace the computed values.
		int width = imageSize + (text.isEmpty() ? 0 : GAP + textSize.x) + 2;
		int height = Math.max(imageSize, textSize.y) + 4;
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		redraw();
	}

	public String getText() {
		return text;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		redraw();
	}

	/** 方框的边长（像素） */
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
		redraw();
	}

	public void setSelection(boolean selection) {
		this.selection = selection;
		redraw();
	}

	public boolean getSelection() {
		return selection;
	}
}
