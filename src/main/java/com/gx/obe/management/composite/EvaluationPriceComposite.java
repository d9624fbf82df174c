/*
 * Shows the total evaluation price table for the project's suppliers, with title-bar links for
 * exchange-rate conversion, bid-price sub-item setup and price correction. The constructor builds
 * the links and an empty host composite, then init loads the project, menu and rules from
 * projectAction, applies function authority, settles canEdit and builds the table. refreshBidPrice
 * replaces the host's table with a new one built from a fresh supplier list. It runs again after a
 * successful rate conversion and after the sub-item dialog closes. The dialogs share the project
 * entity set in init; the rate and sub-item dialogs also use the rule entity.
 */
package com.gx.obe.management.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.common.dialog.BidPriceSubItemDialog;
import com.gx.obe.common.dialog.ExchangeRateDialog;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.composite.TotalEvaluationPriceTableComposite;
import com.gx.obe.common.widget.dialog.SetEditPriceItemDialog;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.utils.ExchangeRateUitls;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 评标价格总价表与清标
 */
public class EvaluationPriceComposite extends Composite {
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	private SupplierService supplierService = new SupplierService();
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	private List<Supplier> supplierList;
	private Composite evalPrice_composite;
	private ELink addSubbidPriceBtn;
	/**
	 * Starts true and is only ever cleared, in init; once false it stays false for this composite
	 * and is passed to every rebuilt table.
	 */
	private boolean canEdit = true;
	private TitleComposite titleComposite;
	private Action projectAction;
	private Menu menu;
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private ELink setEditPriceItemLink; // 设置修改项

	public EvaluationPriceComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		this.projectAction = projectAction;
		titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		ELink exchange_rate_label = titleComposite.addELink("EXCHANGE_RATE");
		exchange_rate_label.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				exchangeRateEvaluationAction();
			}
		});
		exchange_rate_label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		exchange_rate_label.setText(Messages.CurrenciesExchangeRate);// 汇率设置
		addSubbidPriceBtn = titleComposite.addELink("CONFIG_BID_PRICE_TABLE");
		addSubbidPriceBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		addSubbidPriceBtn.setText(Messages.Button_configBidOpiningList);
		addSubbidPriceBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				addSubbidPriceAction();
			}
		});
		setEditPriceItemLink = titleComposite.addELink("SET_MODIFY_ITEM");
		setEditPriceItemLink.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				setEditPriceItemAction();
			}
		});
		setEditPriceItemLink.setText(Messages.SetCorrectQuotation); // 更正报价
		// FillLayout lets the one table created by refreshBidPrice take the whole area.
		evalPrice_composite = new Composite(this, SWT.NONE);
		evalPrice_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		evalPrice_composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		evalPrice_composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		init();
	}

	/** 币种的汇率汇评 */
	private void exchangeRateEvaluationAction() {
		ExchangeRateDialog exchangeRateDialog = new ExchangeRateDialog(getShell(), tenderProjectEntity,
				tenderProjectRuleEntity);
		exchangeRateDialog.setTitle(Messages.CurrenciesExchangeRate.concat(Messages.EvaluationPrice));
		// Converts prices using the rate stored in the rule entity under "exchangeRate". An empty
		// returned message counts as success: the table is rebuilt and true is returned; otherwise
		// the message is shown and false is returned.
		exchangeRateDialog.addExchangeRateListener(new ExchangeRateUitls.ExchangeRateListener() {
			@Override
			public boolean exchangeRate(List<BidPriceResult> bidPriceResultList, ExchangeRate exchangeRate) {
				String changeMessage = ExchangeRateUitls.exchangeRate(tenderProjectEntity, bidPriceResultList,
						(ExchangeRate) tenderProjectRuleEntity.getParamByKey("exchangeRate"));// 换算
				if (StringUtils.isEmpty(changeMessage)) {
					refreshBidPrice();
					return true;
				} else {
					MessageDialog.openError(getShell(), changeMessage);
					return false;
				}
			}
		});
		exchangeRateDialog.open();
	}

	/** 添加开标记录子项事件 */
	private void addSubbidPriceAction() {
		// Returns without opening the dialog when the link is disabled.
		if (!addSubbidPriceBtn.getEnabled()) {
			return;
		}

		BidPriceSubItemDialog subBidPriceDialog = new BidPriceSubItemDialog(getShell(), tenderProjectEntity,
				tenderProjectRuleEntity, menuFunctionUtils);
		subBidPriceDialog.setTitle(Messages.Button_configBidOpiningList);
		subBidPriceDialog.open();
		// Rebuilds the table once open returns, whatever the user did in the dialog.
		refreshBidPrice();
	}


	/** 设置修改项 */
	private void setEditPriceItemAction() {
		// Same disabled-link guard as addSubbidPriceAction; no refresh follows this dialog.
		if (!setEditPriceItemLink.getEnabled()) {
			return;
		}
		SetEditPriceItemDialog setEditPriceItemDialog = new SetEditPriceItemDialog(getShell(), tenderProjectEntity);
		setEditPriceItemDialog.open();
	}

	/**
	 * Order matters here: the project and menu must be read before authority and title are set,
	 * and the rules must be refreshed before refreshBidPrice passes them to the table.
	 */
	private void init() {
		if (isDisposed()) {
			return;
		}
		tenderProjectEntity = projectAction.getTenderProject();
		menu = projectAction.getMenu();
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		tenderProjectRuleEntity = projectAction.refreshTenderProjectRule();// 重新刷新规则
		// Either condition alone disables editing: a completed price-and-recommend step for the
		// project, or an EDIT authority of "02".
		if (evaluationStepService.isCompletePriceAndRecommonedStep(tenderProjectEntity.getId())) {
			canEdit = false;
		}
		if ("02".equals(menuFunctionUtils.getAuthority("EDIT"))) {// 编辑权限为"02"时不可编辑
			canEdit = false;
			
		}
		refreshBidPrice();
	}

	/** 刷新投标报价信息 */
	public void refreshBidPrice() {
		// Disposes the previous table first, so the FillLayout host holds only one child instead
		// of sharing its space among stacked tables.
		for (Control control : evalPrice_composite.getChildren()) {
			control.dispose();
		}
		supplierList = supplierService.getOpenBidSuccessSupplier(tenderProjectEntity.getId());

		TotalEvaluationPriceTableComposite evaluationPriceTable = new TotalEvaluationPriceTableComposite(
				evalPrice_composite, SWT.NONE);
		evaluationPriceTable.refresh(tenderProjectEntity, tenderProjectRuleEntity, supplierList, canEdit);
		// Re-lays out the host so the newly created table gets sized and shown.
		evalPrice_composite.layout();
	}

	@Override
	protected void checkSubclass() {
	}
}
