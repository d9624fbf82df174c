/*
 * Edit dialog for step type "15" that keeps the parent's form but supplies its own expert role
 * codes and, on every save, stamps the step's evaluation bid type before reporting success.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 总价评审步骤（15，位于价格评审之前）：步骤名称、参评专家（操作员、专家组长或指定专家）和备注；评标类别为价格
 */
public class TotalPriceEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public TotalPriceEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "15", "总价评审");
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "02", "01", "03" };
	}

	@Override
	protected boolean saveForm() {
		// Overwrites whatever bid type the step held, each time the form is saved.
		evaluationStep.setEvalBidType("03");// 价格
		return true;
	}
}
