/*
 * Credit review step dialog. It uses type code 12, offers the same three role type codes as the
 * business step, and limits factors to audit type 04. Unlike the business step, it leaves the bid
 * type untouched on save.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 信誉评审步骤（12）：步骤名称（旁边是所选因素的分值和权重）、参评专家（全部专家、操作员计算或指定专家）、
 * 备注和右侧可分配的信用评审因素（审查类型 04）
 */
public class CreditEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public CreditEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "12", Messages.Step_credit);
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "00", "02", "03" };
	}

	@Override
	protected String getAuditType() {
		return "04";
	}
}
