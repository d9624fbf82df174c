/*
 * Shows the evaluation factors manager. It signals the listener that a load is starting, builds
 * the composite on the listener's parent with this action, and hands the composite to the listener
 * to display.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EvaluationFactorsManagerComposite;

import org.eclipse.swt.SWT;

public class LoadEvaluationStepAction extends Action {
	@Override
	public void run() {
		ActionListener listener=getListener();
		listener.onLoad(this);
		EvaluationFactorsManagerComposite composite=new EvaluationFactorsManagerComposite(listener.getParentComposite(), this, SWT.NONE);
		listener.loadComposite(this, composite);
		
	}
}
