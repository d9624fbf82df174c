/*
 * Reuses the recommended-candidate step dialog unchanged apart from step type "09" and its display
 * name, so the count field, its checks, its default of 3 and its saving all come from the parent
 * class.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.widgets.Shell;

/**
 * 推荐排序步骤（09）：同推荐中标候选人步骤，步骤名称、参评专家、推荐（排序）人数和备注；
 * 其结果在推荐中标候选人步骤的结果中一并显示
 */
public class RecommendRankEvaluationStepDialog extends RecommonedEvaluationStepDialog {

	public RecommendRankEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "09", Messages.Step_recommonedSort);
	}
}
