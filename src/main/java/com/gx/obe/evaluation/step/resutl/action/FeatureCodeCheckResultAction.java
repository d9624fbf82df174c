/*
 * Shows the step's results on the shared result page in its PASS layout; the run sequence comes
 * from StepResultAction.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 特征码比对（02）的结果：各专家对各投标人的检查结论
 */
public class FeatureCodeCheckResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.PASS;
	}
}
