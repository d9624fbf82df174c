/*
 * Action that shows evaluation results for the current tender project. It first asks
 * EvaluationStepService whether the project has any evaluation step; if not, it warns and stops.
 * Otherwise it calls onLoad, stores the project and this action's 01 data value on the parent
 * composite, and loads a TenderProjectEvaluationResultTabComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.NoEvaluationStepComposite;
import com.gx.obe.management.composite.TenderProjectEvaluationResultTabComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * 描  述：加载评标结果action
 */
public class EvaluationResultAction extends Action {
	 
	@Override
	public void run() {
		 ActionListener listener = getListener();
		 TenderProjectEntity tenderProjectEntity = getTenderProject();
		 // Nothing happens when there is no current tender project.
		 if(tenderProjectEntity!=null){ 
			 boolean hasNode = new EvaluationStepService().isHasEvaluationStep(tenderProjectEntity.getId());
				if (!hasNode) {
					// Only the listener's shell is used here, and onLoad has not run yet.
					MessageDialog.openWarning(listener.getParentComposite().getShell(), Messages.Tips_creatEvalStep);
					return;
				}
				listener.onLoad(this);
				Composite parent = listener.getParentComposite();
				parent.setData("tenderProjectEntity", getTenderProject());
				parent.setData("result", getData("01"));
				if (hasNode) {
					listener.loadComposite(this, new TenderProjectEvaluationResultTabComposite(parent, this,SWT.NONE));	
				} else { 
					listener.loadComposite(this, new NoEvaluationStepComposite(parent, SWT.None));
				}
		 }
	}
	

}
