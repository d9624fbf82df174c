/*
 * Action that, after onLoad, builds an EvaluationStepManagerComposite under the listener's parent
 * with this action and loads it, putting no project on the parent.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EvaluationStepManagerComposite;

import org.eclipse.swt.SWT;

/**
 * 
 * 描  述：加载评标因子action
 */
public class LoadEvaluationFactorAction extends Action {
 
	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this); 
		EvaluationStepManagerComposite composite = new EvaluationStepManagerComposite(listener.getParentComposite(), this,SWT.NONE);
		listener.loadComposite(this, composite);  
	}
}
