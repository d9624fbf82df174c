/*
 * Opens the operator page in SCORE mode; the business-price scoring runs there because that page
 * checks for step type "11".
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.evaluation.step.review.composite.OperatorEvaluationComposite;

/**
 * 清单（商务）评审（11）由操作员评审：录入各投标人清单因素的得分，设置了计算参数的商务指标由投标总报价与评分基准价计算
 * （数据 evaluationStep 为该步骤）
 */
public class BusinessEvaluationAction extends OperatorEvaluationAction {

	@Override
	protected int getType() {
		return OperatorEvaluationComposite.SCORE;
	}
}
