/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable）中的文本框编辑器 KTableCellEditorText。
 * KTable 没有哪个仓库提供；这里是在 SWT 上自己写的小实现。
 */
package de.kupzog.ktable.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

/**
 * 单行文本框编辑：打开时显示单元格内容并全选，结束时交回输入的文字（String）
 */
public class KTableCellEditorText extends KTableCellEditor {

	/** 最多可输入的字数，0 表示不限 */
	private int textLimit;
	private Text text;
	private String oldText;

	public void setTextLimit(int textLimit) {
		this.textLimit = textLimit;
	}

	@Override
	protected Control createControl(KTable table, String content) {
		oldText = content;
		text = new Text(table, SWT.SINGLE);
		if (textLimit > 0) {
			text.setTextLimit(textLimit);
		}
		text.setText(content);
		text.selectAll();
		return text;
	}

	@Override
	protected boolean isChanged() {
		return !text.getText().equals(oldText);
	}

	@Override
	protected Object getValue() {
		return text.getText();
	}
}
