/*
 * Action that loads the evaluation-room view: after onLoad it stores the current tender project on
 * the listener's parent under tenderProjectEntity, then builds an EnterEvaluationRoomComposite
 * there and loads it through the listener.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.composite.EnterEvaluationRoomComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * 
 * 描  述：加载人员部署
 */
public class EvaluationRoomAction extends Action {
	 
	@Override
	public void run() {
		 ActionListener listener = getListener();
		 listener.onLoad(this);
		 Composite parent = listener.getParentComposite();
		 parent.setData("tenderProjectEntity", getTenderProject());
		 EnterEvaluationRoomComposite enterEvaluationRoomComposite = new EnterEvaluationRoomComposite(parent, this,SWT.NONE);
		 listener.loadComposite(this, enterEvaluationRoomComposite);  
	}
	

}
