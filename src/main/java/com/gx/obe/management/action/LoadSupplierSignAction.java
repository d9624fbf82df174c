/*
 * Shows the supplier sign manager composite: onLoad is signalled, the composite is built on the
 * listener's parent with this action, and the listener loads it.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.composite.SupplierSignManagerComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LoadSupplierSignAction extends Action {

	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		Composite parent=listener.getParentComposite();
		SupplierSignManagerComposite supplierSignComposite=new SupplierSignManagerComposite(parent, this, SWT.NONE);
		listener.loadComposite(this, supplierSignComposite);
	}

}
