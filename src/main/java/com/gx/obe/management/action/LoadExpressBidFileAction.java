/*
 * Shows the bid file download composite for the action's tender project. onLoad is signalled
 * first, then the composite is built on the listener's parent and handed to the listener.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.file.composite.DownloadDecBidFileComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LoadExpressBidFileAction extends Action {

	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		Composite parent=listener.getParentComposite();
		DownloadDecBidFileComposite downDecBidFileComposite=new DownloadDecBidFileComposite(parent, getTenderProject(), false, SWT.NONE);
		listener.loadComposite(this, downDecBidFileComposite);
	}

}
