package com.gx.obe.evaluation.step.review.action;

/**
 * 总价评审（15）的实时操作：操作员确定各投标人的评标价（默认为修正后报价或投标报价），保存后完成步骤
 * （操作员评审、步骤未完成时由 LoadEvaluationResultCommonAction 装入；数据 evaluationStep、expertEvaluationListener）
 */
public class TotalPriceEvaluationAction extends PriceReviewAction {
}
