/*
 * Action that loads the bid price summary table: after onLoad it builds an
 * EvaluationPriceComposite with this action under the listener's parent and loads it, setting no
 * data on the parent first.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EvaluationPriceComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * 描  述：加载投标报价汇总表action
 */
public class LoadEvaluationPriceAction extends Action {
 
	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		Composite parent = listener.getParentComposite();
		EvaluationPriceComposite finalBidPriceComposite = new EvaluationPriceComposite(parent, this,SWT.NONE);
		listener.loadComposite(this, finalBidPriceComposite);
	}
}
