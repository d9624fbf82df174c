/*
 * Builds a price summary table with one header row and one row per supplier passed to refresh.
 * refresh loads the project's bid price items and all item results into a map, works out the
 * column positions, and installs renderers on a new table model. The renderers read the shared
 * fields (supplier list, item list, result map and edit flag) whenever a cell is drawn. In edit
 * mode, clicking an editable cell opens ModifyPriceDialog. When the dialog returns OK, the
 * supplier's opening result is reloaded and refresh rebuilds the whole model.
 */
package com.gx.obe.common.widget.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.common.widget.dialog.SetEditPriceItemDialog;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.management.Lisener.EvaluationPriceModifyListener;
import com.gx.obe.management.composite.AddOrSubComposite;
import com.gx.obe.management.composite.AddOrSubItemEvaluationPriceComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.utils.ExchangeRateUitls;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorButton;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellEventActionRender;
import de.kupzog.ktable.renderers.CellImageRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 评标价汇总表：各开标成功的投标人的币种、投标总价、各报价项的评标价（有多个报价项时）、评标价与修正原因。
 * 可编辑时，可更正的评标价（SetEditPriceItemDialog）带编辑图标，点击后加减金额修正评标价并填写修正原因
 */
public class TotalEvaluationPriceTableComposite extends Composite {

	/**
	 * The services are created per instance and queried again on every refresh.
	 */
	private BidPriceService bidPriceService = new BidPriceService();
	private BidPriceResultService bidPriceResultService = new BidPriceResultService();
	private SupplierOpeningResultService supplierOpeningResultService = new SupplierOpeningResultService();

	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	/**
	 * Defines the row order: data row r maps to supplierList.get(r minus the fixed row count).
	 */
	private List<Supplier> supplierList;
	/**
	 * isModifyCell reads this flag on each redraw, so it decides which cells show the edit icon
	 * and open the dialog.
	 */
	private boolean canEdit;

	private Label tipsLabel;
	private KTable priceTable;
	private CommonKtableCModel commKTableModel;
	/** 报价项：有多个时各占一列 */
	private List<BidPrice> bidPriceList;
	/** 分项报价：键为 投标人主键_报价项主键 */
	private Map<String, BidPriceResult> bidPriceResultMap;

	public TotalEvaluationPriceTableComposite(Composite parent, int style) {
		super(parent, style);
		// The grey background with 1-pixel margins shows as a border around the white inner
		// composite.
		setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 1;
		setLayout(gridLayout);

		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);

		tipsLabel = new Label(composite, SWT.NONE);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tipsLabel.horizontalIndent = 5;
		gd_tipsLabel.verticalIndent = 3;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("提示：点击可更正的评标价（带编辑图标），可按投标价加减金额更正评标价。");

		priceTable = new KTable(composite, 1073940224);
		priceTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	/**
	 * 刷新评标价汇总表
	 * @param supplierList 开标成功的投标人（带开标结果）
	 * @param canEdit 是否可修正评标价
	 */
	public void refresh(TenderProjectEntity tenderProjectEntity, TenderProjectRuleEntity tenderProjectRuleEntity,
			List<Supplier> supplierList, boolean canEdit) {
		this.tenderProjectEntity = tenderProjectEntity;
		this.tenderProjectRuleEntity = tenderProjectRuleEntity;
		this.supplierList = supplierList;
		this.canEdit = canEdit;
		// The tip line is shown only in edit mode.
		WidgetUtils.setControlVisible(tipsLabel, canEdit);

		bidPriceList = bidPriceService.getTenderBidPriceList(tenderProjectEntity.getId());
		bidPriceResultMap = new HashMap<String, BidPriceResult>();
		// Results are keyed by supplierId_bidPriceId for lookup per cell, and a later result with
		// the same key replaces an earlier one.
		for (BidPriceResult bidPriceResult : bidPriceResultService.getBidPriceResultList(tenderProjectEntity.getId(), null)) {
			bidPriceResultMap.put(bidPriceResult.getSupplierId() + "_" + bidPriceResult.getBidPriceId(), bidPriceResult);
		}
		final String evalPriceUnit = tenderProjectRuleEntity.getEvalPriceUnit();
		final String unitText = StringUtils.isEmpty(evalPriceUnit) ? "" : "（" + evalPriceUnit + "）";
		final int itemStartCol = 4;
		// With one item or none, itemCount is 0 and the evaluation price column directly follows
		// the bid total column.
		final int itemCount = bidPriceList.size() > 1 ? bidPriceList.size() : 0;
		final int totalCol = itemStartCol + itemCount;
		// Example: three items give item columns 4 to 6, the evaluation price at 7, the reason at
		// 8 and 9 columns in all; one item gives the total at 4, the reason at 5 and 6 columns.
		final int reasonCol = totalCol + 1;

		// The model is rebuilt on every refresh, so the renderers always capture the current
		// column positions.
		commKTableModel = new CommonKtableCModel(priceTable, 1, 0, supplierList.size(), reasonCol + 1);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 50);
		commKTableModel.setColumnMaxWidth(0, 50);
		commKTableModel.setColumnWidth(1, 200);
		commKTableModel.setColumnWidth(2, 70);
		commKTableModel.setColumnWidth(3, 130);
		// The item columns and the evaluation price column share a width of 120.
		for (int col = itemStartCol; col <= totalCol; col++) {
			commKTableModel.setColumnWidth(col, 120);
		}
		commKTableModel.setColumnMinWidth(reasonCol, 120);
		priceTable.setAutoComputerSurplusWidth(false);

		CellContentRender contentRender = new CellContentRender() {
			public Object receiveContent(int row, int col) {
				// The header row holds column titles; item titles come from the item list and,
				// like the evaluation price title, carry the unit suffix when a unit is set.
				if (row < commKTableModel.getFixedRowCount()) {
					if (col == 0) {
						return Messages.Num;
					} else if (col == 1) {
						return I18N.getString("supplierName", tenderProjectEntity.getTenderType());
					} else if (col == 2) {
						return Messages.Currency;
					} else if (col == 3) {
						return Messages.BidPriceTotal;
					} else if (col < totalCol) {
						return ObjectUtils.getObjString(bidPriceList.get(col - itemStartCol).getBidPriceName()) + unitText;
					} else if (col == totalCol) {
						return Messages.EvaluationPrice + unitText;
					}
					return "修正原因";
				}
				if (col == 0) {
					// Numbering uses the table row index, so the first data row below a single
					// header row shows 1.
					return row + "";
				}
				Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
				SupplierOpeningResult openingResult = supplier.getSupplierOpeningResult();
				if (col == 1) {
					return supplier.getSupplierName();
				} else if (col == 2) {
					// The currency comes from the supplier's first item result when that result
					// names one, and otherwise from the opening result's currency code.
					BidPriceResult bidPriceResult = bidPriceList.isEmpty() ? null
							: bidPriceResultMap.get(supplier.getId() + "_" + bidPriceList.get(0).getId());
					if (bidPriceResult != null && StringUtils.isNotEmpty(bidPriceResult.getCurrencyName())) {
						return bidPriceResult.getCurrencyName();
					}
					return ObjectUtils.getObjString(openingResult.getCurrencyCode());
				} else if (col == 3) {
					return openingResult.getFinalBidPriceWithUnit(tenderProjectRuleEntity.getPriceUnitUseDefault());
				} else if (col < totalCol) {
					BidPriceResult bidPriceResult = getBidPriceResult(row, col - itemStartCol);
					// The cell is empty when the supplier has no result for this item.
					return bidPriceResult == null ? "" : MoneyUtils.getMoneyFormatByUnit(bidPriceResult.getEvaluationPrice(), evalPriceUnit);
				} else if (col == totalCol) {
					return openingResult.getFormatEvaluatoinPriceByUnit(evalPriceUnit);
				}
				return ObjectUtils.getObjString(openingResult.getModifyReason());
			}
		};
		commKTableModel.setCellContentRender(contentRender);

		// A new renderer object is returned on every cell request.
		CellRender cellRender = new CellRender() {
			public Object receiveCellRender(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedCellRenderer();
				}
				return new TextCellRenderer();
			}
		};
		commKTableModel.setCellRender(cellRender);

		// 可更正的评标价：点击修正
		final KTableCellEditorButton modifyEditor = new KTableCellEditorButton(priceTable, new CellEventActionRender() {
			public void receiveAction(int row, int col) {
				Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
				if (col == totalCol) {
					// null tells modifyPriceAction to correct the supplier's total evaluation
					// price.
					modifyPriceAction(supplier, null);
				} else {
					modifyPriceAction(supplier, getBidPriceResult(row, col - itemStartCol));
				}
			}
		});
		CellEditorRender cellEditorRender = new CellEditorRender() {
			public Object receiveCellEditor(int row, int col) {
				// Cells that fail isModifyCell get no editor.
				return isModifyCell(row, col, itemStartCol, totalCol) ? modifyEditor : null;
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);

		final Image editImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png");
		CellImageRender cellImageRender = new CellImageRender() {
			public Image receiveCellImage(int row, int col) {
				// The icon uses the same test as the editor, so only clickable cells show it.
				return isModifyCell(row, col, itemStartCol, totalCol) ? editImage : null;
			}
		};
		commKTableModel.setCellImageRender(cellImageRender);

		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				// Headers, row numbers and currency share one alignment, the supplier name and
				// reason another, and the price columns a third.
				if (row < commKTableModel.getFixedRowCount() || col == 0 || col == 2) {
					return 55;
				} else if (col == 1 || col == totalCol + 1) {
					return 49;
				}
				return 52;
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);

		// The model is set last so the table draws with all renderers already installed.
		priceTable.setModel(commKTableModel);
	}

	/** 第 row 行投标人第 index 个报价项的分项报价，没有时为 null */
	private BidPriceResult getBidPriceResult(int row, int index) {
		// Expects a data row and a valid item index, which all three callers guarantee through
		// their column checks.
		Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
		return bidPriceResultMap.get(supplier.getId() + "_" + bidPriceList.get(index).getId());
	}

	/** 单元格是否是可修正的评标价：可编辑、有投标价、报价可更正 */
	private boolean isModifyCell(int row, int col, int itemStartCol, int totalCol) {
		// Read-only mode, header rows and columns outside the range from the first item to the
		// total are never editable.
		if (!canEdit || row < commKTableModel.getFixedRowCount() || col < itemStartCol || col > totalCol) {
			return false;
		}
		if (col == totalCol) {
			SupplierOpeningResult openingResult = supplierList.get(row - commKTableModel.getFixedRowCount()).getSupplierOpeningResult();
			// The total is editable only when the supplier has a bid price and the project allows
			// correcting the bid total.
			return openingResult.getBidPrice() != null
					&& SetEditPriceItemDialog.isEditPriceItem(tenderProjectEntity, SetEditPriceItemDialog.BID_PRICE_TOTAL_CODE);
		}
		BidPriceResult bidPriceResult = getBidPriceResult(row, col - itemStartCol);
		// An item is editable only when a result with a bid price exists for it and the project
		// allows correcting that item's code.
		return bidPriceResult != null && bidPriceResult.getBidPrice() != null
				&& SetEditPriceItemDialog.isEditPriceItem(tenderProjectEntity, bidPriceList.get(col - itemStartCol).getBidPriceCode());
	}

	/**
	 * 修正投标人的评标价，保存后刷新
	 * @param bidPriceResult 修正的分项报价，为 null 时修正投标人的评标价（总价）
	 */
	private void modifyPriceAction(Supplier supplier, BidPriceResult bidPriceResult) {
		ModifyPriceDialog dialog = new ModifyPriceDialog(getShell(), supplier, bidPriceResult);
		// Only an OK return leads to a reload; cancelling leaves the table as it was.
		if (dialog.open() == ModifyPriceDialog.OK) {
			// The opening result is fetched again because saving may change the evaluation price
			// and reason stored by the service.
			supplier.setSupplierOpeningResult(
					supplierOpeningResultService.getSupplierOpeningResult(tenderProjectEntity.getId(), supplier.getId()));
			// Rebuilds the whole model from the same inputs, which also picks up new item results.
			refresh(tenderProjectEntity, tenderProjectRuleEntity, supplierList, canEdit);
		}
	}

	/**
	 * 修正评标价：按投标价加上或减去金额（AddOrSubComposite 修正总价，AddOrSubItemEvaluationPriceComposite 修正分项），
	 * 并填写修正原因。修正分项后按汇率重新换算该投标人的评标价
	 */
	private class ModifyPriceDialog extends EDialog {

		private Supplier supplier;
		private BidPriceResult bidPriceResult;
		/**
		 * This is the price composite itself; both composite types are cast to this listener, and
		 * saveAction asks it to save the amount.
		 */
		private EvaluationPriceModifyListener modifyListener;
		private Text reasonText;

		ModifyPriceDialog(Shell parentShell, Supplier supplier, BidPriceResult bidPriceResult) {
			super(parentShell);
			this.supplier = supplier;
			this.bidPriceResult = bidPriceResult;
			setTitle("修正评标价 - " + supplier.getSupplierName());
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

			Composite priceComposite;
			if (bidPriceResult == null) {
				priceComposite = new AddOrSubComposite(container, SWT.NONE, tenderProjectRuleEntity, supplier.getSupplierOpeningResult());
			} else {
				priceComposite = new AddOrSubItemEvaluationPriceComposite(container, SWT.NONE, tenderProjectRuleEntity, bidPriceResult);
			}
			priceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			modifyListener = (EvaluationPriceModifyListener) priceComposite;

			Composite reasonComposite = new Composite(container, SWT.NONE);
			reasonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			GridLayout gl_reasonComposite = new GridLayout(2, false);
			gl_reasonComposite.marginWidth = 20;
			gl_reasonComposite.marginBottom = 10;
			reasonComposite.setLayout(gl_reasonComposite);
			createFormLabel(reasonComposite, "修正原因：");
			reasonText = createFormText(reasonComposite, SWT.BORDER, SWT.DEFAULT);
			// The field is prefilled with the current reason, so saving without typing keeps it.
			reasonText.setText(ObjectUtils.getObjString(supplier.getSupplierOpeningResult().getModifyReason()));

			// The save button runs saveAction, which closes the dialog itself.
			createBottomBar(container, Messages.Button_save, "icons/btn/blue/save.png", this::saveAction);
			return container;
		}

		private void saveAction() {
			// A false return, as the warning says, means no amount was entered, and the dialog
			// stays open.
			if (!modifyListener.saveEvaluactionPrice()) {
				MessageDialog.openWarning(getShell(), "请输入修正的金额！");
				return;
			}
			if (bidPriceResult != null) {
				// 修正的分项从其评标价起重新换算，投标人的评标价为各分项之和
				List<BidPriceResult> supplierResultList = bidPriceResultService.getBidPriceResultList(tenderProjectEntity.getId(), supplier.getId());
				for (BidPriceResult result : supplierResultList) {
					if (result.getId().equals(bidPriceResult.getId())) {
						result.setEvaluationPriceOriginal(null);
					}
				}
				// An exchange-rate message is shown as an error but does not stop the save.
				String changeMessage = ExchangeRateUitls.exchangeRate(tenderProjectEntity, supplierResultList,
						(ExchangeRate) tenderProjectRuleEntity.getParamByKey("exchangeRate"));
				if (StringUtils.isNotEmpty(changeMessage)) {
					MessageDialog.openError(getShell(), changeMessage);
				}
			}
			SupplierOpeningResult openingResult = supplier.getSupplierOpeningResult();
			// The reason is trimmed, and only the modifyReason property is written.
			openingResult.setModifyReason(reasonText.getText().trim());
			if (supplierOpeningResultService.updateAssignProperty(openingResult, new String[] { "modifyReason" })) {
				MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
			}
			// The dialog returns OK once the amount is saved, whatever the reason update returns,
			// so the caller reloads the table.
			setReturnCode(OK);
			close();
		}

		@Override
		protected Point getInitialSize() {
			return new Point(520, 330);
		}
	}

	/**
	 * The empty override keeps SWT's subclass check from rejecting this class.
	 */
	@Override
	protected void checkSubclass() {
	}
}
