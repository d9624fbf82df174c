/*
 * Draws a 1-pixel border along the edge of the painted control on each paint. It uses a rounded
 * rectangle with antialiasing when both arc diameters are positive, and a plain rectangle
 * otherwise. The constructors only fill in the default colour or arc.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

import com.swtdesigner.SWTResourceManager;

/**
 * 给容器画边框：加到容器的 PaintListener 中，沿容器边缘画一圈线（圆角直径不大于 0 时为直角）。
 * 边框画在容器的留白（margin）上，容器的布局须留出至少 1 像素的边距。
 */
public class RoundBorderLineListener implements PaintListener {

	/** 默认圆角直径 */
	private static final int DEFAULT_ARC = 10;

	private final Color color;
	private final int arcWidth;
	private final int arcHeight;

	/** 默认颜色的圆角边框 */
	public RoundBorderLineListener(int arc) {
		// The arc is used for both diameters, with the default border colour.
		this(SWTResourceManager.getColor(210, 218, 228), arc, arc);
	}

	/** 默认圆角的边框 */
	public RoundBorderLineListener(Color color) {
		this(color, DEFAULT_ARC, DEFAULT_ARC);
	}

	/**
	 * @param color 线的颜色
	 * @param arc 圆角直径，不大于 0 时为直角
	 */
	public RoundBorderLineListener(Color color, int arc) {
		this(color, arc, arc);
	}

	/**
	 * @param color 线的颜色
	 * @param arcWidth 圆角的横向直径
	 * @param arcHeight 圆角的纵向直径，二者有一个不大于 0 时为直角
	 */
	public RoundBorderLineListener(Color color, int arcWidth, int arcHeight) {
		this.color = color;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	@Override
	public void paintControl(PaintEvent e) {
		Point size = ((Control) e.widget).getSize();
		// A control 1 pixel or smaller in either direction has no room for the outline.
		if (size.x <= 1 || size.y <= 1) {
			return;
		}
		GC gc = e.gc;
		gc.setForeground(color);
		gc.setLineWidth(1);
		if (arcWidth > 0 && arcHeight > 0) {
			gc.setAntialias(SWT.ON);
			// The width and height are reduced by 1 because a drawn outline covers one more pixel
			// than its size. A 100×50 control is outlined from 0 to 99 and from 0 to 49.
			gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, arcWidth, arcHeight);
		} else {
			gc.drawRectangle(0, 0, size.x - 1, size.y - 1);
		}
	}
}
