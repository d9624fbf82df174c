/*
 * Shows a loading label with a ring of dots drawn to the left of its text that appears to spin. A
 * display timer started in the constructor advances the shared step counter every INTERVAL
 * milliseconds and requests a repaint. The paint listener reads that counter to fade each dot by
 * how far it trails the current one. The timer stops rescheduling itself once the widget is
 * disposed.
 */
package com.gx.obe.common.widget.button;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 加载中：左边一个转动的圆圈，右边“正在加载”的文字；放在列表的内容区中，数据取回后随内容一起被清掉
 */
public class Loading extends CLabel {

	/** 圆圈的直径 */
	private static final int SIZE = 20;
	/** 圆圈上的点数 */
	private static final int DOTS = 12;
	/** 每转一格的毫秒数 */
	private static final int INTERVAL = 80;

	/**
	 * Index of the darkest dot, from 0 to DOTS-1; the timer writes it and paintCircle reads it.
	 */
	private int step;

	public Loading(Composite parent, int style) {
		super(parent, style);
		setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		setForeground(SWTResourceManager.getColor(120, 120, 120));
		// The left margin leaves room for the SIZE-wide ring plus a gap, so the text starts after
		// the ring.
		setLeftMargin(SIZE + 10);
		setText("正在加载，请稍候...");
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paintCircle(e.gc);
			}
		});
		getDisplay().timerExec(INTERVAL, new Runnable() {
			@Override
			public void run() {
				// The timer keeps firing after disposal, so returning here without rescheduling is
				// what ends the loop.
				if (isDisposed()) {
					return;
				}
				step = (step + 1) % DOTS;
				redraw();
				getDisplay().timerExec(INTERVAL, this);
			}
		});
	}

	/** 画转动的圆圈：一圈小点，越靠近当前位置的点越深 */
	private void paintCircle(GC gc) {
		Rectangle area = getClientArea();
		int cx = area.x + 5 + SIZE / 2;
		int cy = area.y + area.height / 2;
		int radius = SIZE / 2 - 2;
		gc.setAntialias(SWT.ON);
		gc.setBackground(SWTResourceManager.getColor(60, 138, 226));
		for (int i = 0; i < DOTS; i++) {
			double angle = 2 * Math.PI * i / DOTS;
			int x = cx + (int) Math.round(radius * Math.cos(angle));
			int y = cy + (int) Math.round(radius * Math.sin(angle));
			// Example with step 3: dot 3 has distance 0 and alpha 255, dot 2 has distance 1 and
			// alpha 255-16=239, and dot 4 has distance 11 and alpha 255-183=72.
			int distance = (step - i + DOTS) % DOTS;
			gc.setAlpha(255 - distance * 200 / DOTS);
			gc.fillOval(x - 2, y - 2, 4, 4);
		}
		// Alpha is reset so that later painting on the same GC is opaque again.
		gc.setAlpha(255);
	}
}
