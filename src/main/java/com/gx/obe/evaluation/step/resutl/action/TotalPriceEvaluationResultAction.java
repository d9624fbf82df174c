/*
 * Shows the step's results on the shared result page in its PRICE layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 总价评审（15）的结果：基准价，各投标人的得分与排名
 */
public class TotalPriceEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PRICE;
	}
}
