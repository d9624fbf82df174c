/*
 * Lists every bidder of the tender project with its bid bond in a three-column grid (number, name,
 * bond), under a title bar with refresh and edit links. The constructor takes the project and menu
 * from the action and builds the widgets through StepCompositeUtils. It then calls init, which
 * sets the title, hands the menu and the title bar's function area to initFunctionAuthority, and
 * loads the rows. Refresh and edit both end in loadBidBond, which rebuilds all rows from the
 * services. Editing opens BidBondDialog and reloads once open returns, so the grid shows what the
 * dialog saved.
 */
package com.gx.obe.evaluation.step.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.management.dialog.BidBondDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierService;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * 投标保证金：项目（标段）各投标人的投标保证金，在投标保证金填写框（BidBondDialog）中填写
 */
public class BidBondComposite extends Composite {
	private SupplierService supplierService = new SupplierService();
	private ProjectRuleService projectRuleService = new ProjectRuleService();
	private TenderProjectEntity tenderProjectEntity;
	private Menu menu;
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private TitleComposite titleComposite;
	/**
	 * Kept so editBidBondAction can check whether the link is enabled.
	 */
	private ELink editBidBondBtn;
	private Grid supplierGrid;
	/**
	 * Kept as a field because its header holds the price unit and is rewritten on every load.
	 */
	private GridColumn bidBondColumn;

	public BidBondComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		LogUtils.logClass(BidBondComposite.class);
		tenderProjectEntity = projectAction.getTenderProject();
		menu = projectAction.getMenu();

		titleComposite = StepCompositeUtils.createTitleComposite(this);

		// "REFRESH" and "EDIT" are passed to addTitleLink as function codes for the menu
		// permission setup.
		StepCompositeUtils.addRefreshLink(titleComposite, "REFRESH", this::loadBidBond);
		editBidBondBtn = StepCompositeUtils.addTitleLink(titleComposite, "EDIT", "填写保证金", "icons/btn/blue/edit.png", this::editBidBondAction);

		Composite composite = StepCompositeUtils.createBorderComposite(this);

		supplierGrid = new Grid(composite, SWT.V_SCROLL | SWT.H_SCROLL);
		supplierGrid.setHeaderVisible(true);
		supplierGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		GridColumn numColumn = new GridColumn(supplierGrid, SWT.CENTER);
		numColumn.setText(Messages.Num);
		numColumn.setWidth(50);
		numColumn.setMaxmumWidth(50);

		GridColumn supplierNameColumn = new GridColumn(supplierGrid, SWT.NONE);
		supplierNameColumn.setText(MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName", tenderProjectEntity.getTenderType())));
		supplierNameColumn.setWidth(300);

		// The header is set in loadBidBond, where the price unit from the project rule is known.
		bidBondColumn = new GridColumn(supplierGrid, SWT.RIGHT);
		bidBondColumn.setWidth(200);

		// Must run after all widgets exist, because it fills the title bar and the grid.
		init();
	}

	private void init() {
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		supplierGrid.setItemHeight(Constants.ROW_HIGHT);
		loadBidBond();
	}

	/** 加载投标人及其投标保证金 */
	private void loadBidBond() {
		// If the project has no rule, the unit falls back to Messages.Money_yuan.
		TenderProjectRuleEntity tenderProjectRuleEntity = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		String priceUnit = tenderProjectRuleEntity != null ? tenderProjectRuleEntity.getEvalPriceUnit() : Messages.Money_yuan;
		bidBondColumn.setText("保证金(" + priceUnit + ")");

		List<Supplier> supplierList = supplierService.getSupplierList(tenderProjectEntity.getId());
		// Clears the old rows so that a refresh does not append duplicates.
		supplierGrid.removeAll();
		int num = 1;
		for (Supplier supplier : supplierList) {
			GridItem gridItem = new GridItem(supplierGrid, SWT.NONE);
			gridItem.setText(0, num++ + "");
			gridItem.setText(1, ObjectUtils.getObjString(supplier.getSupplierName()));
			// A null bond leaves the cell empty; otherwise the bond is formatted in the same unit
			// the header shows.
			gridItem.setText(2, supplier.getBidBond() != null ? MoneyUtils.getMoneyFormatByUnit(supplier.getBidBond(), priceUnit) : "");
			// The supplier entity is stored on the row under "supplier".
			gridItem.setData("supplier", supplier);
		}
		supplierGrid.resizeColumnWidth();
	}

	/** 在投标保证金填写框中填写，关闭后重新加载 */
	private void editBidBondAction() {
		// The mouse-up listener from StepCompositeUtils calls this without checking state, so a
		// disabled link is ignored here.
		if (!editBidBondBtn.getEnabled()) {
			return;
		}
		BidBondDialog dialog = new BidBondDialog(getShell(), tenderProjectEntity);
		dialog.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		dialog.open();
		// Rebuilds the grid once open returns, so the rows pick up any saved bonds.
		loadBidBond();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
