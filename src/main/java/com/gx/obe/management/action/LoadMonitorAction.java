/*
 * Shows the monitoring composite. onLoad is signalled first, then the composite is built on the
 * listener's parent with this action and handed back to the listener to display.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.MonitorComposite;

import org.eclipse.swt.SWT;

/**
 * 加载现场监测Action
 */
public class LoadMonitorAction extends Action {

	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		MonitorComposite composite=new MonitorComposite(listener.getParentComposite(), this, SWT.NONE);
		listener.loadComposite(this, composite);
	}

}
