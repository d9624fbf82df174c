/*
 * Action that loads the bid bond view by storing the current tender project on the listener's
 * parent under tenderProjectEntity, then building a BidBondComposite there, which also receives
 * this action, and loading it through the listener.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.evaluation.step.composite.BidBondComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * 描  述：加载投标保证金action
 */
public class LoadBidBondAction extends Action {

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		Composite parent = listener.getParentComposite();
		parent.setData("tenderProjectEntity", getTenderProject());
		BidBondComposite composite = new BidBondComposite(parent, this,SWT.NONE);
		listener.loadComposite(this, composite);
	}
}
