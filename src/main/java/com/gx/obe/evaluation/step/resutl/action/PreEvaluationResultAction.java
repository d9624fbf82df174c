/*
 * Shows the step's results on the shared result page in its OPINION layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 预评审（16）的结果：各评审小组专家对各投标人的意见
 */
public class PreEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.OPINION;
	}
}
