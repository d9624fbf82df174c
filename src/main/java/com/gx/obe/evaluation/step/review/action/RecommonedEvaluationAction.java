/*
 * Opens the operator page in RECOMMEND mode, where ranks come from totals of earlier steps and the
 * step's finalist number.
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.evaluation.step.review.composite.OperatorEvaluationComposite;

/**
 * 推荐中标候选人（07）由操作员评审：按之前各步骤的得分之和排名，前“推荐人数”名为中标候选人（数据 evaluationStep 为该步骤）
 */
public class RecommonedEvaluationAction extends OperatorEvaluationAction {

	@Override
	protected int getType() {
		return OperatorEvaluationComposite.RECOMMEND;
	}
}
