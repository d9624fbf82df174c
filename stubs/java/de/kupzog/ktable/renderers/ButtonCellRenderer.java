/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的 ButtonCellRenderer。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己画的小实现。
 */
package de.kupzog.ktable.renderers;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 按钮单元格：在单元格中间画一个蓝底白字的圆角按钮，文字为单元格内容；点击由 KTableCellEditorButton 处理
 */
public class ButtonCellRenderer extends DefaultCellRenderer {

	private static final Color BUTTON_BACKGROUND = new Color(60, 138, 226);
	private static final Color BUTTON_FOREGROUND = new Color(255, 255, 255);

	public ButtonCellRenderer() {
		super(false, false);
	}

	@Override
	public void drawCell(GC gc, Rectangle rect, Object content, Image image, int alignment, boolean selected) {
		fillBackground(gc, rect, selected);
		String text = getText(content);
		Point extent = gc.textExtent(text);
		int width = Math.min(rect.width - 1 - 2 * PADDING, extent.x + 4 * PADDING);
		int height = Math.min(rect.height - 1 - 2 * PADDING, extent.y + 2 * PADDING);
		int x = rect.x + (rect.width - 1 - width) / 2;
		int y = rect.y + (rect.height - 1 - height) / 2;
		gc.setBackground(BUTTON_BACKGROUND);
		gc.fillRoundRectangle(x, y, width, height, 6, 6);
		gc.setForeground(BUTTON_FOREGROUND);
		gc.drawText(text, x + (width - extent.x) / 2, y + (height - extent.y) / 2, true);
		drawLines(gc, rect);
	}

	@Override
	public int getPreferredWidth(GC gc, Object content, Image image) {
		return gc.textExtent(getText(content)).x + 6 * PADDING + 1;
	}
}
