/*
 * Shows the step's results on the shared result page in its SCORE layout; loading and display are
 * inherited from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 清单（商务）评审（11）的结果：各专家对各投标人商务因素的得分，及汇总得分和排名
 */
public class BusinessEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.SCORE;
	}
}
