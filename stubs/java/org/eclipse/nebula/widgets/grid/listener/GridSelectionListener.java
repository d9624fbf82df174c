/*
 * 替身（stand-in）：代替厂商在 Nebula Grid 上加的 org.eclipse.nebula.widgets.grid.listener.GridSelectionListener。
 * 厂商改过的 Nebula Grid 没有哪个仓库提供；这里按程序的用法自己写。
 */
package org.eclipse.nebula.widgets.grid.listener;

import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 表格选中行的监听：grid.addListener(SWT.Selection, new GridSelectionListener() {...})。
 * 左键点选一行时调 leftMouseButtonDown，右键点选时调 rightMouseButtonDown；点勾选框（event.detail 为 SWT.CHECK）不算选中。
 * 两个方法默认什么也不做，按需覆盖。
 */
public abstract class GridSelectionListener implements Listener {

	@Override
	public void handleEvent(Event event) {
		if (event.detail == SWT.CHECK || !(event.item instanceof GridItem)) {
			return;
		}
		GridItem item = (GridItem) event.item;
		if (event.button == 3) {
			rightMouseButtonDown(item);
		} else {
			leftMouseButtonDown(item);
		}
	}

	/** 左键选中了一行 */
	public void leftMouseButtonDown(GridItem item) {
	}

	/** 右键选中了一行（常用来弹出菜单） */
	public void rightMouseButtonDown(GridItem item) {
	}
}
