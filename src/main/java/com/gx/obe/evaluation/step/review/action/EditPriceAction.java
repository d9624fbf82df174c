package com.gx.obe.evaluation.step.review.action;

/**
 * 报价修正（17）的实时操作：操作员录入各投标人修正后的报价及修正原因，保存后完成步骤
 * （操作员评审、步骤未完成时由 LoadEvaluationResultCommonAction 装入；数据 evaluationStep、expertEvaluationListener）
 */
public class EditPriceAction extends PriceReviewAction {
}
