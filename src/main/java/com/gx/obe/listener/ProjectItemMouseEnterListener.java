/*
 * Highlights one list row while the pointer is over it and resets it to white when the pointer
 * leaves. One listener is made per row composite and registered as that row's mouse-track
 * listener.
 */
package com.gx.obe.listener;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;

/**
 * 项目（标段）列表行的鼠标移入移出：移入时行框变为橙色，移出时恢复白色
 */
public class ProjectItemMouseEnterListener extends MouseTrackAdapter {

	private Composite itemComposite;

	/**
	 * @param itemComposite 列表的一行
	 */
	public ProjectItemMouseEnterListener(Composite itemComposite) {
		this.itemComposite = itemComposite;
	}

	@Override
	public void mouseEnter(MouseEvent e) {
		// The row can be disposed while events are still pending, for example when the list is
		// rebuilt, and setting a colour on a disposed widget throws.
		if (!itemComposite.isDisposed()) {
			itemComposite.setBackground(SWTResourceManager.getColor(255, 153, 51));
		}
	}

	@Override
	public void mouseExit(MouseEvent e) {
		if (!itemComposite.isDisposed()) {
			itemComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}
	}
}
