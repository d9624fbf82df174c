/*
 * Shows the step's results on the shared result page in its SORT layout, the same constant the
 * "09" result action uses.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

/**
 * 推荐中标候选人（07）的结果：各专家推荐的名次及汇总名次；有推荐排序步骤时（数据 "09"）一并显示其排序
 */
public class RecommonedEvaluationResultAction extends StepResultAction {

	@Override
	protected int getResultType() {
		return EvaluationStepResultComposite.SORT;
	}
}
