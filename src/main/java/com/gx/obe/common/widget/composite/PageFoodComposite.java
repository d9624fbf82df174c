/*
 * Drives a paging bar made of a total label, first and previous buttons, a page label, and next
 * and last buttons in a six-column grid. A click calls changePage, which checks the target page,
 * updates pageNo, refreshes the view and passes the new page number and page size to every
 * listener. The caller then queries that page and passes the result to refreshPages, which
 * replaces pageNo, pageSize, pages and total. refreshView derives all label texts and enabled
 * states from those four fields.
 */
package com.gx.obe.common.widget.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.web.entity.Page;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 分页栏：左边显示总条数和每页条数，右边是首页、上一页、当前页/总页数、下一页、末页。
 * 点击翻页按钮时通知 PageListener（页码、每页条数），由调用方查询该页后调用 refreshPages 刷新分页栏；
 * 在第一页时首页、上一页不可用，在最后一页时下一页、末页不可用。
 */
public class PageFoodComposite extends Composite {

	/**
	 * 翻页的通知
	 */
	public interface PageListener {

		/**
		 * @param pageNo 要显示的页码（从 1 开始）
		 * @param pageSize 每页条数
		 */
		void changed(int pageNo, int pageSize);
	}

	/**
	 * Listeners are called in the order they were added, and a listener added twice is called
	 * twice.
	 */
	private final List<PageListener> pageListeners = new ArrayList<PageListener>();

	/**
	 * Counts from 1 and never drops below 1, because refreshPages clamps it and changePage rejects
	 * lower targets.
	 */
	private int pageNo = 1;
	private int pageSize;
	/**
	 * Page count from the last query; with 0, next and last are disabled and changePage rejects
	 * every target.
	 */
	private int pages;
	private int total;

	private final Label totalLabel;
	private final EButton firstButton;
	private final EButton previousButton;
	private final Label pageLabel;
	private final EButton nextButton;
	private final EButton lastButton;

	public PageFoodComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(6, false);
		layout.marginWidth = 10;
		layout.marginHeight = 4;
		layout.horizontalSpacing = 6;
		setLayout(layout);

		totalLabel = new Label(this, SWT.NONE);
		totalLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		totalLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		totalLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		firstButton = createButton("首页");
		previousButton = createButton("上一页");

		pageLabel = new Label(this, SWT.CENTER);
		GridData pageData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		pageData.minimumWidth = 70;
		pageLabel.setLayoutData(pageData);
		pageLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		pageLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		nextButton = createButton("下一页");
		lastButton = createButton("末页");

		firstButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				changePage(1);
			}
		});
		previousButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				changePage(pageNo - 1);
			}
		});
		nextButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				changePage(pageNo + 1);
			}
		});
		lastButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				changePage(pages);
			}
		});
		refreshView();
	}

	private EButton createButton(String text) {
		EButton button = new EButton(this, SWT.NONE);
		button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		button.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		button.setMargins(10, 3, 10, 3);
		button.setText(text);
		return button;
	}

	/** 翻页时的通知 */
	public void addPageListener(PageListener pageListener) {
		pageListeners.add(pageListener);
	}

	/**
	 * 按查询到的一页数据刷新分页栏
	 * @param page 查询结果（null 时视为没有数据）
	 */
	public void refreshPages(Page<?> page) {
		if (page == null) {
			pages = 0;
			total = 0;
		} else {
			// The value is clamped so that a result reporting page 0 still shows page 1.
			pageNo = Math.max(page.getCurrent(), 1);
			pageSize = page.getSize();
			pages = page.getPages();
			total = page.getTotal();
		}
		refreshView();
	}

	/** 翻到某一页：页码超出范围或就是当前页时不动 */
	private void changePage(int newPageNo) {
		// Example: on page 3 of 3, next asks for page 4 and is ignored, while first asks for page
		// 1 and goes through.
		if (newPageNo < 1 || newPageNo > pages || newPageNo == pageNo) {
			return;
		}
		pageNo = newPageNo;
		// The view updates before the listeners run, so a listener that calls refreshPages has the
		// final word.
		refreshView();
		// Iterating over a copy lets a listener add more listeners without causing a
		// ConcurrentModificationException.
		for (PageListener pageListener : new ArrayList<PageListener>(pageListeners)) {
			pageListener.changed(pageNo, pageSize);
		}
	}

	private void refreshView() {
		totalLabel.setText("共 " + total + " 条记录，每页 " + pageSize + " 条");
		// With no pages the label reads 0/0 instead of showing the kept page number.
		pageLabel.setText("第 " + (pages == 0 ? 0 : pageNo) + "/" + pages + " 页");
		firstButton.setEnabled(pageNo > 1);
		previousButton.setEnabled(pageNo > 1);
		nextButton.setEnabled(pageNo < pages);
		lastButton.setEnabled(pageNo < pages);
		// A new layout is needed because the label texts change width.
		layout();
	}
}
