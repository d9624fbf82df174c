/*
 * Shows the evaluation step progress view for the action's tender project, but only once the
 * project has evaluation steps.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EvaluationStepProgressComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;

public class LoadEvaluationStepProgressAction extends Action {
	@Override
	public void run() {
		ActionListener listener=getListener();
		TenderProjectEntity tenderProjectEntity=getTenderProject();
		// With no tender project, nothing happens at all.
		if(tenderProjectEntity!=null){
		EvaluationStepService evaluationStepService=new EvaluationStepService();
		boolean hasNode=evaluationStepService.isHasEvaluationStep(tenderProjectEntity.getId());
		// Without steps, a warning asks the user to create them and the method returns before
		// onLoad, so the current view stays in place.
		if(!hasNode){MessageDialog.openWarning(listener.getParentComposite().getShell(),Messages.Tips_creatEvalStep );return;}
		listener.onLoad(this);
			if(hasNode)	listener.loadComposite(this, new EvaluationStepProgressComposite(listener.getParentComposite(), this, SWT.NONE));
		}
	}
}
