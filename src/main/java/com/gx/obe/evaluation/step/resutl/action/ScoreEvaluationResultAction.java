/*
 * Shows the step's results on the shared result page in its SCORE layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 详细评审（05、21）的结果：各专家对各投标人的得分，汇总得分与排名
 */
public class ScoreEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.SCORE;
	}
}
