/*
 * Shows the step's results on the shared result page in its SCORE layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 信誉评审（12）的结果：各投标人的得分与排名
 */
public class CreditEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.SCORE;
	}
}
