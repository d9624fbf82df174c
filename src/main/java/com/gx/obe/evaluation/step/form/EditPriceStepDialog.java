/*
 * Lets the user choose which bid prices may be corrected during evaluation for step type 17.
 * createFormRows builds one checkbox for the total price and one per price item loaded for the
 * project, and tags each with its code. initNewStep, refreshForm and saveForm all read those tags,
 * so they see nothing until the rows exist. The chosen codes travel as a single comma-joined step
 * parameter. Saving needs at least one ticked box and marks the bid type as 03.
 */
package com.gx.obe.evaluation.step.form;

import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.BidPriceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 报价修正步骤（17，位于价格评审之前）：步骤名称、参评专家（操作员、专家组长或指定专家）、
 * 可修正的报价（投标总价和项目的各报价项，勾选的可在评标时修正，至少选一项）和备注；评标类别为价格
 */
public class EditPriceStepDialog extends AbstractEvaluationStepDialog {

	/** 步骤参数：可修正的报价项编码，以逗号分隔 */
	public static final String PARAM_EDIT_PRICE_CODES = "PARAM_EDIT_PRICE_CODES";

	/** 投标总价的编码 */
	private static final String BID_PRICE_TOTAL_CODE = "BID_PRICE_TOTAL_CODE";

	/** 各报价项的勾选框，数据 bidPriceCode 为报价项编码 */
	private List<Button> priceButtonList = new ArrayList<Button>();

	public EditPriceStepDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep) {
		super(parentShell, tenderProjectEntity, evaluationStep, "17", Messages.Step_editPrice);
	}

	@Override
	protected String[] getRoleTypes() {
		return new String[] { "02", "01", "03" };
	}

	@Override
	protected void createFormRows(Composite form) {
		Label priceLabel = createRowLabel(form, "可修正报价");
		((GridData) priceLabel.getLayoutData()).verticalAlignment = SWT.TOP;
		Composite priceComposite = new Composite(form, SWT.NONE);
		priceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		RowLayout rl_priceComposite = new RowLayout(SWT.HORIZONTAL);
		rl_priceComposite.marginLeft = 0;
		rl_priceComposite.marginTop = 0;
		priceComposite.setLayout(rl_priceComposite);
		// The total-price box comes first under a fixed code and is stored in the same parameter
		// as the project's item codes.
		addPriceButton(priceComposite, BID_PRICE_TOTAL_CODE, Messages.BidPriceTotal);
		// Price items are fetched each time the form is built, and each gets a checkbox in the
		// order the service returns them.
		for (BidPrice bidPrice : new BidPriceService().getTenderBidPriceList(tenderProjectEntity.getId())) {
			addPriceButton(priceComposite, bidPrice.getBidPriceCode(), bidPrice.getBidPriceName());
		}
	}

	private void addPriceButton(Composite priceComposite, String bidPriceCode, String bidPriceName) {
		Button priceButton = new Button(priceComposite, SWT.CHECK);
		priceButton.setText(bidPriceName);
		// The code is kept on the widget itself, so the other methods need no parallel list of
		// codes.
		priceButton.setData("bidPriceCode", bidPriceCode);
		priceButtonList.add(priceButton);
	}

	/** 新步骤全部可修正 */
	@Override
	protected void initNewStep(EvaluationStep step) {
		// Collects every box's code, ticked or not, so a new step starts with all prices
		// correctable.
		List<String> codeList = new ArrayList<String>();
		for (Button priceButton : priceButtonList) {
			codeList.add((String) priceButton.getData("bidPriceCode"));
		}
		// Example: with items A and B, the parameter becomes "BID_PRICE_TOTAL_CODE,A,B".
		step.setEvaluationParam(PARAM_EDIT_PRICE_CODES, String.join(",", codeList));
	}

	@Override
	protected void refreshForm() {
		String codes = (String) evaluationStep.getEvaluationParamByKey(PARAM_EDIT_PRICE_CODES);
		// A missing or empty parameter ticks nothing. Otherwise the parts after splitting on
		// commas are compared exactly, with no trimming.
		List<String> codeList = StringUtils.isEmpty(codes) ? new ArrayList<String>() : Arrays.asList(codes.split(","));
		for (Button priceButton : priceButtonList) {
			priceButton.setSelection(codeList.contains(priceButton.getData("bidPriceCode")));
			// Once the step is in evaluation, the boxes keep their ticks but cannot be changed.
			priceButton.setEnabled(!isInEvaluation);
		}
	}

	@Override
	protected boolean saveForm() {
		List<String> codeList = new ArrayList<String>();
		for (Button priceButton : priceButtonList) {
			if (priceButton.getSelection()) {
				codeList.add((String) priceButton.getData("bidPriceCode"));
			}
		}
		// With nothing ticked, a warning is shown and false is returned before the parameter or
		// bid type is touched.
		if (codeList.isEmpty()) {
			MessageDialog.openWarning(getShell(), "请选择可修正的报价！");
			return false;
		}
		evaluationStep.setEvaluationParam(PARAM_EDIT_PRICE_CODES, String.join(",", codeList));
		evaluationStep.setEvalBidType("03");// 价格
		return true;
	}
}
