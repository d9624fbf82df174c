package com.gx.obe.evaluation.step.review.action;

/**
 * 多轮报价（13）的实时操作：操作员录入各投标人各轮的报价（首轮默认为投标报价），最后一轮为最终报价，保存后完成步骤
 * （操作员评审、步骤未完成时由 LoadEvaluationResultCommonAction 装入；数据 evaluationStep、expertEvaluationListener）
 */
public class MultiWheelPriceEvaluationAction extends PriceReviewAction {
}
