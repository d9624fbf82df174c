/*
 * Sets up the business (bill) review step. It fixes type code 11 and the default name, offers
 * three role type codes in the listed order, limits assignable factors to audit type 03, and sets
 * the bid type when saving.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 清单（商务）评审步骤（11，工程类项目）：步骤名称（旁边是所选因素的分值和权重）、参评专家
 * （全部专家、操作员计算或指定专家）、备注和右侧可分配的商务（清单）因素（审查类型 03）；
 * 评标类别为商务（同默认步骤）。新建时按清单格式（配置 billType）用 BillEvaluationStepDialog 或 EngineeringStepDialog
 */
public class BusinessEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public BusinessEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "11", Messages.Step_bill);
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "00", "02", "03" };
	}

	@Override
	protected String getAuditType() {
		return "03";
	}

	/** 评标类别为商务 */
	@Override
	protected boolean saveForm() {
		// Overwrites whatever bid type the step had, and never blocks the save because it always
		// returns true.
		evaluationStep.setEvalBidType("01");
		return true;
	}
}
