/*
 * Adds nothing to the business step dialog. It inherits type code 11, the role types, audit type
 * 03, and bid type 01 set on save.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 新建清单评审步骤（11），清单格式为 bill_zbt（配置 billType）时：同 BusinessEvaluationStepDialog
 */
public class BillEvaluationStepDialog extends BusinessEvaluationStepDialog {

	public BillEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep);
	}
}
