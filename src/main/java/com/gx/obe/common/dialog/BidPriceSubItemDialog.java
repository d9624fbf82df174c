/*
 * Edits the project's bid price items in a KTable whose model reads and writes bidPriceList
 * directly, so an item row maps to list index row minus the fixed row count. Permission is
 * resolved first through menuFunctionUtils, and whether the save button ends up visible and
 * enabled decides whether the table gets editors. Adding and editing change only the in-memory
 * list until saveAction writes every item with a sort number from its table position, while
 * deleting a stored item goes to the service at once. Each of the three actions returns early when
 * the save button is disabled.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.obe.web.service.BidPriceService;
import com.swtdesigner.ResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorGCombo;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellImageRender;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 设置开标一览表：项目（标段）的唱标项（报价项）的名称、是否计入投标总价，新增、删除唱标项。
 * 项目还没有唱标项时先列出默认的“投标报价”（保存后才存入）。
 * 新增、删除、保存按所在页面的功能权限（SAVE、EDIT）控制；删除立即生效，已录入报价的唱标项不能删除
 */
public class BidPriceSubItemDialog extends EDialog {

	private static final String ITEM_NAME = "唱标项名称";

	private final BidPriceService bidPriceService = new BidPriceService();
	private final BidPriceResultService bidPriceResultService = new BidPriceResultService();

	private final TenderProjectEntity tenderProject;
	private final TenderProjectRuleEntity projectRule;
	private final MenuFunctionUtils menuFunctionUtils;

	/**
	 * Loaded in createDialogArea and shared by the model's renderers and the three actions; its
	 * order is the table's row order.
	 */
	private List<BidPrice> bidPriceList;

	private KTable itemTable;
	private CommonKtableCModel model;
	private EButton save_btn;

	public BidPriceSubItemDialog(Shell parentShell, TenderProjectEntity tenderProject, TenderProjectRuleEntity projectRule,
			MenuFunctionUtils menuFunctionUtils) {
		super(parentShell);
		this.tenderProject = tenderProject;
		// A missing rule is replaced by an empty entity so newBidPrice can still ask it for the
		// price unit.
		this.projectRule = projectRule == null ? new TenderProjectRuleEntity() : projectRule;
		this.menuFunctionUtils = menuFunctionUtils;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		itemTable = DialogParts.createTipsKTable(container, "点击单元格修改唱标项的名称、是否计入投标总价；计入的各项报价之和为投标人的投标总价。", 500);

		DialogLayoutUtils.createSeparator(container);
		Composite operateComposite = createOperateComposite(container, 4, 5, 5);
		EButton add_btn = createOperateButton(operateComposite, Messages.Button_add, 90, this::addAction);
		add_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		EButton delete_btn = createOperateButton(operateComposite, Messages.Button_delete, 90, this::deleteAction);
		delete_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		save_btn = createOperateButton(operateComposite, Messages.Button_save, 90, this::saveAction);
		save_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		EButton close_btn = createOperateButton(operateComposite, Messages.Button_close, 90, () -> getShell().close());
		close_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));

		// 页面的功能权限：不能保存或编辑时不能改唱标项
		if (menuFunctionUtils != null) {
			for (EButton button : new EButton[] { add_btn, delete_btn, save_btn }) {
				menuFunctionUtils.addFunction(button, "SAVE");
				menuFunctionUtils.addFunction(button, "EDIT");
			}
			menuFunctionUtils.refreshFunctionAuthority();
		}

		// Loaded after the permission refresh; a project with no items gets one unsaved default
		// item that is stored only when saved.
		bidPriceList = bidPriceService.getTenderBidPriceList(tenderProject.getId());
		if (bidPriceList.isEmpty()) {
			bidPriceList.add(newBidPrice(Messages.BidPrice));
		}
		// Editability is read after refreshFunctionAuthority, so a user without SAVE or EDIT
		// permission gets a read-only table.
		createTableModel(save_btn.getVisible() && save_btn.getEnabled());
		return container;
	}

	/** 新的唱标项：计入投标总价，报价类型 01 投标价格，单位为项目的报价单位 */
	private BidPrice newBidPrice(String name) {
		BidPrice bidPrice = new BidPrice();
		bidPrice.setId(UuidUtils.getUUID());
		bidPrice.setTenderId(tenderProject.getId());
		// The code is set to the new UUID id, so each new item gets its own code.
		bidPrice.setBidPriceCode(bidPrice.getId());
		bidPrice.setBidPriceName(name);
		bidPrice.setBidPriceType("01");
		bidPrice.setJoinTotal("01");
		bidPrice.setPriceUnit(projectRule.getPriceUnitUseDefault());
		return bidPrice;
	}

	private void createTableModel(boolean editable) {
		// Three columns: number, name and whether the item joins the total.
		model = new CommonKtableCModel(itemTable, 1, 0, bidPriceList.size(), 3);
		model.setContentRowHeight(Constants.ROW_HIGHT);
		// 多出的宽度给名称列
		model.setColumnWidth(0, 60);
		model.setColumnMaxWidth(0, 60);
		model.setColumnWidth(2, 120);
		model.setColumnMaxWidth(2, 120);
		model.setCellContentRender(new CellContentRender() {
			@Override
			public Object receiveContent(int row, int col) {
				if (row < model.getFixedRowCount()) {
					return new String[] { Messages.Num, ITEM_NAME, "计入投标总价" }[col];
				}
				BidPrice bidPrice = bidPriceList.get(row - model.getFixedRowCount());
				if (col == 0) {
					// The row index doubles as the displayed number: with one header row, the
					// first item shows 1.
					return String.valueOf(row);
				}
				if (col == 1) {
					return ObjectUtils.getObjString(bidPrice.getBidPriceName());
				}
				// Any value other than 01, including null, shows as 否.
				return "01".equals(bidPrice.getJoinTotal()) ? "是" : "否";
			}
		});
		// Without editors the table only displays, and the edit icon is left off as well.
		if (editable) {
			final KTableCellEditorText text = new KTableCellEditorText();
			text.setSingleClickEdit(true);
			text.setTextLimit(50);
			final KTableCellEditorGCombo combo = new KTableCellEditorGCombo();
			combo.setSingleClickEdit(true);
			combo.addItem("是", "01");
			combo.addItem("否", "00");
			model.setCellEditorRender(new CellEditorRender() {
				@Override
				public Object receiveCellEditor(int row, int col) {
					if (row < model.getFixedRowCount()) {
						return null;
					}
					// Only the name and joined-total columns get editors; header cells and the
					// number column get none.
					return col == 1 ? text : col == 2 ? combo : null;
				}
			});
			final Image editImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png");
			model.setCellImageRender(new CellImageRender() {
				@Override
				public Image receiveCellImage(int row, int col) {
					return row >= model.getFixedRowCount() && col == 1 ? editImage : null;
				}
			});
		}
		model.setCellEditContentRender(new CellEditContentRender() {
			@Override
			public void receiveContent(int row, int col, Object content) {
				// Writes the edited value into the list item and marks the model changed; names
				// are trimmed, so an all-blank name is caught later by saveAction's required
				// check.
				BidPrice bidPrice = bidPriceList.get(row - model.getFixedRowCount());
				if (col == 1) {
					bidPrice.setBidPriceName(ObjectUtils.getObjString(content).trim());
				} else if (col == 2) {
					bidPrice.setJoinTotal(ObjectUtils.getObjString(content));
				}
				model.setChanged(true);
			}
		});
		model.setCellAlignmentRender(new CellAlignmentRender() {
			@Override
			public int receiveCellAlignment(int row, int col) {
				return row >= model.getFixedRowCount() && col == 1 ? 49 : 55;
			}
		});
		itemTable.setModel(model);
	}

	/** 新增一个唱标项（保存后才存入） */
	private void addAction() {
		if (!save_btn.getEnabled()) {
			return;
		}
		// Closes any open cell editor first so no editor stays on a row while the list and model
		// change.
		itemTable.closeCellEditor();
		// A blank name is allowed here; saveAction refuses to save until it is filled.
		bidPriceList.add(newBidPrice(""));
		model.addNewRow();
		model.setChanged(true);
		// Selects the name column of the new last row.
		itemTable.setSelection(1, model.getRowCount() - 1, true);
	}

	/** 删除选中的唱标项：已存入的立即删除，已录入报价的不能删除 */
	private void deleteAction() {
		if (!save_btn.getEnabled()) {
			return;
		}
		itemTable.closeCellEditor();
		// A negative index means no item row is selected, for example only the header or nothing
		// at all.
		int index = itemTable.getCurRow() - model.getFixedRowCount();
		if (index < 0) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_pleaseSelect, "唱标项"));
			return;
		}
		BidPrice bidPrice = bidPriceList.get(index);
		// Results are fetched for the whole project and matched by item id; a result blocks
		// deletion only when its price is not null.
		for (BidPriceResult bidPriceResult : bidPriceResultService.getBidPriceResultList(tenderProject.getId(), null)) {
			if (bidPrice.getId().equals(bidPriceResult.getBidPriceId()) && bidPriceResult.getBidPrice() != null) {
				MessageDialog.openError(getShell(), "唱标项“" + bidPrice.getBidPriceName() + "”已录入报价，不能删除！");
				return;
			}
		}
		if (!MessageDialog.openConfirm(getShell(), MessageFormat.format(Messages.Tips_deleteObj, bidPrice.getBidPriceName()))) {
			return;
		}
		// An item never saved (findById gives null) is only dropped from the list; a stored one is
		// deleted first, and a failed delete leaves the list and table unchanged.
		if (bidPriceService.findById(bidPrice.getId()) != null && !bidPriceService.deleteById(bidPrice.getId())) {
			MessageDialog.openError(getShell(), Messages.Tips_deleteFail);
			return;
		}
		bidPriceList.remove(index);
		// The list entry is removed before the model row, keeping list indexes aligned with item
		// rows.
		model.delRow();
	}

	/** 按表中的先后保存各唱标项，成功后关闭 */
	private void saveAction() {
		if (!save_btn.getEnabled()) {
			return;
		}
		itemTable.closeCellEditor();
		// The table lets every row be deleted, so an empty list is refused here.
		if (bidPriceList.isEmpty()) {
			MessageDialog.openError(getShell(), "开标一览表至少要有一个唱标项！");
			return;
		}
		for (BidPrice bidPrice : bidPriceList) {
			if (StringUtils.isEmpty(bidPrice.getBidPriceName())) {
				MessageDialog.openError(getShell(), MessageFormat.format(Messages.Tips_required, ITEM_NAME));
				return;
			}
		}
		// Sort numbers follow the table order from 1. The loop stops at the first failed save,
		// leaving the earlier items already stored and the dialog open.
		for (int i = 0; i < bidPriceList.size(); i++) {
			BidPrice bidPrice = bidPriceList.get(i);
			bidPrice.setSortNo(i + 1);
			if (!bidPriceService.saveOrUpdate(bidPrice)) {
				MessageDialog.openError(getShell(), Messages.Tips_saveFail);
				return;
			}
		}
		// 先关闭：短消息显示在当前窗口上，随窗口关闭
		getShell().close();
		MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(560, 420);
	}
}
