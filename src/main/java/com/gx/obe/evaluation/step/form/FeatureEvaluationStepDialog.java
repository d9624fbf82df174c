package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 特征码比对步骤（02）：步骤名称、参评专家（全部专家、专家组长或指定专家）和备注
 */
public class FeatureEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public FeatureEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "02", Messages.Step_feature);
	}
}
