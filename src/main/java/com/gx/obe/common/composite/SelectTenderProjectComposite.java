/*
 * Wraps a project tree that leaves out the parent's current project and forwards the chosen
 * project to a caller-supplied CallBack. The tree may select its first project while it is still
 * being built, before any CallBack can be set. So the selection is remembered and handed over as
 * soon as setCallBack is called.
 */
package com.gx.obe.common.composite;

import com.gx.obe.management.composite.TenderProjectTreeComposite;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 从项目库选项目（导入评标因素、专家）：用户的项目和标段的树（TenderProjectTreeComposite），不含当前项目
 * （父容器的 "tenderProjectEntity"）；选中的项目交给 CallBack.callBackObject。
 */
public class SelectTenderProjectComposite extends Composite {

	private CallBack callBack;

	/** 选中的项目（项目树建好时即选中第一个，那时调用方还没有设 CallBack） */
	private TenderProjectEntity selectTenderProject;

	public SelectTenderProjectComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout(SWT.HORIZONTAL));
		TenderProjectEntity tenderProject = (TenderProjectEntity) parent.getData("tenderProjectEntity");
		// The last argument is the id to leave out of the tree; with no project in the parent's
		// data, nothing is excluded.
		new TenderProjectTreeComposite(this, SWT.NONE, project -> {
			selectTenderProject = project;
			if (callBack != null) {
				callBack.callBackObject(project);
			}
		}, tenderProject == null ? null : tenderProject.getId());
	}

	/** 选中项目时的回调；已选中的项目随即交给它 */
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
		if (selectTenderProject != null) {
			callBack.callBackObject(selectTenderProject);
		}
	}
}
