/*
 * Opens the operator page in SCORE mode; the page applies its base-score rule only when the step
 * type is "12".
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.evaluation.step.review.composite.OperatorEvaluationComposite;

/**
 * 信誉评审（12）由操作员评审：录入各投标人信誉因素的得分，按基准分值判定是否继续参与评审（数据 evaluationStep 为该步骤）
 */
public class CreditEvaluationAction extends OperatorEvaluationAction {

	@Override
	protected int getType() {
		return OperatorEvaluationComposite.SCORE;
	}
}
