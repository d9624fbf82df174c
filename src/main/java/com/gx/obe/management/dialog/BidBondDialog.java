/*
 * Shows an editable table of the suppliers of one tender project, so a bid bond amount can be
 * entered for each supplier and saved in one batch. createDialogArea builds the table area and the
 * save/close bar, then calls init. init loads the project rule and the supplier list by project
 * id, and drawKTable binds a table model to that list. Edits are written straight into the
 * Supplier objects held in supplierList and mark the model as changed. completeAction then sends
 * the whole list to the supplier service, naming only the bidBond field. The rule's evaluation
 * price unit is used both to format amounts for display and to parse typed text back into amounts.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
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
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 投标保证金信息填写类
 *
 */
public class BidBondDialog extends EDialog {
	private SupplierService supplierService = new SupplierService();
	private ProjectRuleService projectRuleService;
	/**
	 * Loaded in init and shared by reference with the table callbacks, which read and modify its
	 * elements directly.
	 */
	private List<Supplier> supplierList = new ArrayList<Supplier>();
	/** 结果表格*/
	private KTable resultKTable;
	/** 表格数据模型 */
	private CommonKtableCModel commKTableModel;
	/**
	 * Supplies the price unit for the header, display formatting and parsing; it is loaded in init
	 * before drawKTable, so the callbacks rely on it being set.
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * Parent of the KTable; it has to exist before init runs, which is why init is called at the
	 * end of createDialogArea.
	 */
	private Composite contentComposite;
	private EButton saveBtn;

	/**
	 * @param parentShell
	 */
	public BidBondDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		LogUtils.logClass(BidBondDialog.class);
		this.tenderProjectEntity = tenderProjectEntity;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		
		contentComposite = new Composite(container, SWT.NONE);
		FillLayout fl_contentComposite = new FillLayout(SWT.HORIZONTAL);
		fl_contentComposite.marginHeight = 1;
		fl_contentComposite.marginWidth = 1;
		contentComposite.setLayout(fl_contentComposite);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		ESepator label = new ESepator(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite operateComposite = new Composite(container,SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_operateComposite = new GridLayout(2,false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		saveBtn = new EButton(operateComposite, SWT.NONE);
		saveBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				completeAction();
			}
		});
		GridData gd_completeBtn = new GridData(SWT.TRAIL, SWT.CENTER, true, false, 1, 1);
		gd_completeBtn.widthHint = 90;
		saveBtn.setLayoutData(gd_completeBtn);
		saveBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		saveBtn.setText(Messages.Button_save);
		
		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 90;
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setText(Messages.Button_close);
		
		// Must come after contentComposite is created, because drawKTable places the table inside
		// it.
		init();
		return container;
	}
	
	private void init(){
		projectRuleService = new ProjectRuleService();
		// The next lines replace the list with the service result, so clear only empties the list
		// held before.
		supplierList.clear();
		tenderProjectRuleEntity =projectRuleService.getProjectRule(tenderProjectEntity.getId());
		// drawKTable sizes the table from this list with size(), so it relies on a non-null
		// result.
		supplierList = supplierService.getSupplierList(tenderProjectEntity.getId());
		drawKTable();
	}
	/**
	 * closeCellEditor runs first so that a value still being typed is committed through the
	 * edit-content callback before the changed flag is read. If nothing was edited, the user must
	 * confirm before saving. An empty list sends nothing, and the dialog closes only when the
	 * batch save reports more than zero affected rows.
	 */
	private void completeAction() {
		resultKTable.closeCellEditor();
		if(!commKTableModel.isChanged()){
			if(!MessageDialog.openConfirm(getShell(), "您未做任何输入，确认要保存吗？")){
				return ;
			}
		}
		if(supplierList != null && supplierList.size()>0){
			// Only bidBond is named as the property to write for each supplier in the list.
			int resultNum = supplierService.batchSaveOrUpdate(supplierList, new String[]{"bidBond"});
			if(resultNum>0){
				MessageDialog.openInformation(this.getShell(), Messages.Tips_saveSuccess);
				cancelAction();
			}
		}
		
	}

	private void cancelAction() {
		getShell().close();
	}
	
	private void drawKTable() {
		resultKTable = new KTable(contentComposite, 1073940224);
		
		// The body row count is supplierList.size(), so the table holds one data row per supplier
		// below the header.
		commKTableModel = new CommonKtableCModel(resultKTable, 1, 1, supplierList.size(), 1);
		
		//设置列宽
		commKTableModel.setColumnMinWidth(0, 200);
		
		//设置表格填充数据
		CellContentRender contentRender = new CellContentRender() {
			public Object receiveContent(int row, int col) {
				
				// Converts a table row to a list index; for example, with one fixed row, table row
				// 3 reads supplierList index 2.
				int currRow = row - commKTableModel.getFixedRowCount();
				if (row == 0) {
					if (col == 0) {
						return MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName", tenderProjectEntity.getTenderType()));//"供应商名称";
					} else if (col == 1) {
						// The header shows the rule's price unit, and the same unit is used to
						// format and parse the amounts below it.
						return "保证金(" + tenderProjectRuleEntity.getEvalPriceUnit() + ")";
					}
				} else {
					Supplier supplier = supplierList.get(currRow);
					if(supplier!=null){
						if (col == 0) {
							return ObjectUtils.getObjString(supplier.getSupplierName());
						} else if (col == 1) {
							// A null bond falls through to the empty string, so the cell shows
							// blank.
							if (supplier.getBidBond() != null) {
								return MoneyUtils.getMoneyFormatByUnit(supplier.getBidBond(),tenderProjectRuleEntity.getEvalPriceUnit());
							}
						}
					}
				}
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		
		//设置表格渲染样式
		CellRender cellRender = new CellRender() {
			@Override
			public Object receiveCellRender(int row, int col) {
				// Fixed (header) cells and body cells each get a fresh wrapping renderer on every
				// call.
				if(commKTableModel.isFixedCell(col, row)){
					return new FixedWrapCellRenderer();
				}else{
					return new TextWrapCellRenderer();
				}
			}
			
		};
		commKTableModel.setCellRender(cellRender);
		
		//设置编辑组件
		final KTableCellEditorText text = new KTableCellEditorText();
		// One editor instance is shared by every cell and opens on a single click.
		text.setSingleClickEdit(true);
		CellEditorRender cellEditorRender = new CellEditorRender() {
			@Override
			public Object receiveCellEditor(int row, int col) {
				return text;
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);
		
		//设置编辑组件填充数据
		CellEditContentRender editContentRender = new CellEditContentRender() {
			@Override
					public void receiveContent(int row, int col, Object content) {
				// A null edit result leaves the supplier and the changed flag untouched.
				if(content==null){
					return;
				}
				int currRow = row - commKTableModel.getFixedRowCount();
				
				if (commKTableModel.isFixedCell(col, row)) {
					
				} else {
					Supplier supplier = supplierList.get(currRow);
					if (supplier != null) {
						// Text of 17 or more characters is ignored entirely. Shorter text is
						// parsed in the rule's price unit: a result above zero is stored, while
						// zero, a negative value or a null parse clears the bond. For example,
						// typing "0" sets bidBond to null but still marks the model changed.
						if(ObjectUtils.getObjString(content).length()<17){
							BigDecimal result = MoneyUtils.getMoneyFromText(content.toString(),tenderProjectRuleEntity.getEvalPriceUnit());
							if(result!=null&&result.compareTo(BigDecimal.ZERO)>0){
								supplier.setBidBond(result);
							}else{
								supplier.setBidBond(null);
							}
							commKTableModel.setChanged(true);
						}
					}
				}
			}
		};
		commKTableModel.setCellEditContentRender(editContentRender);
		
		//设置内容对齐方式
		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				// There are three cases, each with its own alignment constant: the fixed column of
				// data rows, the header rows, and every other cell.
				if (col < commKTableModel.getFixedColumnCount() && row >= commKTableModel.getFixedRowCount()) {
					//内容行的固定列
					return 49;
				} else if (row < commKTableModel.getFixedRowCount()) {
					//标题行
					return 55;
				} else {
					//其余单元格
					return 52;
				}
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		// The model is attached only after all renderers and callbacks are registered on it.
		resultKTable.setModel(commKTableModel);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 350);
	}

}
