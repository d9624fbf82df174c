/*
 * Adds nothing to PageFoodComposite; it provides the same paging bar under another class name.
 */
package com.gx.obe.common.widget.composite;

import org.eclipse.swt.widgets.Composite;

/**
 * 页码栏：同 PageFoodComposite（总条数、首页、上一页、当前页/总页数、下一页、末页），
 * 翻页时通知 com.gx.obe.common.widget.listener.PageListener
 */
public class PageNumComposite extends PageFoodComposite {

	public PageNumComposite(Composite parent, int style) {
		super(parent, style);
	}
}
