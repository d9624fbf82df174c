/*
 * Shows the tender fee composite for the action's tender project, using the usual onLoad, build,
 * loadComposite order.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.TenderFeeComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LoadTenderFeeAction extends Action {

	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		Composite parent=listener.getParentComposite();
		// The composite's constructor takes neither this action nor the project, so the project is
		// offered only through the parent's data, which is set before construction.
		parent.setData("tenderProjectEntity", getTenderProject());
		TenderFeeComposite tenderFeeComposite=new TenderFeeComposite(parent, SWT.NONE);
		listener.loadComposite(this, tenderFeeComposite);
	}

}
