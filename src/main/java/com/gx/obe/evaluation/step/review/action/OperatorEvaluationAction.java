/*
 * Base for the operator-entry actions: run notifies the listener, builds an
 * OperatorEvaluationComposite in the listener's parent composite with this action and the
 * subclass's mode code, and passes it to the listener to load. The composite reads the step and
 * project from this action, so they must be set before run.
 */
package com.gx.obe.evaluation.step.review.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.evaluation.step.review.composite.OperatorEvaluationComposite;

import org.eclipse.swt.SWT;

/**
 * 由操作员评审的步骤的动作：在监听的装载区装入操作员评审页面（数据 evaluationStep 为该步骤）
 */
public abstract class OperatorEvaluationAction extends Action {

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		OperatorEvaluationComposite composite = new OperatorEvaluationComposite(listener.getParentComposite(), this, getType(), SWT.NONE);
		listener.loadComposite(this, composite);
	}

	/** 评审类型：OperatorEvaluationComposite.SCORE、VETO、RECOMMEND */
	protected abstract int getType();
}
