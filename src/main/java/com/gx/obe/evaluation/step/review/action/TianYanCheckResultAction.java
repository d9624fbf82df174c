/*
 * Lives in the review package yet extends StepResultAction, showing the step's results in the PASS
 * layout of the shared result page.
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;
import com.gx.obe.evaluation.step.resutl.action.StepResultAction;

/**
 * 关联关系评审（天眼查，22）的结果：各专家对各投标人的检查结论
 */
public class TianYanCheckResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PASS;
	}
}
