package com.gx.obe.evaluation.step.review.action;

/**
 * 价格评审（06）的实时操作：按本步骤价格因素的公式由各有效投标人的评标价计算基准价、价格得分和排名，保存后完成步骤
 * （操作员评审、步骤未完成时由 LoadEvaluationResultCommonAction 装入；数据 evaluationStep、expertEvaluationListener）
 */
public class PriceEvaluationAction extends PriceReviewAction {
}
