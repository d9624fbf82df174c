/*
 * Shows the step's results on the shared result page in its PASS layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 限价评审（08）的结果：各投标人的报价是否合格
 */
public class LimitPriceEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PASS;
	}
}
