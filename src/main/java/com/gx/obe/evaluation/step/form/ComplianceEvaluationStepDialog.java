/*
 * Compliance review step dialog. It uses type code 04, offers three role type codes in the listed
 * order, and limits factor assignment to audit type 00. It does not override saveForm, so no bid
 * type is set here.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 符合性评审步骤（04）：步骤名称、参评专家（全部专家、按所选因素的评标类别的商务/技术专家或指定专家）、
 * 备注和右侧可分配的符合性评审因素（审查类型 00）
 */
public class ComplianceEvaluationStepDialog extends AbstractEvaluationStepDialog {

	public ComplianceEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "04", Messages.Step_compliance);
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "00", "04", "03" };
	}

	@Override
	protected String getAuditType() {
		return "00";
	}
}
