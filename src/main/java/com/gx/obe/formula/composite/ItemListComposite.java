/*
 * Holds an editable list of conditions. rowsComposite holds one row per condition, and an add link
 * below it appends a row built from newItem. Each row keeps the RowReader returned by createRow as
 * its widget data, and getItems calls the readers in row order, so the first invalid row throws
 * InputError and no list is returned. setItems replaces all rows but does not re-lay the panel;
 * callers do that, as init does through refreshLayout.
 */
package com.gx.obe.formula.composite;

import com.swtdesigner.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 公式中可增删的一组条件（区间、加减分规则等）：每个条件一行，行尾有“删除”，下面有“添加”
 * @param <T> 条件
 */
public abstract class ItemListComposite<T> extends Composite {

	/** 一行的输入读出为一个条件 */
	protected interface RowReader<T> {
		/** 读出并校验，有错时抛出 FormulaComposite.InputError */
		T read();
	}

	/**
	 * Contains only rows, so its children are exactly the rows in display order.
	 */
	private Composite rowsComposite;

	public ItemListComposite(Composite parent, String addText) {
		super(parent, SWT.NONE);
		setColumnLayout(this);
		// Created before the add link, so the link always stays below the rows.
		rowsComposite = new Composite(this, SWT.NONE);
		setColumnLayout(rowsComposite);
		createLink(this, "add.png", addText, () -> {
			addItem(newItem());
			FormulaComposite.refreshLayout(rowsComposite);
		});
	}

	/** 竖排、无边距的一列，横向占满 */
	private static void setColumnLayout(Composite composite) {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 4;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	/** 带图标（icons/btn/blue/ 下的 icon）的链接，点击时执行 action */
	private static void createLink(Composite parent, String icon, String text, Runnable action) {
		ELink link = new ELink(parent, SWT.NONE);
		link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/" + icon));
		link.setText(text);
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				action.run();
			}
		});
	}

	/**
	 * 显示条件（替换原有的行）
	 */
	public void setItems(List<T> itemList) {
		for (Control row : rowsComposite.getChildren()) {
			row.dispose();
		}
		if (itemList != null) {
			for (T item : itemList) {
				addItem(item);
			}
		}
	}

	/**
	 * 读出各行的条件
	 */
	@SuppressWarnings("unchecked")
	public List<T> getItems() {
		List<T> itemList = new ArrayList<T>();
		for (Control row : rowsComposite.getChildren()) {
			itemList.add(((RowReader<T>) row.getData()).read());
		}
		return itemList;
	}

	private void addItem(T item) {
		final Composite row = FormulaComposite.createLine(rowsComposite, 0);
		// The delete link is added after createRow's controls so it ends the row. Its handler
		// disposes only this row and re-lays from the row's former parent.
		row.setData(createRow(row, item));
		createLink(row, "delete.png", "删除", () -> {
			Composite parent = row.getParent();
			row.dispose();
			FormulaComposite.refreshLayout(parent);
		});
	}

	/** 新加一行时的条件 */
	protected abstract T newItem();

	/**
	 * 在行中放入条件的输入项
	 * @return 读出这一行的条件
	 */
	protected abstract RowReader<T> createRow(Composite row, T item);
}
