/*
 * Shows the step's results on the shared result page in its OPINION layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 清标（03）的结果：各专家对各投标人的清标意见
 */
public class ClearTenderEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.OPINION;
	}
}
