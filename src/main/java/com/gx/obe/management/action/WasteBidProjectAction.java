/*
 * run calls onLoad, then builds the bid cancellation composite directly on the listener's parent
 * composite with this action and hands it to loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.WasteBidProjectComposite;

import org.eclipse.swt.SWT;

/**
 * 招标项目废标
 */
public class WasteBidProjectAction extends Action{

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		WasteBidProjectComposite composite = new WasteBidProjectComposite(listener.getParentComposite(), this, SWT.NONE);
		listener.loadComposite(this, composite);
	} 

}
