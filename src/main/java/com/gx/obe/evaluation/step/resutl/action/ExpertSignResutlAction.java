/*
 * Shows the step's results on the shared result page in its SIGN layout; everything else is
 * inherited.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 专家签到（01）的结果：各专家的签到状态
 */
public class ExpertSignResutlAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.SIGN;
	}
}
