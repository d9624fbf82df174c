/*
 * Action that shows the evaluation video view and returns early when no listener is set; otherwise
 * it stores the tender project on the parent under tenderProjectEntity, then creates and loads an
 * EvaluactionVideoComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EvaluactionVideoComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class EvaluationVideoAction extends Action {

	 @Override
	 public void run() {
		ActionListener listener = getListener();
		if(listener==null){  return ;}
		listener.onLoad(this);
 		Composite composite = listener.getParentComposite();
		composite.setData("tenderProjectEntity", getTenderProject());
		EvaluactionVideoComposite compoiste = new EvaluactionVideoComposite(composite, SWT.NONE);
		listener.loadComposite(this, compoiste);
	 }
}
