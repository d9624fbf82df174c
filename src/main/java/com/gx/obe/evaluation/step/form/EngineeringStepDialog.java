package com.gx.obe.evaluation.step.form;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 新建清单评审步骤（11），清单格式为 bill_yt 或 bill_bz（配置 billType）时：同 BusinessEvaluationStepDialog
 */
public class EngineeringStepDialog extends BusinessEvaluationStepDialog {

	public EngineeringStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep);
	}
}
