/*
 * Veto step dialog with type code 18 and a literal default name. It overrides no hooks, so role
 * types, audit type and saving all come from the shared step dialog.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 商务否决步骤（18，由步骤模板生成，在评标步骤页面编辑）：步骤名称、参评专家（全部专家、专家组长或指定专家）和备注
 */
public class BusinessVetoEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public BusinessVetoEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "18", "商务否决");
	}
}
