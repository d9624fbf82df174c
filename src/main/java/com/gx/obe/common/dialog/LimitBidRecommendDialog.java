/*
 * Lets a user enter a price ceiling and each supplier's economic bid price for one tender project,
 * then recommends the lowest price that does not exceed the ceiling and saves the outcome into the
 * project. The constructor reloads the project and its suppliers by ID. createDialogArea builds
 * one row per supplier and pre-fills the ceiling, the saved prices and any saved winner from the
 * project's evaluation parameters. The recommend button runs recommendAction, which reads the
 * inputs through priceTextMap, marks each row via showResult and resultLabelMap, and saves the
 * project. Both maps are keyed by supplier ID and only filled by createDialogArea, so
 * recommendAction depends on it having run first.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 经济标推荐中标人（限价）：录入最高限价和各投标人（供应商）的经济标报价，超过最高限价的报价无效，
 * 有效报价中最低的推荐为中标人（最低价中标）。推荐结果存入项目的评标参数：
 * winBidType（00 最低价中标）、winnerName（中标人名称）、recommendReason（推荐理由）、limitBidPrices（各投标人的报价），
 * 最高限价存入项目的 bidPriceLimit。
 */
public class LimitBidRecommendDialog extends EDialog {

	/** 评标参数：各投标人的经济标报价（投标人主键 → 报价） */
	public static final String LIMIT_BID_PRICES = "limitBidPrices";

	private TenderProjectService tenderProjectService = new TenderProjectService();

	private SupplierService supplierService = new SupplierService();

	/**
	 * A fresh copy loaded by ID in the constructor rather than the instance passed in;
	 * recommendAction changes this copy in memory and then saves it.
	 */
	private TenderProjectEntity tenderProject;

	/**
	 * Suppliers in the order the service returns them; this order sets the row numbers and decides
	 * which of two equal lowest prices wins.
	 */
	private List<Supplier> supplierList;

	private Text limitPriceText;

	/** 投标人主键 → 报价输入框 */
	private Map<String, Text> priceTextMap = new LinkedHashMap<String, Text>();

	/** 投标人主键 → 评审结果 */
	private Map<String, Label> resultLabelMap = new LinkedHashMap<String, Label>();

	/**
	 * Shows the recommended winner: pre-filled from saved parameters when the dialog opens, set
	 * after a successful save, and cleared when a run finds no valid price.
	 */
	private Label winnerLabel;

	/**
	 * @param parentShell 父窗口
	 * @param tenderProject 标段（不分标段的项目）
	 */
	public LimitBidRecommendDialog(Shell parentShell, TenderProjectEntity tenderProject) {
		super(parentShell);
		LogUtils.logClass(LimitBidRecommendDialog.class);
		// The passed project is used only for its ID, so the dialog shows and edits the stored
		// values rather than whatever the caller holds.
		this.tenderProject = tenderProjectService.getById(tenderProject.getId());
		this.supplierList = supplierService.getSupplierList(tenderProject.getId());
		setTitle("经济标推荐中标人");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);

		Composite topComposite = new Composite(content, SWT.NONE);
		GridLayout gl_topComposite = new GridLayout(3, false);
		gl_topComposite.marginWidth = 20;
		gl_topComposite.marginHeight = 12;
		gl_topComposite.verticalSpacing = 8;
		topComposite.setLayout(gl_topComposite);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label projectLabel = new Label(topComposite, SWT.NONE);
		projectLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		projectLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		projectLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		projectLabel.setText("[" + tenderProject.getTenderNo() + "]" + tenderProject.getTenderName());

		CLabel limitPriceLabel = new CLabel(topComposite, SWT.NONE);
		limitPriceLabel.setText("最高限价：");
		limitPriceText = new Text(topComposite, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
		GridData gd_limitPriceText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_limitPriceText.widthHint = 160;
		limitPriceText.setLayoutData(gd_limitPriceText);
		limitPriceText.setTextLimit(20);
		// stripTrailingZeros followed by toPlainString shows a stored 150000.00 as 150000 rather
		// than 150000.00 or 1.5E+5.
		if (tenderProject.getBidPriceLimit() != null) {
			limitPriceText.setText(tenderProject.getBidPriceLimit().stripTrailingZeros().toPlainString());
		}
		Label unitLabel = new Label(topComposite, SWT.NONE);
		unitLabel.setText(Messages.Money_yuan);

		Label ruleLabel = new Label(topComposite, SWT.WRAP);
		GridData gd_ruleLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_ruleLabel.widthHint = 520;
		ruleLabel.setLayoutData(gd_ruleLabel);
		ruleLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		ruleLabel.setText("推荐规则：经济标报价超过最高限价的为无效报价，未报价的不参与推荐；有效报价中报价最低的推荐为中标人（报价相同时取列表中在前的）。");

		DialogLayoutUtils.createSeparator(content);

		// Only vertical scrolling is enabled, because the rows grow with the number of suppliers
		// while the column widths stay fixed.
		ScrolledComposite scrolledComposite = new ScrolledComposite(content, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		Composite supplierComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_supplierComposite = new GridLayout(4, false);
		gl_supplierComposite.marginWidth = 20;
		gl_supplierComposite.marginHeight = 10;
		gl_supplierComposite.horizontalSpacing = 15;
		gl_supplierComposite.verticalSpacing = 8;
		supplierComposite.setLayout(gl_supplierComposite);
		scrolledComposite.setContent(supplierComposite);

		createHeader(supplierComposite, "序号");
		createHeader(supplierComposite, I18N.getString("supplierName", tenderProject.getTenderType()));
		createHeader(supplierComposite, "经济标报价（" + Messages.Money_yuan + "）");
		createHeader(supplierComposite, "评审结果");
		// Expected to be the supplier-ID-to-price map written by an earlier recommendAction; if it
		// is absent or of another type, every price field starts empty.
		Object savedPrices = tenderProject.getEvaluationParamByKey(LIMIT_BID_PRICES);
		int index = 1;
		for (Supplier supplier : supplierList) {
			Label indexLabel = new Label(supplierComposite, SWT.NONE);
			indexLabel.setText(String.valueOf(index++));
			Label nameLabel = new Label(supplierComposite, SWT.NONE);
			GridData gd_nameLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_nameLabel.widthHint = 220;
			nameLabel.setLayoutData(gd_nameLabel);
			nameLabel.setText(supplier.getSupplierName());
			Text priceText = new Text(supplierComposite, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
			GridData gd_priceText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_priceText.widthHint = 140;
			priceText.setLayoutData(gd_priceText);
			priceText.setTextLimit(20);
			// The pattern binding fills the field only when the saved map holds a non-null value
			// for this supplier, and String.valueOf shows the stored text as it was saved.
			if (savedPrices instanceof Map<?, ?> priceMap && priceMap.get(supplier.getId()) != null) {
				priceText.setText(String.valueOf(priceMap.get(supplier.getId())));
			}
			Label resultLabel = new Label(supplierComposite, SWT.NONE);
			GridData gd_resultLabel = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			gd_resultLabel.widthHint = 110;
			resultLabel.setLayoutData(gd_resultLabel);
			// Rows are found again by supplier ID; a duplicate ID in supplierList would make the
			// later row replace the earlier one's entries in both maps.
			priceTextMap.put(supplier.getId(), priceText);
			resultLabelMap.put(supplier.getId(), resultLabel);
		}
		// Set after all rows exist, so the scrollbar appears once the rows are taller than the
		// visible area.
		scrolledComposite.setMinSize(supplierComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		DialogLayoutUtils.createSeparator(content);

		Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setLayout(new GridLayout(3, false));
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		winnerLabel = new Label(operateComposite, SWT.NONE);
		GridData gd_winnerLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_winnerLabel.horizontalIndent = 15;
		winnerLabel.setLayoutData(gd_winnerLabel);
		winnerLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		winnerLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
		Object winnerName = tenderProject.getEvaluationParamByKey("winnerName");
		// A saved winner is shown only when the stored type is "00", the only type this dialog
		// writes.
		if ("00".equals(tenderProject.getEvaluationParamByKey("winBidType")) && winnerName != null) {
			winnerLabel.setText("推荐中标人：" + winnerName);
		}

		// The recommend button runs recommendAction; the close button just closes the shell and
		// saves nothing.
		EButton recommendButton = createOperateButton(operateComposite, "推荐中标人", 110, this::recommendAction);
		recommendButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/submit.png"));
		EButton closeButton = createOperateButton(operateComposite, Messages.Dialog_close, 90, () -> getShell().close());
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/exit.png"));
		return content;
	}

	private void createHeader(Composite parent, String text) {
		Label header = new Label(parent, SWT.NONE);
		header.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		header.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		header.setText(text);
	}

	@Override
	protected Point getInitialSize() {
		// Height follows the content at a fixed width of 620, clamped between 300 and 600; for
		// example, a computed height of 850 gives 600 and the supplier list scrolls, while 250
		// gives 300.
		Point size = getShell().computeSize(620, SWT.DEFAULT, true);
		return new Point(620, Math.min(Math.max(size.y, 300), 600));
	}

	/**
	 * 按规则推荐中标人，标出各投标人的评审结果，保存推荐结果
	 */
	private void recommendAction() {
		// The ceiling is checked first: an empty, non-numeric, zero or negative value stops the
		// action before any row is read or marked.
		String limitValue = limitPriceText.getText().trim();
		if (limitValue.isEmpty()) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, "最高限价"));
			limitPriceText.setFocus();
			return;
		}
		BigDecimal limitPrice = toPrice(limitValue);
		if (limitPrice == null || limitPrice.signum() <= 0) {
			MessageDialog.openShortMessage("请输入正确的最高限价！");
			limitPriceText.setFocus();
			return;
		}
		// Holds only the suppliers that entered a price, in list order; showResult treats a
		// missing entry as "no price".
		Map<String, String> priceMap = new LinkedHashMap<String, String>();
		Supplier winner = null;
		BigDecimal winnerPrice = null;
		// One pass validates each price, records it and tracks the winner; an invalid price aborts
		// the whole action with nothing saved and no result labels updated, even for rows already
		// checked.
		for (Supplier supplier : supplierList) {
			Text priceText = priceTextMap.get(supplier.getId());
			String priceValue = priceText.getText().trim();
			if (priceValue.isEmpty()) {
				continue;
			}
			BigDecimal price = toPrice(priceValue);
			if (price == null || price.signum() <= 0) {
				MessageDialog.openShortMessage("请输入正确的经济标报价：" + supplier.getSupplierName());
				priceText.setFocus();
				return;
			}
			priceMap.put(supplier.getId(), price.toPlainString());
			//不超过最高限价的报价有效，取最低的
			if (price.compareTo(limitPrice) <= 0 && (winnerPrice == null || price.compareTo(winnerPrice) < 0)) {
				winner = supplier;
				winnerPrice = price;
			}
		}
		// Rows are marked only after every price has passed validation; the winner is matched by
		// reference to the same Supplier object.
		for (Supplier supplier : supplierList) {
			showResult(supplier, priceMap.get(supplier.getId()), limitPrice, supplier == winner);
		}
		// When every price is missing or above the ceiling, the labels are still updated but
		// nothing is saved, so the previously stored result stays.
		if (winner == null) {
			winnerLabel.setText("");
			MessageDialog.openShortMessage("没有不超过最高限价的有效报价，无法推荐中标人！");
			return;
		}
		// The values are set on the in-memory project before the save, so after a failed save this
		// copy already holds them.
		tenderProject.setBidPriceLimit(limitPrice);
		tenderProject.setEvaluationParam(LIMIT_BID_PRICES, priceMap);
		tenderProject.setEvaluationParam("winBidType", "00");
		tenderProject.setEvaluationParam("winnerName", winner.getSupplierName());
		tenderProject.setEvaluationParam("recommendReason", "经济标报价" + winnerPrice.toPlainString() + Messages.Money_yuan
				+ "，不超过最高限价" + limitPrice.toPlainString() + Messages.Money_yuan + "，为有效报价中的最低价。");
		// Only the properties named here, bidPriceLimit and params, are passed for update.
		if (tenderProjectService.updateAssignProperty(tenderProject, new String[] { "bidPriceLimit", "params" })) {
			winnerLabel.setText("推荐中标人：" + winner.getSupplierName());
			// The parent is laid out again so the label resizes to fit its new, longer text.
			winnerLabel.getParent().layout();
			MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
		} else {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
		}
	}

	/** 输入的金额，不是数字时为 null */
	private static BigDecimal toPrice(String text) {
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 标出一个投标人的评审结果 */
	private void showResult(Supplier supplier, String price, BigDecimal limitPrice, boolean isWinner) {
		Label resultLabel = resultLabelMap.get(supplier.getId());
		if (price == null) {
			resultLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			resultLabel.setText("未报价");
		} else if (new BigDecimal(price).compareTo(limitPrice) > 0) {
			resultLabel.setForeground(ColorConstants.FONT_RED_COLOR);
			resultLabel.setText("超过最高限价");
		} else if (isWinner) {
			resultLabel.setForeground(SWTResourceManager.getColor(72, 152, 21));
			resultLabel.setText("推荐中标");
		} else {
			resultLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
			resultLabel.setText("有效");
		}
	}
}
