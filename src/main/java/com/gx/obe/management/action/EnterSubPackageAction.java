/*
 * Action that opens a sub-package: it notifies the listener, builds a SubPackageMenuEnterComposite
 * under the listener's parent for the project stored under tenderProjectEntity, and hands it to
 * the listener to display.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.SubPackageMenuEnterComposite;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.SWT;

/**
 * 
 * 描  述：打开子包
 */
public class EnterSubPackageAction extends Action {
	@Override
	public void run() { 
		ActionListener topActionListener = getListener(); 
		// Without a listener nothing happens; onLoad runs before the composite is built.
		if (topActionListener != null) {
			topActionListener.onLoad(this);
			SubPackageMenuEnterComposite subPackageEnterComposite = new SubPackageMenuEnterComposite(topActionListener.getParentComposite(), (TenderProjectEntity) getData("tenderProjectEntity"), topActionListener, this,SWT.NONE);
			topActionListener.loadComposite(this, subPackageEnterComposite);
		}			
	}

}
