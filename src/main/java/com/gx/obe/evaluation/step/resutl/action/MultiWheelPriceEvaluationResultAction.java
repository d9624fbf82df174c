/*
 * Shows the step's results on the shared result page in its ROUND layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 多轮报价（13）的结果：各投标人各轮的报价及最终报价
 */
public class MultiWheelPriceEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.ROUND;
	}
}
