/*
 * Shows the bid opening result composite for the action's tender project, following the onLoad,
 * build, loadComposite order.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.composite.BidOpeningResultLoadComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LoadOpenbidResultAction extends Action {

	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		Composite parent=listener.getParentComposite();
		// The project is stored on the parent before the composite is constructed, so it is
		// already there when the composite is built.
		parent.setData("tenderProjectEntity", this.getTenderProject());
		BidOpeningResultLoadComposite composite=new BidOpeningResultLoadComposite(parent, this, SWT.NONE);
		listener.loadComposite(this, composite);
	}

}
