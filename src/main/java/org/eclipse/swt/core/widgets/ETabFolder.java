/*
 * Row of tabs: each ETabItem registers itself through addItem when it is constructed and removes
 * itself when it is disposed, and the folder keeps that list and the single selected item. Items
 * read colors, selection image, border widths and tab height from the folder's package getters
 * while painting or sizing, so the setters only store a value and redraw or relayout. The folder
 * itself paints only a 1-pixel bottom line, and RowLayout's bottom margin of 1 keeps the tabs off
 * it.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 页签栏：一排自绘的页签（ETabItem），点一个页签即选中它（同时只有一个选中）并通知它的 SelectionListener。
 * 页签的内容由调用方在监听中切换（如 StackLayout）。选中的页签画选中背景图（没有时为皮肤蓝底），
 * 其余为默认底色加边框。页签栏底部画一条边框色的线
 */
public class ETabFolder extends Composite {

	/** 页签被选中 */
	public interface SelectionListener {
		void selected(MouseEvent e);
	}

	private final List<ETabItem> items = new ArrayList<ETabItem>();
	private final RowLayout layout;
	private ETabItem selection;

	private int tabHeight = 32;
	private Color defaultForeground = SWTResourceManager.getColor(51, 51, 51);
	private Color selectionForeground = SWTResourceManager.getColor(255, 255, 255);
	private Color defaultBackgroundColor = SWTResourceManager.getColor(247, 247, 247);
	private Color defaultBorderColor = SWTResourceManager.getColor(224, 224, 224);
	private Color selectionBackgroundColor = SWTResourceManager.getColor(60, 138, 226);
	private Image selectionBackgroundImage;
	private int[] selectionBorder = { 0, 0 };

	public ETabFolder(Composite parent, int style) {
		super(parent, style);
		layout = new RowLayout(SWT.HORIZONTAL);
		// With wrapping off, tabs stay in one row even when they are wider than the folder.
		layout.wrap = false;
		layout.spacing = 2;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginBottom = 1;
		setLayout(layout);
		addListener(SWT.Paint, e -> {
			Point size = getSize();
			e.gc.setForeground(defaultBorderColor);
			// Drawn on the last pixel row, the one the bottom margin leaves free.
			e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
		});
	}

	void addItem(ETabItem item) {
		items.add(item);
		// A new tab takes the folder's font; setFont later passes font changes on to every tab.
		item.setFont(getFont());
		// layout(true) drops cached sizes so the new tab is measured.
		layout(true);
	}

	void removeItem(ETabItem item) {
		items.remove(item);
		// Removing the selected tab leaves no selection; no other tab is selected in its place.
		if (selection == item) {
			selection = null;
		}
	}

	/** 选中页签（只改外观，不通知监听） */
	void setSelection(ETabItem item) {
		ETabItem old = selection;
		selection = item;
		// Both the old and the new tab repaint, because each decides its look by comparing itself
		// with the folder's selection; null clears the selection, and disposed tabs are skipped.
		if (old != null && !old.isDisposed()) {
			old.redraw();
		}
		if (item != null && !item.isDisposed()) {
			item.redraw();
		}
	}

	ETabItem getSelection() {
		return selection;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		for (ETabItem item : items) {
			item.setFont(font);
		}
		layout(true);
	}

	/** 页签高度 */
	public void setTabHeight(int tabHeight) {
		this.tabHeight = tabHeight;
		layout(true);
	}

	int getTabHeight() {
		return tabHeight;
	}

	/** 页签上方的留白 */
	public void setTopOffset(int topOffset) {
		layout.marginTop = topOffset;
		layout(true);
	}

	/** 未选中页签的文字颜色 */
	public void setDefaultForeground(Color color) {
		this.defaultForeground = color;
		redrawItems();
	}

	/** 选中页签的文字颜色 */
	public void setSelectionForeground(Color color) {
		this.selectionForeground = color;
		redrawItems();
	}

	/** 未选中页签的底色 */
	public void setDefaultBackgroundColor(Color color) {
		this.defaultBackgroundColor = color;
		redrawItems();
	}

	/** 未选中页签的边框和页签栏底线的颜色 */
	public void setDefaultBorderColor(Color color) {
		this.defaultBorderColor = color;
		redrawItems();
		// Also repaints the folder, whose bottom line uses this color.
		redraw();
	}

	/** 选中页签的背景图（按 setSelectionBorder 的左右边宽拉伸中间部分） */
	public void setSelectionBackgroundImage(Image image) {
		this.selectionBackgroundImage = image;
		redrawItems();
	}

	/**
	 * 选中背景图左、右两边不拉伸的宽度
	 */
	public void setSelectionBorder(int[] selectionBorder) {
		// Null or arrays shorter than 2 fall back to {0, 0}; a valid array is kept as passed, so
		// later changes the caller makes to it show on the next paint.
		this.selectionBorder = selectionBorder != null && selectionBorder.length >= 2 ? selectionBorder : new int[] { 0, 0 };
		redrawItems();
	}

	private void redrawItems() {
		for (ETabItem item : items) {
			item.redraw();
		}
	}

	Color getDefaultForeground() {
		return defaultForeground;
	}

	Color getSelectionForeground() {
		return selectionForeground;
	}

	Color getDefaultBackgroundColor() {
		return defaultBackgroundColor;
	}

	Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	Color getSelectionBackgroundColor() {
		return selectionBackgroundColor;
	}

	Image getSelectionBackgroundImage() {
		return selectionBackgroundImage;
	}

	int[] getSelectionBorder() {
		return selectionBorder;
	}
}
