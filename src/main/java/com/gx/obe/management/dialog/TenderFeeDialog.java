/*
 * Lets the user enter a tender fee for each supplier of a tender project and save them. On dialog
 * creation, init loads the project's rule, whose price unit drives header text, formatting and
 * parsing, and loads the project's suppliers. It then builds a KTable whose first column shows
 * supplier names and whose second shows the editable fee. Cell edits write straight into the
 * Supplier objects held in supplierList and set the model's changed flag. Saving sends that same
 * list to the supplier service, updating only the tenderFee field, and closes the dialog when the
 * service reports a positive count.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierService;
import com.swtdesigner.ResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedWrapCellRenderer;
import de.kupzog.ktable.renderers.TextWrapCellRenderer;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 标书费对话框
 *
 */
public class TenderFeeDialog extends EDialog {
	
	private SupplierService supplierService = new SupplierService();
	private ProjectRuleService projectRuleService;
	
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	/**
	 * Shared by the renderers and the save action: edits change these Supplier objects in place,
	 * so the list that is saved is the one that was edited.
	 */
	private List<Supplier> supplierList;
	
	private KTable resultKTable;
	private CommonKtableCModel commKTableModel;
	private Composite composite;
	private EButton saveBtn;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public TenderFeeDialog(Shell parentShell,TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		LogUtils.logClass(TenderFeeDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		
		composite = new Composite(container, SWT.NONE);
		FillLayout fl_composite = new FillLayout(SWT.HORIZONTAL);
		fl_composite.marginHeight = 1;
		fl_composite.marginWidth = 1;
		composite.setLayout(fl_composite);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite.setLayoutData(gd_composite);
		
		Label label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		label.setLayoutData(gd_label);
		
		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_1.setLayout(new GridLayout(2, false));
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite_1.widthHint = 90;
		composite_1.setLayoutData(gd_composite_1);
		
		saveBtn = new EButton(composite_1, SWT.NONE);
		saveBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				completeAction();
			}
		});
		GridData gd_saveBtn = new GridData(SWT.TRAIL, SWT.CENTER, true, false, 1, 1);
		gd_saveBtn.widthHint = 90;
		saveBtn.setLayoutData(gd_saveBtn);
		saveBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		saveBtn.setText(Messages.Button_save);
		
		EButton cancel_btn = new EButton(composite_1, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		cancel_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cancel_btn.setText(Messages.Button_close);
		
		// Runs last because drawKTable places the table inside composite, which must already exist
		// by then.
		init();
		return container;
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		projectRuleService = new ProjectRuleService();
		// A missing rule is replaced by an empty entity, so the later getEvalPriceUnit calls in
		// rendering, parsing and the header always have an object to read from.
		tenderProjectRuleEntity = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		if(tenderProjectRuleEntity==null){
			tenderProjectRuleEntity = new TenderProjectRuleEntity();
		}
		
		supplierList =supplierService.getSupplierList(tenderProjectEntity.getId());
		// A null supplier list becomes empty, so the model is built with zero supplier rows
		// instead of failing on size().
		if(supplierList==null){
			supplierList = new ArrayList<Supplier>();
		}
		drawKTable();
	}
	
	/**
	 * 绘制表格内容
	 */
	private void drawKTable()
	{
		resultKTable = new KTable(composite, 1073940224);
		commKTableModel = new CommonKtableCModel(resultKTable, 1, 1, supplierList.size(), 1);
		commKTableModel.setColumnMinWidth(0, 200);
		CellContentRender contentRender = new CellContentRender()
		{
			public Object receiveContent(int row, int col)
			{
				// Maps a table row to a list index by subtracting the fixed rows; with one fixed
				// row, table row 3 reads supplierList index 2. Only row 0 gets header text.
				int currRow = row - commKTableModel.getFixedRowCount();
				if(row == 0)
				{
					if(col == 0)return MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName",tenderProjectEntity.getTenderType()));
					if(col == 1)return "标书费("+tenderProjectRuleEntity.getEvalPriceUnit()+")";
				}
				else
				{
					Supplier supplier = supplierList.get(currRow);
					if(supplier != null)
					{
						if(col == 0){
							return ObjectUtils.getObjString(supplier.getSupplierName());
						}
						if(col == 1){
							if(supplier.getTenderFee()!=null)
								return MoneyUtils.getMoneyFormatByUnit(supplier.getTenderFee(),tenderProjectRuleEntity.getEvalPriceUnit());
						}
					}
				}
				// Reached for other header columns, null suppliers, other columns and a supplier
				// with no fee, all of which show as empty.
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		
		CellRender cellRender = new CellRender()
		{
			public Object receiveCellRender(int row, int col)
			{
				// Fixed cells get the fixed wrapping renderer and body cells the plain wrapping
				// one, with a new renderer created on every call.
				if(commKTableModel.isFixedCell(col, row))
				{
					return new FixedWrapCellRenderer();
				}
				else
				{
					return new TextWrapCellRenderer();
				}
			}
		};
		commKTableModel.setCellRender(cellRender);
		
		// One editor instance is returned for every cell, and single-click editing opens it
		// without a double click.
		final KTableCellEditorText text = new KTableCellEditorText();
		text.setSingleClickEdit(true);
		CellEditorRender cellEditorRender = new CellEditorRender()
		{
			public Object receiveCellEditor(int row, int col) {
				return text;
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);
		
		CellEditContentRender editContentRender = new CellEditContentRender()
		{
			public void receiveContent(int row, int col, Object content)
			{
				// Null content is ignored, and the isFixedCell check below keeps edits of fixed
				// cells from touching any supplier.
				if(content == null) return;
				int currRow = row - commKTableModel.getFixedRowCount();
				if(!commKTableModel.isFixedCell(col, row))
				{
					Supplier supplier = supplierList.get(currRow);
					if(supplier == null) return;
					// Text of 17 or more characters is dropped without changing the fee or the
					// changed flag. Shorter text is parsed in the rule's price unit. A positive
					// result is stored, while zero, a negative value or a null parse clears the
					// fee; for example, typing 0 leaves the supplier with no fee. Either way the
					// model is then marked changed.
					if(ObjectUtils.getObjString(content).length()<17){
						BigDecimal result = MoneyUtils.getMoneyFromText(content.toString(),tenderProjectRuleEntity.getEvalPriceUnit());
						if(result!=null && result.compareTo(BigDecimal.ZERO)>0){
							supplier.setTenderFee(result);
						}else{
							supplier.setTenderFee(null);
						}
						commKTableModel.setChanged(true);
					}
				}
			}
		};
		commKTableModel.setCellEditContentRender(editContentRender);
		
		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender()
		{
			public int receiveCellAlignment(int row, int col)
			{
				// Three cases, each with its own alignment constant: body cells in the fixed
				// column, cells in the fixed rows, and all other cells. A corner cell that is both
				// fixed column and fixed row fails the first test and takes the header case.
				if(col < commKTableModel.getFixedColumnCount() && row >= commKTableModel.getFixedRowCount())
				{
					return 49;
				}
				else if(row < commKTableModel.getFixedRowCount())
				{
					return 55;
				}
				else
				{
					return 52;
				}
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		resultKTable.setModel(commKTableModel);
	}
	
	/**
	 * 完成操作
	 */
	private void completeAction(){
		// Closes any open cell editor first, so editing ends before the enabled and changed checks
		// run.
		resultKTable.closeCellEditor();
		if(!saveBtn.getEnabled()){
			return;
		}
		// With no recorded change the user must still confirm saving; declining keeps the dialog
		// open.
		if(!commKTableModel.isChanged() && !MessageDialog.openConfirm(getShell(), "您未做任何输入，确认要保存吗？")){
			return;
		}
		// An empty list saves nothing and the dialog stays open. A zero or negative count from the
		// service also leaves it open with no message. Only a positive count shows the success tip
		// and closes the dialog.
		if(supplierList!=null && supplierList.size()>0){
			if(supplierService.batchSaveOrUpdate(supplierList,new String[]{"tenderFee"}) > 0)
			{
				MessageDialog.openInformation(getShell(), Messages.Tips_saveSuccess);
				cancelAction();
			}
		}
	}
	
	/**
	 * 关闭对话框
	 */
	private void cancelAction(){
		this.getShell().close();
	}
    
	@Override
	protected Point getInitialSize() {
		return new Point(450, 300);
	}

}
