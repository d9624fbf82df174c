/*
 * Shows the step's results on the shared result page in its ROUND layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 报价修正（17）的结果：各投标人的报价及修正后的最终报价
 */
public class EditPriceResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.ROUND;
	}
}
