/*
 * Base for the read-only result actions: run tells the listener a load is starting, builds an
 * EvaluationStepResultComposite inside the listener's parent composite with this action and the
 * subclass's layout code, then passes the new composite to the listener to show. Subclasses only
 * choose the layout code.
 */
package com.gx.obe.evaluation.step.resutl.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;

import org.eclipse.swt.SWT;

/**
 * 评审步骤结果的动作：在监听的装载区装入该类步骤的结果页面（数据 evaluationStep 为要查看的步骤）
 */
public abstract class StepResultAction extends Action {

	@Override
	public void run() {
		ActionListener listener = getListener();
		listener.onLoad(this);
		EvaluationStepResultComposite composite = new EvaluationStepResultComposite(listener.getParentComposite(), this, getResultType(), SWT.NONE);
		listener.loadComposite(this, composite);
	}

	/** 结果类型：EvaluationStepResultComposite.SIGN、PASS 等 */
	protected abstract int getResultType();
}
