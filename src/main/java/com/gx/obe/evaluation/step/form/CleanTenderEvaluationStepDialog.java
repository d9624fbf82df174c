/*
 * Clear-tender step dialog that only supplies type code 03 and its localized default name. Every
 * other behavior, including role choices and saving, is inherited unchanged.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 清标步骤（03，工程类项目）：步骤名称、参评专家（全部专家、专家组长或指定专家）和备注
 */
public class CleanTenderEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public CleanTenderEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "03", Messages.Step_billCheck);
	}
}
