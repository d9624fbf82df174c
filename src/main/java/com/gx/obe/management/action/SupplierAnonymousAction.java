/*
 * Guards an action behind a project rule: run does nothing, and isAnonymous reads the tender
 * project stored on the listener's parent composite and, when ProjectRuleService reports it as
 * anonymous, warns the user and returns true.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.enumeration.TenderProjectEnum;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.ProjectRuleService;

import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class SupplierAnonymousAction extends Action{
	private ProjectRuleService projectRuleService;
	private boolean isAnonymous=false;

	@Override
	public void run() {
		
	}
	
	/**
	 * @return the isAnonymous
	 */
	public boolean isAnonymous() {
		// Reset on each call; stays false when there is no listener, no project data or the
		// SHOW_ANONYMOUS switch is off.
		isAnonymous=false;
		if(getListener()!=null){
			TenderProjectEntity tenderProjectEntity = (TenderProjectEntity) getListener().getParentComposite().getData("tenderProjectEntity");
			if (tenderProjectEntity != null) {
				if(Constants.SHOW_ANONYMOUS){
					// Created on first use and reused afterward.
					if(projectRuleService==null){
						projectRuleService=new ProjectRuleService();
					}
					if(projectRuleService.isAnonymous(tenderProjectEntity.getId())){
						isAnonymous=true;
						MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
							"未到"+TenderProjectEnum.getOpenBidEnum(tenderProjectEntity.getPhaseType())+"时间，不允许进行此操作！");
					}
				}
			}
		}
		return isAnonymous;
	}
}
