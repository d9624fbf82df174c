/*
 * A single tab drawn on a double-buffered canvas: paint asks the folder whether this tab is the
 * selection and draws either the selected color and image or the default color with a 1-pixel
 * border. The text is then drawn left-aligned after PADDING plus leftMargin and centered
 * vertically. A MouseUp selects the tab in the folder and then calls its listeners with a
 * MouseEvent built from that event. The constructor registers the tab with the folder and disposal
 * unregisters it.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;

/**
 * ETabFolder 中的一个页签：自绘的文字页签，鼠标抬起（或 notifyListeners(SWT.MouseUp, ...)）时选中它并通知监听
 */
public class ETabItem extends Canvas {

	/** 文字两边固定的留白 */
	private static final int PADDING = 10;

	private final ETabFolder folder;
	private final List<ETabFolder.SelectionListener> listeners = new ArrayList<ETabFolder.SelectionListener>();
	private String text = "";
	private int leftMargin;
	private int rightMargin;

	public ETabItem(ETabFolder parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		this.folder = parent;
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.MouseUp, this::select);
		addListener(SWT.Dispose, e -> folder.removeItem(this));
		// Registered after the listeners are in place; addItem applies the folder's font and lays
		// the row out again.
		parent.addItem(this);
	}

	private void select(Event event) {
		// Selection changes first; clicking a tab that is already selected still notifies its
		// listeners.
		folder.setSelection(this);
		MouseEvent mouseEvent = new MouseEvent(event);
		// Iterates over a copy, so a listener can add listeners during notification.
		for (ETabFolder.SelectionListener listener : new ArrayList<ETabFolder.SelectionListener>(listeners)) {
			listener.selected(mouseEvent);
		}
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		boolean selected = folder.getSelection() == this;
		if (selected) {
			gc.setBackground(folder.getSelectionBackgroundColor());
			// The solid selection color is filled first, so it shows through transparent parts of
			// the image or when no image is set.
			gc.fillRectangle(area);
			Image image = folder.getSelectionBackgroundImage();
			if (image != null && !image.isDisposed()) {
				drawStretched(gc, image, area, folder.getSelectionBorder());
			}
		} else {
			gc.setBackground(folder.getDefaultBackgroundColor());
			gc.fillRectangle(area);
			gc.setForeground(folder.getDefaultBorderColor());
			// width - 1 and height - 1 keep the right and bottom edges inside the area.
			gc.drawRectangle(area.x, area.y, area.width - 1, area.height - 1);
		}
		gc.setFont(getFont());
		gc.setForeground(selected ? folder.getSelectionForeground() : folder.getDefaultForeground());
		Point extent = gc.textExtent(text);
		gc.drawText(text, area.x + PADDING + leftMargin, area.y + (area.height - extent.y) / 2, true);
	}

	/** 背景图铺满：左右两边按原宽画，中间拉伸 */
	private static void drawStretched(GC gc, Image image, Rectangle area, int[] border) {
		Rectangle b = image.getBounds();
		// Each fixed edge is capped at half the image width: for an image 40 wide with border {10,
		// 30}, left is 10, right is 20, and the middle 10 pixels are stretched to area.width - 30.
		int left = Math.min(border[0], b.width / 2);
		int right = Math.min(border[1], b.width / 2);
		int middle = b.width - left - right;
		if (left > 0) {
			gc.drawImage(image, 0, 0, left, b.height, area.x, area.y, left, area.height);
		}
		if (middle > 0) {
			gc.drawImage(image, left, 0, middle, b.height, area.x + left, area.y, area.width - left - right, area.height);
		}
		if (right > 0) {
			gc.drawImage(image, b.width - right, 0, right, b.height, area.x + area.width - right, area.y, right, area.height);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		gc.setFont(getFont());
		// For example, text 40 wide with no margins gives 40 + 2 * 10 = 60; the height comes from
		// the folder's tab height.
		int width = gc.textExtent(text).x + PADDING * 2 + leftMargin + rightMargin;
		gc.dispose();
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? folder.getTabHeight() : hHint);
	}

	/** 选中时的通知 */
	public void addSelectionListener(ETabFolder.SelectionListener listener) {
		listeners.add(listener);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		// The text width changes this tab's size, so the folder lays the row out again.
		folder.layout(true);
		redraw();
	}

	/** 文字左边另加的留白 */
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
		folder.layout(true);
	}

	/** 文字右边另加的留白 */
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
		folder.layout(true);
	}
}
