/*
 * run calls the listener's onLoad, fetches the listener again, builds the evaluation result upload
 * composite under its parent composite and hands it to loadComposite. The composite is given this
 * action itself rather than the tender project.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.UploadEvaluationResultComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class UploadEvaluationResultAction extends Action {

	@Override
	public void run() {
		ActionListener actionListener = getListener();
		actionListener.onLoad(this);
		actionListener = getListener();
		Composite composite = actionListener.getParentComposite();
		UploadEvaluationResultComposite compoiste = 
			new UploadEvaluationResultComposite(composite, this, SWT.NONE);
		actionListener.loadComposite(this, compoiste);
	}
}
