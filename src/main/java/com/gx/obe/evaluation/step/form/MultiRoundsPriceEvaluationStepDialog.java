/*
 * Configures a multi-round pricing step (type 13), keeping the number of rounds and the price
 * source as step parameters. createFormRows builds a two-character numeric rounds field with a
 * minimum of 2, and two radio buttons tagged 00 and 01 under the source key. initNewStep seeds 2
 * rounds and source 00. refreshForm copies the parameters into the widgets, and saveForm reads
 * them back and sets bid type 03. Both controls are disabled once the step is in evaluation.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.VerifyMinEqListener;
import org.eclipse.swt.core.listener.VerifyNumberListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 多轮报价步骤（13，位于价格评审之前）：步骤名称、报价的录入人（操作员或专家组长）、报价轮数（至少 2 轮，含首轮）、
 * 报价来源（现场录入，或取自交易平台：取自交易平台的步骤在评标步骤页面不能删除）和备注；评标类别为价格
 */
public class MultiRoundsPriceEvaluationStepDialog extends AbstractEvaluationStepDialog {

	/** 步骤参数：报价轮数 */
	public static final String PARAM_BID_PRICE_ROUNDS = "PARAM_BID_PRICE_ROUNDS";

	/** 步骤参数：报价来源，00 现场录入，01 交易平台 */
	public static final String PARAM_BID_PRICE_SOURCE = "BidPriceSource";

	private Text roundsText;

	/**
	 * Holds only the two source radios. The radio helpers and the enable loop in refreshForm both
	 * scan its children.
	 */
	private Composite sourceComposite;

	public MultiRoundsPriceEvaluationStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "13", Messages.Step_multiPrice);
	}

	/** 报价由操作员或专家组长录入 */
	@Override
	protected String[] getRoleTypes() {
		return new String[] { "02", "01" };
	}

	@Override
	protected void createFormRows(Composite form) {
		createRowLabel(form, "报价轮数");
		Composite roundsComposite = new Composite(form, SWT.NONE);
		roundsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_roundsComposite = new GridLayout(2, false);
		gl_roundsComposite.marginWidth = 0;
		gl_roundsComposite.marginHeight = 0;
		roundsComposite.setLayout(gl_roundsComposite);
		roundsText = new Text(roundsComposite, SWT.BORDER | SWT.CENTER);
		GridData gd_roundsText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_roundsText.widthHint = 40;
		roundsText.setLayoutData(gd_roundsText);
		// Two characters plus the minimum-of-2 check keep the accepted rounds between 2 and 99.
		roundsText.setTextLimit(2);
		String message = MessageFormat.format(Messages.Tips_pleaseEnterTheValid, "报价轮数");
		roundsText.addVerifyListener(new VerifyRequiredListener(roundsText, MessageFormat.format(Messages.Tips_required, "报价轮数")));
		roundsText.addVerifyListener(new VerifyNumberListener(message));
		// The minimum check gets its own fixed message, separate from the shared format message.
		roundsText.addVerifyListener(new VerifyMinEqListener(2, "多轮报价至少为2轮！"));
		Label roundsTips = new Label(roundsComposite, SWT.NONE);
		roundsTips.setText("轮（含首轮报价）");

		createRowLabel(form, "报价来源");
		sourceComposite = new Composite(form, SWT.NONE);
		RowLayout rl_sourceComposite = new RowLayout(SWT.HORIZONTAL);
		rl_sourceComposite.marginLeft = 0;
		sourceComposite.setLayout(rl_sourceComposite);
		sourceComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Button localBtn = new Button(sourceComposite, SWT.RADIO);
		localBtn.setText("现场录入");
		// The parameter key is also used as the widget data key, so the radio helpers look values
		// up by that same name.
		localBtn.setData(PARAM_BID_PRICE_SOURCE, "00");
		Button platformBtn = new Button(sourceComposite, SWT.RADIO);
		platformBtn.setText("交易平台");
		platformBtn.setData(PARAM_BID_PRICE_SOURCE, "01");
	}

	@Override
	protected void initNewStep(EvaluationStep step) {
		// Stored as an Integer, the type refreshForm reads it back as.
		step.setEvaluationParam(PARAM_BID_PRICE_ROUNDS, 2);
		step.setEvaluationParam(PARAM_BID_PRICE_SOURCE, "00");
	}

	/** 已开始报价的步骤不能再改轮数和来源 */
	@Override
	protected void refreshForm() {
		// When the rounds parameter is missing, the default argument 2 is shown.
		roundsText.setText(ObjectUtils.getObjString(evaluationStep.getEvaluationParamByKey(PARAM_BID_PRICE_ROUNDS, Integer.class, 2)));
		// Only an exact "01" selects the platform radio. Any other value, including a missing one,
		// selects 00.
		WidgetUtils.setRadioChecked(sourceComposite,
				"01".equals(evaluationStep.getEvaluationParamByKey(PARAM_BID_PRICE_SOURCE)) ? "01" : "00", PARAM_BID_PRICE_SOURCE);
		roundsText.setEnabled(!isInEvaluation);
		// Every child of sourceComposite is a radio, so this loop locks both source options
		// together.
		for (Control control : sourceComposite.getChildren()) {
			control.setEnabled(!isInEvaluation);
		}
	}

	@Override
	protected boolean saveForm() {
		// Parses the trimmed text with Integer.valueOf, which throws on a blank or non-numeric
		// value, so this depends on the field holding digits.
		evaluationStep.setEvaluationParam(PARAM_BID_PRICE_ROUNDS, Integer.valueOf(roundsText.getText().trim()));
		evaluationStep.setEvaluationParam(PARAM_BID_PRICE_SOURCE,
				ObjectUtils.getObjString(WidgetUtils.getRadioVal(sourceComposite, PARAM_BID_PRICE_SOURCE)));
		evaluationStep.setEvalBidType("03");// 价格
		return true;
	}
}
