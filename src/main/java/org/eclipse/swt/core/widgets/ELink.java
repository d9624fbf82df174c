/*
 * Link-style label laid out in one row: the image on the left, then the text, measured and drawn
 * with delimiter and tab handling, so embedded newlines give several lines but nothing wraps.
 * While it is hovered and enabled, the text uses the active color and, if setShowSubLine allows,
 * gets an underline. computeSize uses the same horizontal content size plus CLabel's margins.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 链接：图片和（或）文字，鼠标悬停时文字变为活动颜色并加下划线，手形光标。
 * 未启用时变灰，同 SWT 收不到用户的鼠标事件。
 */
public class ELink extends EDrawnLabel {

	/** 图片与文字的间距 */
	private static final int GAP = 3;

	private Color activeColor = SWTResourceManager.getColor(255, 153, 0);
	private boolean showSubLine = true;

	public ELink(Composite parent, int style) {
		super(parent, style);
		// Default link color; a later setForeground replaces it.
		super.setForeground(SWTResourceManager.getColor(60, 138, 226));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	@Override
	protected void paint(GC gc) {
		Rectangle area = getClientArea();
		fillBackground(gc, area);
		gc.setFont(getFont());
		Point imageSize = imageBounds();
		String text = text();
		Point textSize = textSize(gc, text);
		int gap = gapBetween(imageSize, textSize, GAP);
		// Always horizontal: for example an image 16 wide and text 50 wide with GAP 3 give a width
		// of 69, which is then aligned in the inner width.
		int width = contentSize(imageSize, textSize, GAP, false).x;
		int innerW = area.width - getLeftMargin() - getRightMargin();
		int x = align(getAlignment(), area.x + getLeftMargin(), area.x + getLeftMargin() + innerW, width);
		int innerH = area.height - getTopMargin() - getBottomMargin();
		if (imageSize.x > 0) {
			gc.drawImage(drawnImage(getImage()), x, area.y + getTopMargin() + (innerH - imageSize.y) / 2);
		}
		if (textSize.x > 0) {
			boolean active = isHovering();
			// The disabled gray takes precedence over hover; with a null active color, hover keeps
			// the normal foreground.
			Color color = !getEnabled() ? disabledForeground()
					: active && activeColor != null ? activeColor : getForeground();
			int tx = x + imageSize.x + gap;
			int ty = area.y + getTopMargin() + (innerH - textSize.y) / 2;
			gc.setForeground(color);
			gc.drawText(text, tx, ty, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
			if (active && showSubLine) {
				// The underline lies on the last pixel row of the text extent and spans the widest
				// line, so for multi-line text it sits under the last line only.
				int ly = ty + textSize.y - 1;
				gc.drawLine(tx, ly, tx + textSize.x, ly);
			}
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point textSize = textSize(gc, text());
		gc.dispose();
		Point content = contentSize(imageBounds(), textSize, GAP, false);
		int w = content.x + getLeftMargin() + getRightMargin();
		int h = content.y + getTopMargin() + getBottomMargin();
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
	}

	private String text() {
		return getText() == null ? "" : getText();
	}

	/** 文字的大小（可含换行符、制表符），没有文字时为 0 */
	private static Point textSize(GC gc, String text) {
		// Uses the same delimiter and tab flags as drawText, so the measured size matches what is
		// drawn.
		return text.length() > 0 ? gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB) : new Point(0, 0);
	}

	/** 悬停时的文字颜色 */
	public void setActiveColor(Color activeColor) {
		checkWidget();
		this.activeColor = activeColor;
		redraw();
	}

	/** 悬停时是否给文字加下划线 */
	public void setShowSubLine(boolean showSubLine) {
		checkWidget();
		this.showSubLine = showSubLine;
		redraw();
	}
}
