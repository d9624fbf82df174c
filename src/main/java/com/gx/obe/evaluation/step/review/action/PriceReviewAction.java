/*
 * Loads a PriceReviewComposite into the listener's area using the same notify, build and load
 * sequence as the other actions. It is abstract without abstract methods, so the page's behaviour
 * depends only on the action data it reads.
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.evaluation.step.review.composite.PriceReviewComposite;

import org.eclipse.swt.SWT;

/**
 * 价格类步骤的实时操作的动作：在监听的装载区装入价格评审页面，页面按步骤类型显示
 * （操作员评审、步骤未完成时由 LoadEvaluationResultCommonAction 装入；数据 evaluationStep、expertEvaluationListener）
 */
public abstract class PriceReviewAction extends Action {

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		listener.loadComposite(this, new PriceReviewComposite(listener.getParentComposite(), this, SWT.NONE));
	}
}
