/*
 * Builds the abandonment review panel from the project and abandonment step that the parent stores
 * under the data keys "tenderProject" and "evaluationStep". It shows the step memo as a tip only
 * when the memo is non-empty. Below the tip it embeds the step-result composite in WASTE mode, fed
 * by an abandonment action that carries the same project and step.
 */
package com.gx.obe.evaluation.step.review.composite;

import com.gx.obe.common.widget.composite.TipsComposite;
import com.gx.obe.evaluation.step.composite.EvaluationStepResultComposite;
import com.gx.obe.evaluation.step.review.action.AbandonEvalutionAction;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 项目废标的评审：废标步骤（14）的说明（步骤备注），及各参评专家是否同意废标、理由和评审结论（同废标步骤的结果）。
 * 父容器的数据：tenderProject 项目（标段），evaluationStep 废标步骤
 */
public class WasteBidProjectEvaluationComposite extends Composite {

	public WasteBidProjectEvaluationComposite(Composite parent, int style) {
		super(parent, style);
		// Both keys must be set on the parent before construction; the step is dereferenced
		// immediately below.
		TenderProjectEntity tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProject");
		EvaluationStep evaluationStep = (EvaluationStep) parent.getData("evaluationStep");
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gridLayout = new GridLayout(1, false);
		// Zero margins and spacing keep the tip and the result area flush with the panel edges.
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		if (StringUtils.isNotEmpty(evaluationStep.getStepMemo())) {
			TipsComposite tipsComposite = new TipsComposite(this, SWT.NONE);
			tipsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			tipsComposite.addTips("废标说明：" + evaluationStep.getStepMemo());
		}

		//废标步骤的结果页面
		AbandonEvalutionAction resultAction = new AbandonEvalutionAction();
		// The action is given the project and the step so the result composite shows that step's
		// outcome.
		resultAction.setTenderProject(tenderProjectEntity);
		resultAction.setData("evaluationStep", evaluationStep);
		EvaluationStepResultComposite resultComposite = new EvaluationStepResultComposite(this, resultAction, EvaluationStepResultComposite.WASTE, SWT.NONE);
		// The result area takes all the remaining space in both directions.
		resultComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
