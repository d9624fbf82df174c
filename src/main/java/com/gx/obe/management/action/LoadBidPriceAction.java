/*
 * Loads the bid opening summary: after onLoad it builds a BidPriceComposite with this action,
 * registers the same listener on it, and then has the listener load it.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.BidPriceComposite;

import org.eclipse.swt.SWT;

/**
 * 
 * 描  述：加载开标一览表action
 */
public class LoadBidPriceAction extends Action {

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this); 
		
		BidPriceComposite bidPriceComposite = new BidPriceComposite(listener.getParentComposite(), this,SWT.NONE);
		bidPriceComposite.addActionListener(listener);
		listener.loadComposite(this, bidPriceComposite);
	}
}
