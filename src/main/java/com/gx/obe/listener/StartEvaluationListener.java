package com.gx.obe.listener;

import com.gx.obe.web.entity.evaluation.EvaluationStep;

/**
 * 手动控制进度时，开始评标步骤的通知（StartEvaluationStepShell 确认开始时调用）
 */
public interface StartEvaluationListener {

	/**
	 * 开始评标步骤
	 * @param evaluationStep 要开始的步骤
	 */
	public void start(EvaluationStep evaluationStep);
}
