/*
 * Edits the price cap step (type 08). The cap is kept on the tender project rather than in the
 * step. createFormRows adds a right-aligned text field with required, float and minimum verify
 * listeners, the minimum bound being 0. refreshForm loads the project's current cap into the
 * field, and saveForm only sets bid type 03. saveStepData, which receives the saved step, writes
 * the typed cap back to the project, naming only that one property.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyFloatListener;
import org.eclipse.swt.core.listener.VerifyMinListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 限价评审步骤（08，分阶段开标时位于价格评审之前，否则排在签到、特征码检查之后）：步骤名称、
 * 参评专家（操作员、专家组长或指定专家）、最高限价（元，必填，保存到项目的 bidPriceLimit，超过的报价在评审中无效）和备注；
 * 评标类别为价格
 */
public class LimitPriceEvaluationStepDialog extends AbstractEvaluationStepDialog {

	/**
	 * Read in refreshForm to show the cap and in saveStepData to store it.
	 */
	private Text limitPriceText;

	public LimitPriceEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "08", Messages.Step_limitPrice);
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "02", "01", "03" };
	}

	@Override
	protected void createFormRows(Composite form) {
		createRowLabel(form, "最高限价");
		Composite limitPriceComposite = new Composite(form, SWT.NONE);
		limitPriceComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_limitPriceComposite = new GridLayout(2, false);
		gl_limitPriceComposite.marginWidth = 0;
		gl_limitPriceComposite.marginHeight = 0;
		limitPriceComposite.setLayout(gl_limitPriceComposite);
		limitPriceText = new Text(limitPriceComposite, SWT.BORDER | SWT.RIGHT);
		GridData gd_limitPriceText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_limitPriceText.widthHint = 160;
		limitPriceText.setLayoutData(gd_limitPriceText);
		// Limits input to 20 characters, which bounds what reaches the float check and the
		// BigDecimal conversion.
		limitPriceText.setTextLimit(20);
		// The float and minimum checks share one message, and the required check gets its own.
		String message = MessageFormat.format(Messages.Tips_pleaseEnterTheValid, "最高限价");
		limitPriceText.addVerifyListener(new VerifyRequiredListener(limitPriceText, MessageFormat.format(Messages.Tips_required, "最高限价")));
		limitPriceText.addVerifyListener(new VerifyFloatListener(message));
		limitPriceText.addVerifyListener(new VerifyMinListener(0, message));
		Label unitLabel = new Label(limitPriceComposite, SWT.NONE);
		unitLabel.setText(Messages.Money_yuan);
	}

	/** 项目的最高限价；已有专家评审时不能再改 */
	@Override
	protected void refreshForm() {
		// The value comes from the project, not from a step parameter, so the field always shows
		// the project's current cap.
		limitPriceText.setText(NumberFormatUtils.trim(tenderProjectEntity.getBidPriceLimit()));
		limitPriceText.setEnabled(!isInEvaluation);
	}

	@Override
	protected boolean saveForm() {
		evaluationStep.setEvalBidType("03");// 价格
		return true;
	}

	/** 最高限价存入项目 */
	@Override
	protected boolean saveStepData(EvaluationStep savedStep) {
		// The trimmed text is converted and set on the in-memory project before the update runs.
		// If the update fails, the object still holds the new value when false is returned.
		tenderProjectEntity.setBidPriceLimit(ObjectUtils.getObjBigDecimal(limitPriceText.getText().trim()));
		// Names only bidPriceLimit in the update call.
		if (!new TenderProjectService().updateAssignProperty(tenderProjectEntity, new String[] { "bidPriceLimit" })) {
			MessageDialog.openWarning(getShell(), "最高限价" + Messages.Tips_saveFail);
			return false;
		}
		return true;
	}
}
