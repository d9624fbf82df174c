/*
 * Shows the evaluation expert manager: it signals onLoad, builds the composite on the listener's
 * parent with this action, and passes the composite to the listener.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EvaluationExpertManagerComposite;

import org.eclipse.swt.SWT;

public class LoadExpertAction extends Action {
	
	@Override
	public void run() {
		ActionListener listener=getListener();
		listener.onLoad(this);
		EvaluationExpertManagerComposite composite=new EvaluationExpertManagerComposite(listener.getParentComposite(), this, SWT.NONE);
		listener.loadComposite(this, composite);
		
	}
	
}
