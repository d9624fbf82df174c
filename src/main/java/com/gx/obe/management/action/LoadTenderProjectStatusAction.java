/*
 * Shows the tender project status composite. onLoad is signalled first, then the composite is
 * built on the listener's parent with this action passed last, then loadComposite is called.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.TenderProjectStatusComposite;

import org.eclipse.swt.SWT;

/**
 * 加载招标项目状态
 */
public class LoadTenderProjectStatusAction extends Action {

	@Override
	public void run() {
		ActionListener listener = this.getListener();
		listener.onLoad(this);
		TenderProjectStatusComposite composite = new TenderProjectStatusComposite(listener.getParentComposite(),SWT.NONE,this);
		listener.loadComposite(this, composite);
	}
	
}
