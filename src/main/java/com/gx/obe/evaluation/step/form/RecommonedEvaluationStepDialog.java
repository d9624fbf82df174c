/*
 * Edit dialog for a recommend-type step that adds one row to the parent's form: a two-character
 * count field followed by a fixed label. The count lives in the step's finalist number.
 * initNewStep seeds it with 3 on a new step, refreshForm copies it into the field, and saveForm
 * parses the field back into the step. refreshForm and saveForm both use the field created in
 * createFormRows, so the form rows must be built before either is called. The constructor with
 * step type and name lets a subclass keep this whole form under another step type.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.VerifyMinEqListener;
import org.eclipse.swt.core.listener.VerifyNumberListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 推荐中标候选人步骤（07，排在最后）：步骤名称、参评专家（专家组长、全部专家或指定专家）、
 * 推荐人数（至少 1 名，存于步骤的入围数量）和备注
 */
public class RecommonedEvaluationStepDialog extends AbstractEvaluationStepDialog {

	/** 新步骤默认的推荐人数 */
	private static final int DEFAULT_RECOMMEND_NUMBER = 3;

	/**
	 * Created in createFormRows and read by refreshForm and saveForm; it is null until the form
	 * rows exist.
	 */
	private Text recommendNumberText;

	public RecommonedEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		// Public entry for step type "07"; all work is in the protected constructor so subclasses
		// can pass a different type and name.
		this(parentShell, tenderProjectEntity, evaluationStep, "07", Messages.Step_recommoned);
	}

	/** 同样按推荐人数设置的其他步骤类型（推荐排序） */
	protected RecommonedEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity,
			EvaluationStep evaluationStep, String stepType, String stepTypeName) {
		super(parentShell, tenderProjectEntity, evaluationStep, stepType, stepTypeName);
	}

	@Override
	protected String[] getRoleTypes() {
		// Role codes offered for the participating experts, overriding the parent's set; the order
		// of the array is the order passed on.
		return new String[] { "01", "00", "03" };
	}

	@Override
	protected void createFormRows(Composite form) {
		createRowLabel(form, "推荐人数");
		Composite numberComposite = new Composite(form, SWT.NONE);
		numberComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_numberComposite = new GridLayout(2, false);
		gl_numberComposite.marginWidth = 0;
		gl_numberComposite.marginHeight = 0;
		numberComposite.setLayout(gl_numberComposite);
		// Centered single-line field; with the two-character limit set below, the accepted values
		// run from 1 to 99.
		recommendNumberText = new Text(numberComposite, SWT.BORDER | SWT.CENTER);
		GridData gd_recommendNumberText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_recommendNumberText.widthHint = 40;
		recommendNumberText.setLayoutData(gd_recommendNumberText);
		recommendNumberText.setTextLimit(2);
		// One "please enter a valid value" message is shared by the number check and the minimum
		// check, so the user sees the same text for both failures.
		String message = MessageFormat.format(Messages.Tips_pleaseEnterTheValid, "推荐人数");
		// Listeners are added in order: required first, then numeric, then the lower bound of 1
		// (inclusive).
		recommendNumberText.addVerifyListener(new VerifyRequiredListener(recommendNumberText,
				MessageFormat.format(Messages.Tips_required, "推荐人数")));
		recommendNumberText.addVerifyListener(new VerifyNumberListener(message));
		recommendNumberText.addVerifyListener(new VerifyMinEqListener(1, message));
		Label numberTips = new Label(numberComposite, SWT.NONE);
		numberTips.setText("名中标候选人");
	}

	@Override
	protected void initNewStep(EvaluationStep step) {
		// A new step starts with 3 recommended candidates before the user edits the field.
		step.setFinalistNumber(DEFAULT_RECOMMEND_NUMBER);
	}

	@Override
	protected void refreshForm() {
		recommendNumberText.setText(String.valueOf(evaluationStep.getFinalistNumber()));
	}

	@Override
	protected boolean saveForm() {
		// Relies on the verify listeners having left a number in the field; an empty or
		// non-numeric text makes Integer.valueOf throw NumberFormatException instead of returning
		// false.
		evaluationStep.setFinalistNumber(Integer.valueOf(recommendNumberText.getText().trim()));
		return true;
	}
}
