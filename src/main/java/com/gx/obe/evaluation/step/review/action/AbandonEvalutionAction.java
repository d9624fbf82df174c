/*
 * Lives in the review package but extends StepResultAction, selecting the result page's WASTE
 * layout for the step held in the action's data.
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;
import com.gx.obe.evaluation.step.resutl.action.StepResultAction;

/**
 * 废标（14）的结果：各专家是否同意废标及理由，评审结论
 */
public class AbandonEvalutionAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.WASTE;
	}
}
