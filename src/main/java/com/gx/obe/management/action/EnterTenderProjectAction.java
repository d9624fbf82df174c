/*
 * Action that opens a tender project by building a TenderProjectEnterMenuComposite under the
 * listener's parent and loading it through the listener; nothing happens when no listener is set.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.TenderProjectEnterMenuComposite;

import org.eclipse.swt.SWT;

/**
 * 
 * 描  述：打开评标项目
 */
public class EnterTenderProjectAction extends Action {
	@Override
	public void run() {
		 ActionListener actionListener=getListener();
		 if(actionListener!=null){
			 actionListener.onLoad(this);
			 getTenderProject();
			 TenderProjectEnterMenuComposite tenderProjectEnterComposite = new TenderProjectEnterMenuComposite(actionListener.getParentComposite(), this,SWT.NONE);
			 actionListener.loadComposite(this, tenderProjectEnterComposite);
		} 
	}
}
