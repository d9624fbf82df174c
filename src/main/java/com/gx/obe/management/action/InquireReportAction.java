/*
 * Action that opens the inquiry report view: after onLoad it puts the tender project and role type
 * 01 on the listener's parent, creates an InquireReportComposite, gives it the same project
 * through setInitData, and loads it through the listener.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.report.composite.InquireReportComposite;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class InquireReportAction extends Action {
	 
	@Override
	public void run() {
		ActionListener actionListener=getListener(); 
		actionListener.onLoad(this);
		// The listener is fetched again after onLoad, so a listener replaced during onLoad is the
		// one used.
		actionListener=getListener(); 
		Composite composite = actionListener.getParentComposite();
		TenderProjectEntity tenderProjectEntity = getTenderProject();
		composite.setData("tenderProjectEntity", tenderProjectEntity);
		composite.setData("roleType", "01");
		InquireReportComposite loadComposite = new InquireReportComposite(composite, this, SWT.NONE);
		loadComposite.setInitData(tenderProjectEntity);
		actionListener.loadComposite(this, loadComposite);
	}
	

}
