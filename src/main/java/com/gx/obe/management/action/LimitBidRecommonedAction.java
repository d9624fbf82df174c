/*
 * Action that loads the bid recommendation view: onLoad runs, the current tender project is stored
 * on the parent under tenderProjectEntity, then a LimitBidRecommendComposite is created there and
 * passed to the listener.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.composite.LimitBidRecommendComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LimitBidRecommonedAction extends Action {
	@Override
	public void run() {
		ActionListener listener = getListener(); 
		listener.onLoad(this);
		Composite parent = listener.getParentComposite();
		parent.setData("tenderProjectEntity", getTenderProject());
		LimitBidRecommendComposite bidPriceComposite = new LimitBidRecommendComposite(parent, SWT.None);
		listener.loadComposite(this, bidPriceComposite);
	}

}
