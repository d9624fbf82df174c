/*
 * Shows the step's results on the shared result page in its SORT layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 推荐排序（09）的结果：各专家给出的名次及汇总名次
 */
public class RecommendRankEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.SORT;
	}
}
