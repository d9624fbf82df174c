package com.gx.obe.evaluation.step.review.action;

/**
 * 限价评审（08）的实时操作：各有效投标人的评标价超过最高限价的不合格，保存结论后完成步骤
 * （操作员评审、步骤未完成时由 LoadEvaluationResultCommonAction 装入；数据 evaluationStep、expertEvaluationListener）
 */
public class LimitPriceEvaluationAction extends PriceReviewAction {
}
