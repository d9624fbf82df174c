/*
 * Edit dialog for step type "22" with a fixed display name and no overrides, so its rows, expert
 * roles, loading and saving all use the parent's defaults.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 关联关系评审（天眼查检查）步骤（22）：步骤名称、参评专家（全部专家、专家组长或指定专家）和备注
 */
public class TianYanEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public TianYanEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "22", "关联关系评审");
	}
}
