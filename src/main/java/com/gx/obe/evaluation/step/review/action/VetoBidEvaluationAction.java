/*
 * Opens the operator page in VETO mode, with a pass or veto choice and a reason box per supplier
 * row.
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.evaluation.step.review.composite.OperatorEvaluationComposite;

/**
 * 否决投标（10）由操作员评审：逐个投标人选择合格或否决并填写否决理由（数据 evaluationStep 为该步骤）
 */
public class VetoBidEvaluationAction extends OperatorEvaluationAction {

	@Override
	protected int getType() {
		return OperatorEvaluationComposite.VETO;
	}
}
