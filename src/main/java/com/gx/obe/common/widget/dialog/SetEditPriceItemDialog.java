/*
 * Lets the user choose which prices may be adjusted on the evaluation price page: the bid total
 * plus each price item of the tender. The choice is stored as one comma-separated code string in
 * the tender's evaluation parameters. isEditPriceItem reads that string both to pre-check the
 * boxes here and for other callers. saveAction writes it back and persists only the id and params
 * fields.
 */
package com.gx.obe.common.widget.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.evaluation.step.form.EditPriceStepDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.TenderProjectService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 设置评标价页面可更正的报价：投标总价和项目（标段）的各报价项，勾选的在评标价汇总表中可加减金额修正评标价。
 * 勾选的编码以逗号分隔保存在项目（标段）的评标参数 PARAM_EDIT_PRICE_CODES 中（同报价修正步骤的参数），未设置时全部可更正
 */
public class SetEditPriceItemDialog extends EDialog {

	/** 投标总价的编码 */
	public static final String BID_PRICE_TOTAL_CODE = "BID_PRICE_TOTAL_CODE";

	private TenderProjectEntity tenderProjectEntity;

	/** 各报价的勾选框，数据 bidPriceCode 为报价编码 */
	private List<Button> priceButtonList = new ArrayList<Button>();

	public SetEditPriceItemDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
		setTitle(Messages.SetCorrectQuotation);
	}

	/**
	 * 报价（报价项编码，或投标总价 BID_PRICE_TOTAL_CODE）是否可更正评标价
	 */
	public static boolean isEditPriceItem(TenderProjectEntity tenderProjectEntity, String bidPriceCode) {
		Object codes = tenderProjectEntity.getEvaluationParamByKey(EditPriceStepDialog.PARAM_EDIT_PRICE_CODES);
		// Only an absent parameter makes every price editable; once a list is stored, only the
		// codes it contains are editable.
		if (codes == null) {
			return true;
		}
		// Matching is exact on the split parts. For "BID_PRICE_TOTAL_CODE,A01", the code "A01" is
		// editable and "A0" is not.
		return Arrays.asList(codes.toString().split(",")).contains(bidPriceCode);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		Composite composite = DialogLayoutUtils.createBodyComposite(container, 10);

		Label tipsLabel = new Label(composite, SWT.NONE);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("请勾选可更正评标价的报价：");

		// The bid total comes first, under its own code, so it is handled like any price item.
		addPriceButton(composite, BID_PRICE_TOTAL_CODE, Messages.BidPriceTotal);
		for (BidPrice bidPrice : new BidPriceService().getTenderBidPriceList(tenderProjectEntity.getId())) {
			addPriceButton(composite, bidPrice.getBidPriceCode(), ObjectUtils.getObjString(bidPrice.getBidPriceName()));
		}

		createBottomBar(container, Messages.Button_save, "icons/btn/blue/save.png", this::saveAction);
		return container;
	}

	private void addPriceButton(Composite composite, String bidPriceCode, String bidPriceName) {
		Button priceButton = new Button(composite, SWT.CHECK);
		priceButton.setText(bidPriceName);
		priceButton.setData("bidPriceCode", bidPriceCode);
		priceButton.setSelection(isEditPriceItem(tenderProjectEntity, bidPriceCode));
		priceButtonList.add(priceButton);
	}

	/** 保存勾选的报价 */
	private void saveAction() {
		List<String> codeList = new ArrayList<String>();
		for (Button priceButton : priceButtonList) {
			if (priceButton.getSelection()) {
				codeList.add((String) priceButton.getData("bidPriceCode"));
			}
		}
		// Codes are joined in the order the check boxes were created, with the total first.
		tenderProjectEntity.setEvaluationParam(EditPriceStepDialog.PARAM_EDIT_PRICE_CODES, String.join(",", codeList));
		if (new TenderProjectService().updateAssignProperty(tenderProjectEntity, new String[] { "id", "params" })) {
			MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
			getShell().close();
		} else {
			MessageDialog.openError(getShell(), Messages.Tips_saveFail);
		}
	}

	@Override
	protected Point getInitialSize() {
		// The height grows by 28 per check box from a base of 130 and never goes below 200. For
		// example, 5 boxes give 270, while 2 boxes give 186 and are raised to 200.
		return new Point(400, Math.max(200, 130 + priceButtonList.size() * 28));
	}
}
