/*
 * Draws a drop-down on a Canvas that keeps parallel lists of item texts and values plus a selected
 * index. Paint draws the border, selected text and arrow; a mouse-up opens a borderless popup
 * shell below it with one ImageButton per item. Clicking an item closes the popup, selects that
 * index and notifies listeners, while select alone only redraws. computeSize takes the natural
 * width from the widest item text.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 自绘的下拉框：显示所选项的文字和下拉箭头，点击时在下方弹出各项，点一项即选中它并通知监听。
 * 每项有文字和值；程序里的 select 不通知监听
 */
public class ECombo extends Canvas {

	/** 用户选了一项 */
	public interface ComboSelectoinListener {
		void itemSelectoin(String text, Object data, int index);
	}

	private static final int PADDING = 8;
	private static final int ARROW_WIDTH = 20;

	private final Color borderColor = SWTResourceManager.getColor(210, 218, 228);
	private final Color arrowColor = SWTResourceManager.getColor(120, 128, 140);
	private final int height;
	/**
	 * texts and datas share indexes; addItem is the only place that grows them, always together.
	 */
	private final List<String> texts = new ArrayList<String>();
	private final List<Object> datas = new ArrayList<Object>();
	private final List<ComboSelectoinListener> listeners = new ArrayList<ComboSelectoinListener>();
	/**
	 * -1 means nothing is selected.
	 */
	private int selectionIndex = -1;
	private int alignment = SWT.LEFT;

	/**
	 * @param height 下拉框的高度（像素）
	 */
	public ECombo(Composite parent, int height) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.height = height;
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.MouseUp, e -> openList());
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		gc.setForeground(borderColor);
		gc.drawRectangle(area.x, area.y, area.width - 1, area.height - 1);
		gc.setFont(getFont());
		gc.setForeground(getForeground());
		String text = getText();
		Point extent = gc.textExtent(text);
		// Width left for text between the paddings and the arrow. Example: width 200 gives 200 -
		// 16 - 20 = 164, so a 100-wide text centered starts at 8 + 32 = 40.
		int textArea = area.width - PADDING * 2 - ARROW_WIDTH;
		int x = area.x + PADDING;
		if (alignment == SWT.CENTER) {
			x += (textArea - extent.x) / 2;
		} else if (alignment == SWT.RIGHT) {
			x += textArea - extent.x;
		}
		gc.drawText(text, x, area.y + (area.height - extent.y) / 2, true);
		// 下拉箭头
		int ax = area.x + area.width - PADDING - ARROW_WIDTH / 2;
		int ay = area.y + area.height / 2;
		gc.setBackground(arrowColor);
		// A downward triangle 10 pixels wide and 5 pixels tall.
		gc.fillPolygon(new int[] { ax - 5, ay - 2, ax + 5, ay - 2, ax, ay + 3 });
	}

	/** 在下方弹出各项 */
	private void openList() {
		// Without items no popup opens.
		if (texts.isEmpty()) {
			return;
		}
		// The popup is owned by this control's shell and has no trim.
		final Shell shell = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);
		shell.setBackground(borderColor);
		for (int i = 0; i < texts.size(); i++) {
			final int index = i;
			// The combo's alignment is passed as the item buttons' style.
			ImageButton item = new ImageButton(shell, alignment);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			data.heightHint = height;
			item.setLayoutData(data);
			item.setMargins(PADDING, 0, PADDING, 0);
			item.setFont(getFont());
			item.setText(texts.get(i));
			item.setBackground(SWTResourceManager.getColor(255, 255, 255));
			item.setForeground(getForeground());
			item.setActiveBgColor(SWTResourceManager.getColor(60, 138, 226));
			item.setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
			item.addListener(SWT.MouseUp, e -> {
				shell.dispose();
				// The combo is checked because it may have been disposed while the popup was open.
				if (!isDisposed()) {
					select(index);
					// A copy is iterated so a listener can add listeners without breaking the
					// loop.
					for (ComboSelectoinListener listener : new ArrayList<ComboSelectoinListener>(listeners)) {
						listener.itemSelectoin(texts.get(index), datas.get(index), index);
					}
				}
			});
		}
		// Clicking anywhere else deactivates the popup, which then disposes itself.
		shell.addListener(SWT.Deactivate, e -> shell.dispose());
		// The popup is as wide as the combo and as tall as its items need.
		Point size = shell.computeSize(getSize().x, SWT.DEFAULT);
		shell.setSize(size);
		// Placed just below the combo, then moved by getFittingPoint to stay within the monitor.
		shell.setLocation(SwtUtils.getFittingPoint(toDisplay(0, getSize().y), size));
		shell.open();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// A temporary GC measures the texts and is disposed before returning.
		GC gc = new GC(this);
		gc.setFont(getFont());
		int width = 0;
		for (String text : texts) {
			width = Math.max(width, gc.textExtent(text).x);
		}
		gc.dispose();
		width += PADDING * 2 + ARROW_WIDTH;
		// Given hints replace the measured width or the fixed height.
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	/**
	 * 加一项
	 * @param text 显示的文字
	 * @param data 这一项的值
	 */
	public void addItem(String text, Object data) {
		// Null text is stored as an empty string.
		texts.add(text == null ? "" : text);
		datas.add(data);
		redraw();
	}

	/** 选中第 index 项（不通知监听） */
	public void select(int index) {
		// An out-of-range index clears the selection instead of throwing.
		selectionIndex = index >= 0 && index < texts.size() ? index : -1;
		redraw();
	}

	/** 所选项的文字，未选时为空串 */
	public String getText() {
		return selectionIndex < 0 ? "" : texts.get(selectionIndex);
	}

	/** 文字对齐：SWT.LEFT、SWT.CENTER、SWT.RIGHT */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		redraw();
	}

	public void addSelectionListener(ComboSelectoinListener listener) {
		listeners.add(listener);
	}
}
