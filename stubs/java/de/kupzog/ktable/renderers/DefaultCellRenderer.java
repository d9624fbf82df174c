/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中各单元格绘制器共同的基类。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己画的小实现。
 */
package de.kupzog.ktable.renderers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * 单元格绘制器：画背景、左侧图标、按对齐方式画文字（可自动换行）、右边与下边的格线。
 * 固定单元格（表头）用灰底，表体用白底，选中行用浅蓝底。
 */
public abstract class DefaultCellRenderer {

	/** 单元格内的留白 */
	protected static final int PADDING = 4;

	protected static final Color BACKGROUND = new Color(255, 255, 255);
	protected static final Color SELECTION_BACKGROUND = new Color(207, 227, 250);
	protected static final Color FIXED_BACKGROUND = new Color(242, 244, 247);
	protected static final Color LINE_COLOR = new Color(226, 229, 234);
	protected static final Color FIXED_LINE_COLOR = new Color(208, 212, 219);
	protected static final Color TEXT_COLOR = new Color(51, 51, 51);

	/** 是否固定单元格的样式 */
	private final boolean fixed;
	/** 文字是否按列宽自动换行 */
	private final boolean wrap;

	protected DefaultCellRenderer(boolean fixed, boolean wrap) {
		this.fixed = fixed;
		this.wrap = wrap;
	}

	/**
	 * 画一个单元格
	 * @param rect 单元格的区域（含格线）
	 * @param alignment 对齐方式（见 CellAlignmentRender）
	 * @param selected 是否在选中行
	 */
	public void drawCell(GC gc, Rectangle rect, Object content, Image image, int alignment, boolean selected) {
		fillBackground(gc, rect, selected);
		Rectangle area = new Rectangle(rect.x + PADDING, rect.y, rect.width - 1 - 2 * PADDING, rect.height - 1);
		if (image != null) {
			Rectangle bounds = image.getBounds();
			gc.drawImage(image, area.x, area.y + (area.height - bounds.height) / 2);
			area.x += bounds.width + PADDING;
			area.width -= bounds.width + PADDING;
		}
		gc.setForeground(TEXT_COLOR);
		drawText(gc, area, getText(content), alignment);
		drawLines(gc, rect);
	}

	/** 单元格的底色：固定单元格灰底，表体白底，选中行浅蓝底 */
	protected void fillBackground(GC gc, Rectangle rect, boolean selected) {
		gc.setBackground(fixed ? FIXED_BACKGROUND : (selected ? SELECTION_BACKGROUND : BACKGROUND));
		gc.fillRectangle(rect);
	}

	/** 右边与下边的格线 */
	protected void drawLines(GC gc, Rectangle rect) {
		int right = rect.x + rect.width - 1;
		int bottom = rect.y + rect.height - 1;
		gc.setForeground(fixed ? FIXED_LINE_COLOR : LINE_COLOR);
		gc.drawLine(right, rect.y, right, bottom);
		gc.drawLine(rect.x, bottom, right, bottom);
	}

	/** 按对齐方式画文字，自动换行的按区域宽度折行 */
	protected void drawText(GC gc, Rectangle area, String text, int alignment) {
		if (text.isEmpty() || area.width <= 0) {
			return;
		}
		if (wrap) {
			TextLayout layout = newLayout(gc, text, area.width);
			layout.setAlignment(getHorizontal(alignment));
			int height = layout.getBounds().height;
			layout.draw(gc, area.x, area.y + Math.max(PADDING, (area.height - height) / 2));
			layout.dispose();
			return;
		}
		Point extent = gc.textExtent(text);
		int x = area.x;
		int horizontal = getHorizontal(alignment);
		if (horizontal == SWT.RIGHT) {
			x = area.x + area.width - extent.x;
		} else if (horizontal == SWT.CENTER) {
			x = area.x + (area.width - extent.x) / 2;
		}
		gc.drawText(text, Math.max(area.x, x), area.y + (area.height - extent.y) / 2, true);
	}

	/** 不换行时内容需要的宽度（含留白、图标） */
	public int getPreferredWidth(GC gc, Object content, Image image) {
		int width = gc.textExtent(getText(content)).x + 2 * PADDING + 1;
		if (image != null) {
			width += image.getBounds().width + PADDING;
		}
		return width;
	}

	/** 按单元格宽度折行后需要的高度（含留白）；不换行的返回 0，即用模型的行高 */
	public int getPreferredHeight(GC gc, int width, Object content, Image image) {
		String text = getText(content);
		if (!wrap || text.isEmpty()) {
			return 0;
		}
		int textWidth = width - 1 - 2 * PADDING;
		if (image != null) {
			textWidth -= image.getBounds().width + PADDING;
		}
		TextLayout layout = newLayout(gc, text, Math.max(1, textWidth));
		int height = layout.getBounds().height;
		layout.dispose();
		return height + 2 * PADDING + 1;
	}

	private TextLayout newLayout(GC gc, String text, int width) {
		TextLayout layout = new TextLayout(gc.getDevice());
		layout.setFont(gc.getFont());
		layout.setText(text);
		layout.setWidth(width);
		return layout;
	}

	/** 是否固定单元格（表头）的样式 */
	public boolean isFixed() {
		return fixed;
	}

	/** 显示的文字 */
	protected static String getText(Object content) {
		return content == null ? "" : content.toString();
	}

	/** 对齐方式中的水平方向：SWT.LEFT、SWT.RIGHT 或 SWT.CENTER */
	protected static int getHorizontal(int alignment) {
		switch (alignment & 0x0F) {
		case 7:
			return SWT.CENTER;
		case 4:
			return SWT.RIGHT;
		default:
			return SWT.LEFT;
		}
	}
}
