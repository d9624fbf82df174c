/*
 * Shows the audit composite for the action's tender project. After onLoad, the project goes onto
 * the parent's data and into refresh before the listener loads the composite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.composite.MyAuditComposite;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MyAuditAction extends Action {

	@Override
	public void run() {
		ActionListener actionListener = this.getListener();
		actionListener.onLoad(this);
		actionListener = this.getListener();
		Composite cParent = actionListener.getParentComposite();
		TenderProjectEntity entity = this.getTenderProject();
		cParent.setData("tenderProjectEntity", entity);
		MyAuditComposite composite = new MyAuditComposite(cParent, SWT.NONE);
		// The code "12" is passed as given, and the composite is refreshed before loadComposite
		// hands it over.
		composite.refresh(entity, "12");
		actionListener.loadComposite(this, composite);
	}

}
