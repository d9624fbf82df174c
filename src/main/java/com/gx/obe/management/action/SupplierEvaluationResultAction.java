/*
 * run calls the listener's onLoad, fetches the listener again, stores the tender project on the
 * parent composite under the key tenderProjectEntity, then builds the supplier evaluation result
 * composite there and hands it to loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.SupplierEvaluationResultComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 供应商评比结果公示
 */

public class SupplierEvaluationResultAction extends Action {

	@Override
	public void run() {
		ActionListener actionListener = getListener();
		actionListener.onLoad(this);
		actionListener = getListener();
		Composite composite = actionListener.getParentComposite();
		// Set before the child composite is constructed, so its constructor can already read the
		// project from the parent.
		composite.setData("tenderProjectEntity", getTenderProject());
		SupplierEvaluationResultComposite evaluationComposite = 
			new SupplierEvaluationResultComposite(composite, SWT.NONE);
		actionListener.loadComposite(this, evaluationComposite);
	}
}
