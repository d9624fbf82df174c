/*
 * Lets the user renumber a caller's supplier list in a two-column table and saves the new
 * positions. orderList holds the number typed for each supplier, parallel to supplierList and
 * starting at 1..n; the content render displays it and the edit render writes back only whole
 * numbers. saveAction sorts supplier indexes by those numbers, assigns sortNo 1..n in the new
 * order and batch-saves. Only when every row is saved does it replace the caller's list contents
 * in place, close, and run the callback.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.service.SupplierService;
import com.swtdesigner.ResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellImageRender;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 批量排序投标人（供应商）：在“顺序”列中填写各投标人的新顺序，确定后按新顺序排列传入的投标人列表、保存各投标人的排序号，
 * 再通知调用方（CallBack.callBack()）。顺序相同的保持原来的先后
 */
public class SupplierBatchOrderDialog extends EDialog {

	private final SupplierService supplierService = new SupplierService();

	/** 调用方的投标人列表（确定后按新顺序排列） */
	private final List<Supplier> supplierList;

	/** 各投标人填写的顺序（与 supplierList 一一对应） */
	private final List<Integer> orderList = new ArrayList<Integer>();

	private final CallBack callBack;

	private KTable orderTable;

	public SupplierBatchOrderDialog(Shell parentShell, List<Supplier> supplierList, CallBack callBack) {
		super(parentShell);
		this.supplierList = supplierList;
		this.callBack = callBack;
		// Each supplier starts at its current position, e.g. three suppliers get 1, 2, 3, so
		// saving without edits keeps the order.
		for (int i = 0; i < supplierList.size(); i++) {
			orderList.add(i + 1);
		}
		setTitle(Messages.Button_batchSort);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		orderTable = DialogParts.createTipsKTable(container, "点击“顺序”列填写新的顺序（数字小的在前），点击“确定”后按新顺序排列。", 440);
		final CommonKtableCModel model = new CommonKtableCModel(orderTable, 1, 0, supplierList.size(), 2);
		model.setContentRowHeight(Constants.ROW_HIGHT);
		model.setColumnWidth(0, 80);
		model.setColumnMaxWidth(0, 80);
		model.setCellContentRender(new CellContentRender() {
			@Override
			public Object receiveContent(int row, int col) {
				if (row < model.getFixedRowCount()) {
					return col == 0 ? "顺序" : Messages.Supplier + "名称";
				}
				// Content rows come after the fixed header rows, so subtracting getFixedRowCount
				// gives the list index; with one fixed row, table row 3 shows supplierList index
				// 2.
				int index = row - model.getFixedRowCount();
				return col == 0 ? String.valueOf(orderList.get(index)) : supplierList.get(index).getSupplierName();
			}
		});
		final KTableCellEditorText text = new KTableCellEditorText();
		text.setSingleClickEdit(true);
		// Five characters matches the 1 to 5 digit pattern accepted when the edit is stored.
		text.setTextLimit(5);
		model.setCellEditorRender(new CellEditorRender() {
			@Override
			public Object receiveCellEditor(int row, int col) {
				// Only the order column of content rows gets an editor; header cells and supplier
				// names stay read-only.
				return col == 0 && row >= model.getFixedRowCount() ? text : null;
			}
		});
		final Image editImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png");
		model.setCellImageRender(new CellImageRender() {
			@Override
			public Image receiveCellImage(int row, int col) {
				return col == 0 && row >= model.getFixedRowCount() ? editImage : null;
			}
		});
		model.setCellEditContentRender(new CellEditContentRender() {
			@Override
			public void receiveContent(int row, int col, Object content) {
				// 只认整数，其余不改
				String order = ObjectUtils.getObjString(content).trim();
				// Input such as "abc", "-1" or an empty string is ignored and the previous number
				// stays; "007" becomes 7. Five digits at most keeps Integer.valueOf within int
				// range.
				if (order.matches("\\d{1,5}")) {
					orderList.set(row - model.getFixedRowCount(), Integer.valueOf(order));
				}
			}
		});
		model.setCellAlignmentRender(new CellAlignmentRender() {
			@Override
			public int receiveCellAlignment(int row, int col) {
				return row < model.getFixedRowCount() || col == 0 ? 55 : 49;
			}
		});
		orderTable.setModel(model);

		createBottomBar(container, Messages.Button_confirm, "icons/btn/blue/save.png", this::saveAction,
				Messages.Button_cancel, "icons/btn/blue/close.png");
		return container;
	}

	/** 按填写的顺序排列、保存排序号，通知调用方后关闭 */
	private void saveAction() {
		// Finishes any edit still open before orderList is read.
		orderTable.closeCellEditor();
		List<Integer> indexList = new ArrayList<Integer>();
		for (int i = 0; i < supplierList.size(); i++) {
			indexList.add(i);
		}
		// 稳定排序：顺序相同的保持原来的先后
		indexList.sort((a, b) -> orderList.get(a).compareTo(orderList.get(b)));
		List<Supplier> sortedList = new ArrayList<Supplier>();
		for (int index : indexList) {
			Supplier supplier = supplierList.get(index);
			// sortNo is the new position, not the typed number: typed 10, 5, 10 give sortNo 2, 1,
			// 3 to suppliers 0, 1, 2.
			supplier.setSortNo(sortedList.size() + 1);
			sortedList.add(supplier);
		}
		// Any shortfall in the updated count counts as failure; the dialog stays open and the
		// caller's list keeps its old order, though the supplier objects already carry the new
		// sortNo.
		if (supplierService.batchUpdateProperty(sortedList, new String[] { "sortNo" }) != sortedList.size()) {
			MessageDialog.openError(getShell(), Messages.Tips_saveFail);
			return;
		}
		// The caller's list object is refilled rather than replaced, so the caller sees the new
		// order through its own reference.
		supplierList.clear();
		supplierList.addAll(sortedList);
		getShell().close();
		if (callBack != null) {
			callBack.callBack();
		}
	}

	@Override
	protected Point getInitialSize() {
		// Height grows by ROW_HIGHT per supplier from a base of 170 and is capped at 560.
		return new Point(480, Math.min(560, 170 + supplierList.size() * Constants.ROW_HIGHT));
	}
}
