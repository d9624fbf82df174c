/*
 * Shows a table with one row per supplier: opening status, bid price, evaluation price and opening
 * time. A title link opens the price repair dialog. The constructor builds the title and table,
 * then init reads the project, menu rights and rule and calls refresh. refresh rebuilds the table
 * model from a fresh supplier query and runs again after the dialog closes. The cell callbacks
 * read supplierList and the two unit strings captured at the latest refresh.
 */
package com.gx.obe.common.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.management.dialog.EvaluationPriceRepairDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.SupplierService;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * 开标结果：各投标人的开标状态、投标报价、评标价与开标时间；
 * 半线上项目在这里补录开标结果（EvaluationPriceRepairDialog：录入评标价，全部投标人记为已开标）
 */
public class BidOpeningResultLoadComposite extends Composite {

	private SupplierService supplierService = new SupplierService();
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private Action projectAction;
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	private List<Supplier> supplierList;
	private TitleComposite titleComposite;
	private KTable resultKTable;

	public BidOpeningResultLoadComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		this.projectAction = projectAction;
		titleComposite = StepCompositeUtils.createTitleComposite(this);
		StepCompositeUtils.addTitleLink(titleComposite, "EDIT", "补录开标结果", "icons/btn/blue/edit.png", this::repairAction);

		resultKTable = StepCompositeUtils.createBorderKTable(this);

		init();
	}

	private void init() {
		tenderProjectEntity = projectAction.getTenderProject();
		Menu menu = projectAction.getMenu();
		// The menu from the project action controls the function links on the title, including the
		// edit link added in the constructor.
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		// The rule may be null; refresh then uses yuan for the bid price and shows no unit for the
		// evaluation price.
		tenderProjectRuleEntity = projectAction.refreshTenderProjectRule();
		refresh();
	}

	/** 补录开标结果 */
	private void repairAction() {
		EvaluationPriceRepairDialog dialog = new EvaluationPriceRepairDialog(getShell(), tenderProjectEntity);
		dialog.setTitle("补录开标结果");
		dialog.open();
		// The table is rebuilt once open returns, so values entered in the dialog appear.
		refresh();
	}

	/** 刷新各投标人的开标结果 */
	private void refresh() {
		supplierList = supplierService.getSupplierOpenbidAndEvaluateResultList(tenderProjectEntity.getId());
		final String evalPriceUnit = tenderProjectRuleEntity == null ? null : tenderProjectRuleEntity.getEvalPriceUnit();
		final String priceUnit = tenderProjectRuleEntity == null ? Messages.Money_yuan : tenderProjectRuleEntity.getPriceUnitUseDefault();
		// There is 1 fixed header row, no fixed columns, one row per supplier and 6 columns; a
		// supplier's index is the row minus the fixed row count.
		final CommonKtableCModel commKTableModel = new CommonKtableCModel(resultKTable, 1, 0, supplierList.size(), 6);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 50);
		commKTableModel.setColumnMaxWidth(0, 50);
		commKTableModel.setColumnMinWidth(1, 250);
		commKTableModel.setColumnWidth(2, 100);
		commKTableModel.setColumnWidth(3, 150);
		commKTableModel.setColumnWidth(4, 150);
		commKTableModel.setColumnMinWidth(5, 160);
		resultKTable.setAutoComputerSurplusWidth(false);

		commKTableModel.setCellContentRender(new CellContentRender() {
			public Object receiveContent(int row, int col) {
				if (row < commKTableModel.getFixedRowCount()) {
					String[] heads = { Messages.Num, I18N.getString("supplierName", tenderProjectEntity.getTenderType()),
							Messages.BidOpeningStatus, Messages.BidPrice,
							Messages.EvaluationPrice + (StringUtils.isEmpty(evalPriceUnit) ? "" : "（" + evalPriceUnit + "）"),
							Messages.BidOpeningTime };
					return heads[col];
				}
				Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
				SupplierOpeningResult openingResult = supplier.getSupplierOpeningResult();
				switch (col) {
				case 0:
					// With a single header row, the table row index equals the supplier's position
					// plus 1, so it serves as the sequence number.
					return row + "";
				case 1:
					return supplier.getSupplierName();
				case 2:
					// Revoke status 01 takes precedence over the opening status.
					if ("01".equals(openingResult.getRevokeStatus())) {
						return "已撤销";
					}
					return "01".equals(openingResult.getBidOpeningStatus()) ? Messages.OpeningStatus_opend : Messages.OpeningStatus_none;
				case 3:
					return openingResult.getBidPriceWithUnit(priceUnit);
				case 4:
					// evalPriceUnit may be null when the project has no rule.
					return openingResult.getFormatEvaluatoinPriceByUnit(evalPriceUnit);
				default:
					return ObjectUtils.getObjString(DateUtils.getTimestampFormat(openingResult.getBidOpeningTime()));
				}
			}
		});
		commKTableModel.setCellRender(new CellRender() {
			public Object receiveCellRender(int row, int col) {
				// isFixedCell takes column then row, the reverse of the callback's arguments.
				return commKTableModel.isFixedCell(col, row) ? new FixedCellRenderer() : new TextCellRenderer();
			}
		});
		commKTableModel.setCellAlignmentRender(new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				// Alignment codes are chosen by column: the name column, the two price columns,
				// and everything else including the header row.
				if (row >= commKTableModel.getFixedRowCount() && col == 1) {
					return 49;
				} else if (row >= commKTableModel.getFixedRowCount() && (col == 3 || col == 4)) {
					return 52;
				}
				return 55;
			}
		});
		resultKTable.setModel(commKTableModel);
	}

	/**
	 * The empty override lifts SWT's subclassing check so this Composite subclass can be created.
	 */
	@Override
	protected void checkSubclass() {
	}
}
