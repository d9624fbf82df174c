/*
 * Shows the tender project list composite, built with this action's menu on the listener's parent.
 * When no listener is set, run returns without doing anything.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.TenderProjectListComposite;

import org.eclipse.swt.SWT;

/**
 * 我的项目
 */

public class MyProjectAction extends Action {
	@Override
	public void run() {
		ActionListener listener=this.getListener();
		if(listener!=null){
			listener.onLoad(this);
			listener.loadComposite(this, new TenderProjectListComposite(listener.getParentComposite(),this.getMenu(), SWT.NONE));
		}
	}
}
