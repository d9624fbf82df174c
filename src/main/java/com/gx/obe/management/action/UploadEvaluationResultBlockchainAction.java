/*
 * run calls onLoad, fetches the listener again, stores the tender project on the parent composite
 * under tenderProjectEntity, then builds the blockchain result upload composite there with this
 * action and passes it to loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.UploadEvaluationResultBlockchainComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 上传评标结果(区块链)
 */
public class UploadEvaluationResultBlockchainAction extends Action {

	@Override
	public void run() {
		ActionListener actionListener = getListener();
		actionListener.onLoad(this);
		actionListener = getListener();
		Composite composite = actionListener.getParentComposite();
		// Placed on the parent before construction so the new composite can look the project up
		// there; the action itself is passed in as well.
		composite.setData("tenderProjectEntity", getTenderProject());
		UploadEvaluationResultBlockchainComposite compoiste = 
			new UploadEvaluationResultBlockchainComposite(composite,this, SWT.NONE);
		actionListener.loadComposite(this, compoiste);
	}
}
