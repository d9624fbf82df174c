/*
 * run calls the listener's onLoad, then creates the express bid file upload composite under the
 * listener's parent composite, passing the tender project straight to its constructor, and hands
 * the composite to loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.common.composite.UploadDecBidFileComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 上传递标文件
 */
public class UpLoadExpressBidFileAction extends Action{

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		Composite parent = listener.getParentComposite();
		UploadDecBidFileComposite composite = new UploadDecBidFileComposite(parent, getTenderProject(), SWT.NONE);
		listener.loadComposite(this, composite);
	}

}
