/*
 * Action that loads supplier evaluation opinions. It copies this action's own tenderProjectEntity
 * data value, not getTenderProject, onto the listener's parent under the same key, then creates a
 * SupplierEvaluactionOpinionComposite and loads it.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.SupplierEvaluactionOpinionComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 *  描  述：加载评标意见action
 */
public class LoadEvaluationOpinionAction extends Action {
 
	@Override
	public void run() {
		ActionListener actionListener=getListener(); 
		actionListener.onLoad(this);
		// The listener is read again after onLoad, so the parent comes from whichever listener is
		// set at that point.
		actionListener=getListener(); 
		Composite composite = actionListener.getParentComposite();
		composite.setData("tenderProjectEntity", getData("tenderProjectEntity"));
		SupplierEvaluactionOpinionComposite evaluationComposite = new SupplierEvaluactionOpinionComposite(composite, SWT.NONE);
		actionListener.loadComposite(this,evaluationComposite);
	}
	

}
