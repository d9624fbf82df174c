/*
 * Shows the step's results on the shared result page in its PASS layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 商务否决（18）的结果：各专家对各投标人的合格、不合格（否决）
 */
public class BusinessVetoEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PASS;
	}
}
