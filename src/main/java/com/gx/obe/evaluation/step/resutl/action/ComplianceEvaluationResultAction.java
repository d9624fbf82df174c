/*
 * Shows the step's results on the shared result page in its PASS layout; everything else is
 * inherited from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 符合性评审（04，及通过性的详细评审）的结果：各专家对各投标人的合格、不合格
 */
public class ComplianceEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PASS;
	}
}
