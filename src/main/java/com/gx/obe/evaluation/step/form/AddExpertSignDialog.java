/*
 * Sets up the expert sign-in step. It only passes step type code 01 and its default name to the
 * shared step dialog, and offers no role types to choose from.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 专家签到步骤（01）：全部专家签到，只有步骤名称和备注；新步骤由评标步骤页面排在最前
 */
public class AddExpertSignDialog extends AbstractEvaluationStepDialog {

	public AddExpertSignDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "01", Messages.Step_signIn);
	}

	/** 全部专家签到，不选参评专家 */
	@Override
	protected String[] getRoleTypes() {
		// An empty array rather than null, so the role choice has nothing to list.
		return new String[0];
	}
}
