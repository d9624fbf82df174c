/*
 * Shows the project rule composite: onLoad is signalled, then the composite is built on the
 * listener's parent with this action, then loadComposite is called.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.ProjectRuleComposite;

import org.eclipse.swt.SWT;

public class LoadProjectRuleAction extends Action {
	@Override
	public void run() {
		ActionListener listener=getListener();
		listener.onLoad(this);
		ProjectRuleComposite composite=new ProjectRuleComposite(listener.getParentComposite(), this, SWT.NONE);
		listener.loadComposite(this, composite);
		
	}
}
