/*
 * Shows the sub-package list composite through onLoad, build and loadComposite. Before it is
 * loaded, a second listener taken from this action's data is wired in.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.SubPackageListComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 *用于包查询
 */
public class SubPackageLoadAction extends Action {
	@Override
	public void run() {
		ActionListener listener=this.getListener();
		listener.onLoad(this);
		Composite parent=listener.getParentComposite();
		SubPackageListComposite spComposite=new SubPackageListComposite(parent, this,SWT.NONE);
		// Whoever ran this action must have stored the "topActionListener" entry on it. The entry
		// is cast to ActionListener and added to the list composite.
		spComposite.addTopActionListener((ActionListener) this.getData("topActionListener"));
		listener.loadComposite(this, spComposite);
		
	}

}
