/*
 * Shows the worker composite on the listener's parent, calling onLoad before building it with this
 * action and loadComposite after.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.WorkerComposite;

import org.eclipse.swt.SWT;

public class LoadWorkerAction extends Action {
	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		WorkerComposite composite=new WorkerComposite(listener.getParentComposite(), this, SWT.NONE);
		listener.loadComposite(this, composite);
		
	}

}
