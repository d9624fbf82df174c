/*
 * Popup that lists the values of one dictionary, with a title bar above them. listDicValue adds
 * one item per value and highlights the one whose code equals the current code. Clicking an item
 * passes that value to the listener, and PopupListShell then closes the popup. setTitle and
 * listDicValue each call resize so the popup fits its contents.
 */
package com.gx.obe.common.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.service.BaseDictionaryValueService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择数据字典值的弹出框：当前值高亮，点击一项即选中并关闭
 */
public class DictionaryValueSelectShell extends PopupListShell {

	/** 最小宽度 */
	private static final int MIN_WIDTH = 180;

	/**
	 * Receives the clicked value; it is called before the popup closes.
	 */
	private DictionaryValueSelected listener;

	private CLabel titleLabel;

	private Composite content;

	public DictionaryValueSelectShell(Shell parent, DictionaryValueSelected listener) {
		super(parent);
		this.listener = listener;

		// Title must be created before content so the single-column grid puts it on top.
		titleLabel = createTitleLabel();
		content = createContent();
		resize();
	}

	/** 列出字典 dictCode 的值，currentCode 为当前值 */
	public void listDicValue(String dictCode, String currentCode) {
		// Each call appends items to content; earlier items are not removed.
		for (final DictionaryValue dictionaryValue : new BaseDictionaryValueService().getDictionaryValueList(dictCode)) {
			ImageButton itemLabel = addItem(content, dictionaryValue.getDictValueName(), 10,
					() -> listener.selected(dictionaryValue));
			itemLabel.setRightMargin(10);
			itemLabel.setSelectionBgColor(ColorConstants.SKIN_SELECTION_BG);
			itemLabel.setSelectionForeground(ColorConstants.SKIN_SELECTOIN_FOREGROUND);
			// Highlights only the item whose code equals currentCode.
			itemLabel.setSelection(ObjectUtils.equals(dictionaryValue.getDictValueCode(), currentCode));
		}
		resize();
	}

	/** 弹出框的标题 */
	public void setTitle(String title) {
		titleLabel.setText(title);
		resize();
	}

	/**
	 * Shrinks or grows to the preferred size but never narrower than MIN_WIDTH, e.g. preferred
	 * 150x200 becomes 180x200; then relays out all descendants.
	 */
	private void resize() {
		Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT);
		setSize(Math.max(size.x, MIN_WIDTH), size.y);
		layout(true, true);
	}

	/** 选中字典值后的回调 */
	public interface DictionaryValueSelected {
		void selected(DictionaryValue dictionaryValue);
	}
}
