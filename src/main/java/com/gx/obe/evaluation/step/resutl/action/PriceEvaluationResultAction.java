/*
 * Shows the step's results on the shared result page in its PRICE layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 价格评审（06）的结果：基准价，各投标人的价格得分与排名
 */
public class PriceEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PRICE;
	}
}
