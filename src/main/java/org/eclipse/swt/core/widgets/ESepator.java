/*
 * Separator canvas: on paint it fills with the parent's background unless an ancestor passes its
 * background down, then draws one line through the middle of the client area with the chosen
 * color, width and style. setBackground and setForeground are overridden to store line colors
 * rather than widget colors, and the foreground wins when both are set. computeSize makes the
 * default thickness equal to the line width and the default length 10.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 分隔线：默认水平，样式含 SWT.VERTICAL 时竖直。
 * 线的颜色取 setForeground，未设时取 setBackground，都未设时为浅灰；控件其余部分透出父容器背景。
 */
public class ESepator extends Canvas {

	private final boolean vertical;
	private Color lineColor;
	private Color foreground;
	private int lineWidth = 1;
	private int lineStyle = SWT.LINE_SOLID;

	public ESepator(Composite parent, int style) {
		// The style argument only chooses the orientation; the canvas is always created with
		// SWT.NO_FOCUS.
		super(parent, SWT.NO_FOCUS);
		vertical = (style & SWT.VERTICAL) != 0;
		addPaintListener(e -> {
			Rectangle area = getClientArea();
			EDrawnLabel.fillParentBackground(this, e.gc, area);
			Color color = foreground != null ? foreground : lineColor;
			e.gc.setForeground(color != null ? color : SWTResourceManager.getColor(230, 234, 240));
			e.gc.setLineWidth(lineWidth);
			e.gc.setLineStyle(lineStyle);
			if (vertical) {
				// Centered with integer division, for example width 7 gives x offset 3.
				int x = area.x + area.width / 2;
				e.gc.drawLine(x, area.y, x, area.y + area.height);
			} else {
				int y = area.y + area.height / 2;
				e.gc.drawLine(area.x, y, area.x + area.width, y);
			}
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		int w = vertical ? lineWidth : 10;
		int h = vertical ? 10 : lineWidth;
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
	}

	/** 线的颜色（前景色未设时使用） */
	@Override
	public void setBackground(Color color) {
		checkWidget();
		// The color is not passed to Canvas; the area around the line still shows the parent's
		// background.
		this.lineColor = color;
		redraw();
	}

	/** 线的颜色 */
	@Override
	public void setForeground(Color color) {
		checkWidget();
		this.foreground = color;
		redraw();
	}

	/** 线宽，同时是控件的默认厚度 */
	public void setLineWidth(int lineWidth) {
		checkWidget();
		this.lineWidth = lineWidth;
		redraw();
	}

	/** 线型：SWT.LINE_SOLID、SWT.LINE_DOT、SWT.LINE_DASH 等 */
	public void setLineStyle(int lineStyle) {
		checkWidget();
		this.lineStyle = lineStyle;
		redraw();
	}
}
