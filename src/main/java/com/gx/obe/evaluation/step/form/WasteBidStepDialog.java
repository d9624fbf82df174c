/*
 * Edit dialog for step type "14" with a fixed display name and no overrides; its form, expert
 * roles and saving are entirely the parent's defaults.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 废标步骤（14，评标步骤页面编辑，或在投标人评审意见中点“废标”新建）：步骤名称、参与废标评审的专家
 * （全部专家、专家组长或指定专家）和备注；废标的类型和理由由专家评审后记入项目
 */
public class WasteBidStepDialog extends AbstractEvaluationStepDialog {

	public WasteBidStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "14", "废标");
	}
}
