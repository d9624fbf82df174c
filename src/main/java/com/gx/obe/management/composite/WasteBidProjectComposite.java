/*
 * Shows the waste-bid stage of one tender project inside a single inner container. Construction
 * reads the project from the action and starts a SyncThread running a SyncRunnable. Its threadRun
 * refreshes the project and fetches the project's steps of type "14", keeping the last one. Its
 * asyncExec clears the container, stores the project and step as container data, and builds either
 * the evaluation result view, when a step is held, or the operation view. The operation view's
 * callback reruns the whole load, so creating a step swaps in the result view.
 */
package com.gx.obe.management.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.thread.SyncRunnable;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.evaluation.step.composite.WasteBidProjectStepComposite;
import com.gx.obe.evaluation.step.review.composite.WasteBidProjectEvaluationComposite;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 废标
 */
public class WasteBidProjectComposite extends Composite {

	/**
	 * 标段
	 */
	private Action projectAction;
	
	/**
	 * 项目
	 */
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * 项目步骤
	 */
	private EvaluationStep evaluationStep;
	
	/**
	 * 评审步骤服务类
	 */
	private EvaluationStepService evaluationStepService;
	
	/**
	 * Holds whichever view is current; its children are disposed and replaced on every load.
	 */
	private Composite loadComposite;
	
	public WasteBidProjectComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		this.projectAction = projectAction;
		this.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Swapped views go into this inner container, so clearing its children never touches this
		// composite itself.
		this.loadComposite = new Composite(this, SWT.NONE);
		this.loadComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Runs only after loadComposite exists, because the load builds its views inside it.
		this.init();
	}
	
	private void init() {
		// This first read of the project is replaced by the refreshed one in threadRun.
		this.tenderProjectEntity = projectAction.getTenderProject();
		this.evaluationStepService = new EvaluationStepService();
		
		this.loadWasteComposite();
	}
	
	/**
	 * 加载废标步骤：已有废标步骤时显示评审结果，否则显示废标操作界面
	 */
	private void loadWasteComposite () {
		SyncRunnable syncRunnable = new SyncRunnable(this.loadComposite) {
					
					@Override
					public void threadRun() {
						WasteBidProjectComposite.this.tenderProjectEntity = WasteBidProjectComposite.this.projectAction.refreshTenderProject();;
						List<EvaluationStep> evaluationStepList = WasteBidProjectComposite.this.evaluationStepService.getEvaluationStepListByType(WasteBidProjectComposite.this.tenderProjectEntity.getId(), "14");
						if (evaluationStepList != null && evaluationStepList.size() > 0) {
							// Keeps the last step of the list; with three steps returned, index 2
							// is used. On a null or empty list the field keeps its earlier value,
							// which is null on the first load.
							WasteBidProjectComposite.this.evaluationStep = evaluationStepList.get(evaluationStepList.size() - 1);
						}
					}
					
					@Override
					public void asyncExec() {
						// Old views must go first; otherwise each reload would add another child
						// and FillLayout would split the space among them.
						for (Control control : WasteBidProjectComposite.this.loadComposite.getChildren()) {
							control.dispose();
						}
						
						// The data is set before the child view is constructed, so it is already
						// present while that view builds itself.
						WasteBidProjectComposite.this.loadComposite.setData("tenderProject", WasteBidProjectComposite.this.tenderProjectEntity);
						WasteBidProjectComposite.this.loadComposite.setData("evaluationStep", WasteBidProjectComposite.this.evaluationStep);
						if (WasteBidProjectComposite.this.evaluationStep != null) {
							// The "result" entry is set only in this branch.
							WasteBidProjectComposite.this.loadComposite.setData("result", "result");
							new WasteBidProjectEvaluationComposite(WasteBidProjectComposite.this.loadComposite, SWT.NONE);
						} else {
							WasteBidProjectStepComposite wasteBidProjectStepComposite = new WasteBidProjectStepComposite(WasteBidProjectComposite.this.loadComposite, SWT.NONE);
							wasteBidProjectStepComposite.setCallBack(new CallBack() {
								
								@Override
								public void callBackObject(Object object) {
									// A null object changes nothing; any other object reloads
									// everything, which also disposes this operation view.
									if (object != null) {
										WasteBidProjectComposite.this.loadWasteComposite();
									}
								}
							});
						}
						
						// Lays out the container again so the newly created child is given its
						// size.
						WasteBidProjectComposite.this.loadComposite.layout();
						
						
					}
				};
				
				SyncThread loadThread = new SyncThread(syncRunnable);
				loadThread.start();
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
