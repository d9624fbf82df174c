/*
 * Shows each supplier of the current tender with contact details and sign-in state in a KTable,
 * and lets staff sign in a supplier who has not signed in yet. The constructor takes the tender
 * and menu from the Action, applies the menu's function permissions to the title bar, loads the
 * suppliers once and builds the table model. The content, renderer, editor and alignment callbacks
 * all map a table row to supplierList by subtracting the fixed row count. The sign-in column
 * offers a button only while a supplier's sign time is null. Export runs on a separate thread that
 * reports to a message dialog.
 */
package com.gx.obe.common.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.management.thread.ExportSupplierThread;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.utils.NowTimeUtils;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorButton;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.ButtonCellRenderer;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellEventActionRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.widgets.Composite;

/**
 * 投标人签到：各投标人的签到状态与签到时间，未签到的可由工作人员代签到；导出投标人（XML）
 */
public class SupplierSignManagerComposite extends Composite {

	/** 签到按钮所在的列 */
	private static final int SIGN_COL = 7;

	private SupplierService supplierService = new SupplierService();
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Loaded once in the constructor; signAction changes these same objects, and every render
	 * callback reads from them.
	 */
	private List<Supplier> supplierList;
	private TitleComposite titleComposite;
	private KTable signKTable;
	private CommonKtableCModel commKTableModel;
	/** 投标人的称谓（投标人、供应商...） */
	private String supplierName;

	public SupplierSignManagerComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		tenderProjectEntity = projectAction.getTenderProject();
		supplierName = I18N.getString("supplierName", tenderProjectEntity.getTenderType());
		titleComposite = StepCompositeUtils.createTitleComposite(this);
		StepCompositeUtils.addTitleLink(titleComposite, "EXPORT", MessageFormat.format(Messages.Button_exportFormat, supplierName),
				"icons/btn/blue/export.png", this::exportSupplierAction);

		signKTable = StepCompositeUtils.createBorderKTable(this);

		Menu menu = projectAction.getMenu();
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		supplierList = supplierService.getSupplierList(tenderProjectEntity.getId());
		drawKTable();
	}

	/** 绘制投标人签到表 */
	private void drawKTable() {
		// Eight columns (SIGN_COL + 1) match the eight headings, so the sign-in column is the last
		// one; there is one row per supplier.
		commKTableModel = new CommonKtableCModel(signKTable, 1, 0, supplierList.size(), SIGN_COL + 1);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 50);
		commKTableModel.setColumnMaxWidth(0, 50);
		commKTableModel.setColumnWidth(1, 200);
		commKTableModel.setColumnWidth(2, 150);
		commKTableModel.setColumnWidth(3, 80);
		commKTableModel.setColumnWidth(4, 100);
		commKTableModel.setColumnWidth(5, 80);
		commKTableModel.setColumnWidth(6, 140);
		commKTableModel.setColumnMinWidth(SIGN_COL, 90);
		signKTable.setAutoComputerSurplusWidth(false);

		commKTableModel.setCellContentRender(new CellContentRender() {
			public Object receiveContent(int row, int col) {
				// Header cells index the headings directly by col, which holds only while the
				// column count stays at eight.
				if (row < commKTableModel.getFixedRowCount()) {
					String[] heads = { Messages.Num, supplierName, "统一社会信用代码", "联系人", Messages.LinkerTel,
							Messages.CheckInStatus, Messages.CheckInTime, "操作" };
					return heads[col];
				}
				// Content rows start after the header, so with one fixed row, table row 1 maps to
				// supplierList index 0.
				Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
				switch (col) {
				case 0:
					// The table row doubles as the sequence number, so row 1 shows "1".
					return row + "";
				case 1:
					return supplier.getSupplierName();
				case 2:
					return ObjectUtils.getObjString(supplier.getOrgCode());
				case 3:
					return ObjectUtils.getObjString(supplier.getLinker());
				case 4:
					return ObjectUtils.getObjString(supplier.getLinkerTel());
				case 5:
					return supplier.getSignTime() != null ? Messages.SignInStatus_yes : "未签到";
				case 6:
					return ObjectUtils.getObjString(DateUtils.getTimestampFormat(supplier.getSignTime()));
				default:
					// Reached only for SIGN_COL: a signed supplier gets an empty cell, the others
					// get the sign-in label, which the renderer draws as a button.
					return supplier.getSignTime() != null ? "" : "代签到";
				}
			}
		});
		commKTableModel.setCellRender(new CellRender() {
			public Object receiveCellRender(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedCellRenderer();
				}
				// Fixed cells are returned above, so isSigned is never called here for the header
				// row.
				if (col == SIGN_COL && !isSigned(row)) {
					return new ButtonCellRenderer();
				}
				return new TextCellRenderer();
			}
		});
		// A single editor instance serves every sign-in cell; the row it reports is turned back
		// into a supplier with the same offset the content callback uses.
		final KTableCellEditorButton signEditor = new KTableCellEditorButton(signKTable, new CellEventActionRender() {
			public void receiveAction(int row, int col) {
				signAction(supplierList.get(row - commKTableModel.getFixedRowCount()));
			}
		});
		commKTableModel.setCellEditorRender(new CellEditorRender() {
			public Object receiveCellEditor(int row, int col) {
				// The row check keeps the header out before isSigned indexes the list; signed rows
				// get no editor and therefore no click action.
				return col == SIGN_COL && row >= commKTableModel.getFixedRowCount() && !isSigned(row) ? signEditor : null;
			}
		});
		commKTableModel.setCellAlignmentRender(new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				// Supplier-name cells in content rows get alignment 49; every other cell, the
				// header included, gets 55.
				return row >= commKTableModel.getFixedRowCount() && col == 1 ? 49 : 55;
			}
		});
		signKTable.setModel(commKTableModel);
	}

	private boolean isSigned(int row) {
		// Valid only for content rows; for the header row the index would be -1.
		return supplierList.get(row - commKTableModel.getFixedRowCount()).getSignTime() != null;
	}

	/** 为投标人代签到：签到时间为现在 */
	private void signAction(Supplier supplier) {
		// Cancelling leaves the supplier untouched.
		if (!MessageDialog.openConfirm(getShell(), "确定为【" + supplier.getSupplierName() + "】代签到吗？")) {
			return;
		}
		// Set on the shared object first so the update can write it; only the signTime property is
		// sent.
		supplier.setSignTime(NowTimeUtils.getNowDate());
		if (supplierService.updateAssignProperty(supplier, new String[] { "signTime" })) {
			MessageDialog.openShortMessage(Messages.SignInStatus_yes);
		} else {
			// On failure the local sign time goes back to null, so the supplier keeps showing as
			// not signed in.
			supplier.setSignTime(null);
			MessageDialog.openError(getShell(), Messages.Tips_operateFail);
		}
	}

	/** 导出投标人（XML） */
	private void exportSupplierAction() {
		// For tender number A01 named Road, the suggested name is "[A01]Road_" followed by the
		// supplier term.
		String fileName = new StringBuilder("[").append(tenderProjectEntity.getTenderNo()).append("]")
				.append(tenderProjectEntity.getTenderName()).append("_").append(supplierName).toString();
		String saveFilePath = FileDialogUtils.getFileSavePath(fileName, Messages.Button_export, new String[] { "*.xml" },
				new String[][] { { "XML(*.xml)" } });
		// An empty or null path skips the export entirely.
		if (StringUtils.isNotEmpty(saveFilePath)) {
			MessageViewDialog dialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
			// The dialog is created first because its CallBack is what the thread reports to; the
			// thread starts before the dialog opens.
			new ExportSupplierThread(tenderProjectEntity, saveFilePath, dialog.getCallBack()).start();
			dialog.setTitle(Messages.Button_export);
			dialog.open();
		}
	}

	@Override
	protected void checkSubclass() {
	}
}
