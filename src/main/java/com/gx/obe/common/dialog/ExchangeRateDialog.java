/*
 * Edits, for one project rule, the rate from each currency into the evaluation currency.
 * createDialogArea picks the evaluation currency and loads the currency dictionary. It then adds
 * one row for every other currency, fills the rows from the rule's stored ExchangeRate and records
 * each box in rateTextMap. saveAction checks every filled box, builds a new ExchangeRate, puts it
 * into the rule's params and saves only that property. If a listener is set, saveAction passes it
 * the project's bid price results and closes only when it returns true; without a listener it
 * closes and shows a short success message.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.price.Currency;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BaseDictionaryValueService;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.utils.ExchangeRateUitls;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyFloatListener;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 设置币种汇率：评标币种以外的各币种，1 单位折合评标币种的数额。
 * 保存到评标规则的参数 exchangeRate（传入的规则也随之更新）；设了监听时再把项目的分项报价交给它换算，换算成功才关闭
 */
public class ExchangeRateDialog extends EDialog {

	/**
	 * Used as the evaluation currency when the rule has neither an evaluation currency code nor a
	 * currency code.
	 */
	private static final String DEFAULT_CURRENCY_CODE = "CNY";

	private final ProjectRuleService projectRuleService = new ProjectRuleService();

	private final TenderProjectEntity tenderProject;
	/**
	 * saveAction calls setParam on this object before the database update.
	 */
	private final TenderProjectRuleEntity projectRule;

	/**
	 * Optional; while it is null, a successful save just closes the dialog.
	 */
	private ExchangeRateUitls.ExchangeRateListener exchangeRateListener;

	/** 币种代码 → 汇率输入框 */
	private final Map<String, Text> rateTextMap = new LinkedHashMap<String, Text>();

	public ExchangeRateDialog(Shell parentShell, TenderProjectEntity tenderProject, TenderProjectRuleEntity projectRule) {
		super(parentShell);
		this.tenderProject = tenderProject;
		this.projectRule = projectRule;
	}

	/** 汇率保存后的换算 */
	public void addExchangeRateListener(ExchangeRateUitls.ExchangeRateListener exchangeRateListener) {
		this.exchangeRateListener = exchangeRateListener;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container);

		// 评标币种：规则的评标币种，未设置时为报价币种
		String evalCurrencyCode = StringUtils.isNotEmpty(projectRule.getEvalCurrencyCode()) ? projectRule.getEvalCurrencyCode()
				: StringUtils.isNotEmpty(projectRule.getCurrencyCode()) ? projectRule.getCurrencyCode() : DEFAULT_CURRENCY_CODE;
		// The same list supplies the evaluation currency's name and the rows for every other
		// currency.
		List<Currency> currencyList = new BaseDictionaryValueService().getCurrencyDictionaryList();
		String evalCurrencyName = evalCurrencyCode;
		// If no dictionary entry matches, the name stays the code itself.
		for (Currency currency : currencyList) {
			if (evalCurrencyCode.equals(currency.getCurrencyCode())) {
				evalCurrencyName = currency.getCurrencyName();
			}
		}
		DialogParts.createTipsLabel(container, "填写1单位各币种折合评标币种（" + evalCurrencyName
				+ "）的数额，评标价按汇率折算为评标币种；投标报价不用的币种可不填。", 380, 10, 10);

		Composite form = new Composite(container, SWT.NONE);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_form = new GridLayout(3, false);
		gl_form.marginWidth = 20;
		gl_form.marginHeight = 10;
		gl_form.verticalSpacing = 8;
		form.setLayout(gl_form);

		// null when no rates were saved before, so every box starts empty.
		ExchangeRate exchangeRate = (ExchangeRate) projectRule.getParamByKey("exchangeRate");
		for (Currency currency : currencyList) {
			if (evalCurrencyCode.equals(currency.getCurrencyCode())) {
				continue;
			}
			createFormLabel(form, "1 " + currency.getCurrencyName() + "（" + currency.getCurrencyCode() + "）＝");
			Text rateText = createFormText(form, SWT.BORDER | SWT.RIGHT, 120);
			rateText.setTextLimit(16);
			// The verify listener filters what can be typed; saveAction still rejects zero,
			// negative and unparsable values.
			rateText.addVerifyListener(new VerifyFloatListener("请输入正确的汇率！"));
			BigDecimal rate = exchangeRate == null ? null : exchangeRate.getExchangeRateMap().get(currency.getCurrencyCode());
			if (rate != null) {
				// Shown without trailing zeros or exponent: 7.10000 becomes "7.1", 1E+1 becomes
				// "10".
				rateText.setText(rate.stripTrailingZeros().toPlainString());
			}
			new Label(form, SWT.NONE).setText(evalCurrencyName);
			// Filled in dictionary order; the key is the currency code used in error messages and
			// in the saved map.
			rateTextMap.put(currency.getCurrencyCode(), rateText);
		}

		createBottomBar(container, Messages.Button_save, "icons/btn/blue/save.png", this::saveAction);
		return container;
	}

	/** 保存汇率，设了监听时再换算 */
	private void saveAction() {
		ExchangeRate exchangeRate = new ExchangeRate();
		// Empty boxes are skipped, and the new ExchangeRate replaces the old one, so a cleared
		// currency has no rate after saving.
		for (Map.Entry<String, Text> entry : rateTextMap.entrySet()) {
			String rateText = entry.getValue().getText().trim();
			if (rateText.length() == 0) {
				continue;
			}
			BigDecimal rate;
			try {
				// A value that does not parse is treated like a non-positive one: "0" and "-1" are
				// rejected, "6.9" is accepted.
				rate = new BigDecimal(rateText);
			} catch (NumberFormatException e) {
				rate = null;
			}
			if (rate == null || rate.signum() <= 0) {
				// The first invalid box stops the save before anything is written, and focus moves
				// to that box.
				MessageDialog.openError(getShell(), "币种“" + entry.getKey() + "”的汇率须为大于0的数！");
				entry.getValue().setFocus();
				return;
			}
			exchangeRate.getExchangeRateMap().put(entry.getKey(), rate);
		}
		projectRule.setParam("exchangeRate", exchangeRate);
		// Only the params property of the rule is written.
		if (!projectRuleService.updateAssignProperty(projectRule, new String[] { "params" })) {
			MessageDialog.openError(getShell(), Messages.Tips_saveFail);
			return;
		}
		if (exchangeRateListener != null) {
			// Loads the project's bid price results, with null as the second argument, and the
			// listener converts them with the new rates.
			if (exchangeRateListener.exchangeRate(new BidPriceResultService().getBidPriceResultList(tenderProject.getId(), null), exchangeRate)) {
				// If the listener returns false, the dialog stays open.
				getShell().close();
			}
			return;
		}
		// 先关闭：短消息显示在当前窗口上，随窗口关闭
		getShell().close();
		MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
	}

	@Override
	protected Point getInitialSize() {
		// Grows 36 pixels per currency row: three rows give 160 + 108 = 268.
		return new Point(420, 160 + rateTextMap.size() * 36);
	}
}
