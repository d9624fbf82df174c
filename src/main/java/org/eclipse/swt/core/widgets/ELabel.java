/*
 * Label that draws an image and text, possibly wrapped, inside CLabel's margins: the image goes
 * above the text under SWT.BOTTOM and to the left of it otherwise. paint fills the background,
 * adds a translucent hover fill when an active color is set, then lays out the lines with the
 * base-class helpers. computeSize measures the same way; for a wrapping label without a width hint
 * it binary-searches the narrowest width that keeps the line count. The setters only store a value
 * and redraw.
 */
package org.eclipse.swt.core.widgets;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 标签：图片和文字，可设边距；设置了活动颜色时，鼠标悬停以该颜色（按透明度、可渐变）填充背景。
 * 样式 SWT.BOTTOM 图片在上、文字在下；SWT.WRAP 文字按宽度换行。
 * 未启用时变灰，同 SWT 收不到用户的鼠标事件。
 */
public class ELabel extends EDrawnLabel {

	/** 图片与文字的间距 */
	private static final int GAP = 4;

	private final boolean vertical;
	private Color activeColor;
	/** 悬停填充的不透明度，百分比 0-100 */
	private int alpha = 100;
	private boolean fillGradient = true;

	public ELabel(Composite parent, int style) {
		super(parent, style);
		vertical = (style & SWT.BOTTOM) != 0;
	}

	@Override
	protected void paint(GC gc) {
		Rectangle area = getClientArea();
		fillBackground(gc, area);
		if (isHovering() && activeColor != null) {
			// Converts percent to 0-255 with integer division, for example 50 gives 127.
			gc.setAlpha(alpha * 255 / 100);
			if (fillGradient) {
				// 自上而下由活动颜色渐变到背景色
				gc.setForeground(activeColor);
				// The gradient ends in the color that fillBackground left there, so the bottom
				// edge blends into the background.
				gc.setBackground(hasBackground() ? getBackground() : getParent().getBackground());
				gc.fillGradientRectangle(area.x, area.y, area.width, area.height, true);
			} else {
				gc.setBackground(activeColor);
				gc.fillRectangle(area);
			}
			// Restores full opacity so the image and text are not drawn translucent.
			gc.setAlpha(255);
		}
		gc.setFont(getFont());
		Point imageSize = imageBounds();
		int innerW = area.width - getLeftMargin() - getRightMargin();
		int innerH = area.height - getTopMargin() - getBottomMargin();
		// In horizontal layout the wrap width excludes the image and GAP, for example inner width
		// 200 with a 16-wide image wraps at 180; vertical text gets the full inner width.
		List<String> lines = lines(gc, vertical || imageSize.x == 0 ? innerW : innerW - imageSize.x - GAP);
		Point textSize = textSize(gc, lines);
		Point content = contentSize(imageSize, textSize, GAP, vertical);
		// Vertical content is always centered horizontally, horizontal content follows CLabel's
		// alignment, and the next line always centers the content in the inner height.
		int x = align(vertical ? SWT.CENTER : getAlignment(), area.x + getLeftMargin(), area.x + getLeftMargin() + innerW,
				content.x);
		int y = area.y + getTopMargin() + (innerH - content.y) / 2;
		if (imageSize.x > 0) {
			Point image = imageLocation(x, y, imageSize, textSize, GAP, vertical);
			gc.drawImage(drawnImage(getImage()), image.x, image.y);
		}
		gc.setForeground(getEnabled() ? getForeground() : disabledForeground());
		int lineHeight = gc.getFontMetrics().getHeight();
		Point text = textLocation(x, y, imageSize, textSize, GAP, vertical);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// 竖排时每行居中
			int lx = vertical ? x + (content.x - gc.textExtent(line).x) / 2 : text.x;
			gc.drawText(line, lx, text.y + i * lineHeight, true);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		Point imageSize = imageBounds();
		GC gc = new GC(this);
		gc.setFont(getFont());
		int extraW = getLeftMargin() + getRightMargin();
		// With a width hint, text wraps in what is left after margins and a side image. With
		// SWT.DEFAULT (-1) and no wrap this value is negative, which lines treats as no wrapping.
		int textWidth = wHint - extraW - (vertical || imageSize.x == 0 ? 0 : imageSize.x + GAP);
		if (wHint == SWT.DEFAULT && wrap) {
			// 没有给宽度时（同 GTK 2 的折行标签）：折行的文字最宽为屏幕宽度的一半，在行数不变时尽量窄，使各行宽度相近
			textWidth = getMonitor().getClientArea().width / 2;
			int lineCount = lines(gc, textWidth).size();
			// Binary search on [1, textWidth]: a width that still gives lineCount lines becomes
			// the new upper bound, and one that gives more lines raises min. The result is the
			// smallest width with the same line count, so the lines come out close in length.
			for (int min = 1; min < textWidth;) {
				int mid = (min + textWidth) / 2;
				if (lines(gc, mid).size() > lineCount) {
					min = mid + 1;
				} else {
					textWidth = mid;
				}
			}
		}
		Point textSize = textSize(gc, lines(gc, textWidth));
		gc.dispose();
		Point content = contentSize(imageSize, textSize, GAP, vertical);
		int w = content.x + extraW;
		int h = content.y + getTopMargin() + getBottomMargin();
		// A given hint is returned as is, even when the content needs more room.
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
	}

	/** 悬停时的填充颜色，null 时悬停无变化 */
	public void setActiveColor(Color activeColor) {
		checkWidget();
		this.activeColor = activeColor;
		redraw();
	}

	/** 悬停填充的不透明度，百分比 0-100 */
	public void setAlpha(int alpha) {
		checkWidget();
		// Values are clamped, so 150 becomes 100 and -5 becomes 0.
		this.alpha = Math.max(0, Math.min(100, alpha));
		redraw();
	}

	/** true（默认）时悬停填充自上而下渐变，false 时为纯色 */
	public void setFillGradient(boolean fillGradient) {
		checkWidget();
		this.fillGradient = fillGradient;
		redraw();
	}
}
