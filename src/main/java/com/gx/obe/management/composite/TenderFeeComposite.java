/*
 * Shows each supplier's tender fee for a tender project in an editable table and writes the fees
 * back through SupplierService. The constructor builds the layout and reads the project entity
 * stored on the parent. init then loads the supplier list, and drawKTable wires render callbacks
 * that read from and write into that same list. Edits set the fee on the in-memory Supplier
 * objects and mark the model changed, and saveAction persists the tenderFee property of the whole
 * list. A hidden import link builds an Excel template, and ImportTenderFeeThread applies the
 * returned rows to the same Supplier objects on a background thread, reporting progress through a
 * callback.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.dialog.ImportFromExcelDialog;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.report.poi.Excel;
import com.gx.obe.report.poi.ExcelRow;
import com.gx.obe.report.poi.ExcelStyle;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 标书费页面
 */
public class TenderFeeComposite extends Composite {

	/**供应商信息*/
	private SupplierService supplierService = new SupplierService();
	/** 标段工程实体类 */
	private TenderProjectEntity tenderProjectEntity;
	/**供应商信息*/
	private List<Supplier> supplierList = new ArrayList<Supplier>();
	
	private KTable resultKTable;
	private CommonKtableCModel commKTableModel;
	private EButton save_btn;
	/**价格单位*/
	private String priceUnit = Messages.Money_yuan;
	

	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 */
	public TenderFeeComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		// The parent must carry the project entity under this key before construction, because
		// init reads its id straight away.
		tenderProjectEntity = (TenderProjectEntity)parent.getData("tenderProjectEntity");
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		composite.setLayoutData(gd_composite);
		
		ELink importTenderFeeBtn = new ELink(composite, SWT.NONE);
		importTenderFeeBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		importTenderFeeBtn.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				importTenderFeeAction();
			}
		});
		importTenderFeeBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/download.png"));
		importTenderFeeBtn.setText("导入标书费");
		// The link is created hidden, so the import path below runs only if something makes it
		// visible.
		importTenderFeeBtn.setVisible(false);
		
		Composite composite_1 = new Composite(this, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginHeight = 1;
		gl_composite_1.marginWidth = 1;
		composite_1.setLayout(gl_composite_1);
		composite_1.setBackground(SWTResourceManager.getColor(211, 211, 211));
		
		final Composite parentComposite = new Composite(composite_1, SWT.NONE);
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		parentComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_parentComposite = new GridLayout(1, false);
		gl_parentComposite.verticalSpacing = 0;
		gl_parentComposite.horizontalSpacing = 0;
		gl_parentComposite.marginHeight = 0;
		gl_parentComposite.marginWidth = 0;
		parentComposite.setLayout(gl_parentComposite);
	
		//基础信息框
		resultKTable = new KTable(parentComposite, 1073940224);
		resultKTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));


		final Composite composite_2 = new Composite(this, SWT.NONE);
		composite_2.setLayout(new GridLayout(1, false));
		final GridData gd_composite_2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		composite_2.setLayoutData(gd_composite_2);
		save_btn =  new EButton(composite_2, SWT.NONE);
		save_btn.setBackground(ColorConstants.SKIN_BG);
		save_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		save_btn.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		//按钮圆弧角度
		save_btn.setArcWidth(6);
		save_btn.addMouseListener(new MouseAdapter() {


			@Override
			public void mouseUp(MouseEvent e) {
				saveAction();
			}
		});
		save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		final GridData gd_savebutton_1 = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd_savebutton_1.heightHint = 35;
		gd_savebutton_1.widthHint = 200;
		save_btn.setLayoutData(gd_savebutton_1);
		save_btn.setText(Messages.Button_save);
		
		// init runs last, after resultKTable exists, because drawKTable attaches its model to that
		// table.
		init();
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/** 初始化数据 */
	private void init(){
		// A null result is replaced with an empty list, so the render callbacks and the save can
		// size and index it without null checks.
		supplierList = supplierService.getSupplierList(tenderProjectEntity.getId());
		if(supplierList == null ){
			supplierList = new ArrayList<Supplier>();
		}
		drawKTable();
	}
	
	/*** 
	* 绘制KTable
	*/
	private void drawKTable(){
		// The row count is the supplier count at this moment, and every callback below indexes
		// supplierList by table row minus the fixed row count.
		commKTableModel = new CommonKtableCModel(resultKTable, 1, 0, supplierList.size(), 4);
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 50);
		commKTableModel.setColumnMaxWidth(0, 50);
		commKTableModel.setColumnMinWidth(1, 200);
		commKTableModel.setColumnMinWidth(2, 200);
		resultKTable.setAutoComputerSurplusWidth(false);
		//模型设置
		//CellContentRender
		CellContentRender contentRender = new CellContentRender() {
			public Object receiveContent(int row, int col) {
				if (row < commKTableModel.getFixedRowCount()) {
					// 表头
					if (col == 0) {
						return Messages.Num;
					} 
					if(col == 1){
						return MessageFormat.format(Messages.NameFormat, I18N.getString("supplierName", tenderProjectEntity.getTenderType()));
					}
					if(col == 2){
						return "标书费(" + priceUnit + ")";
					}
				}
				else {
					// Data rows map to list entries by subtracting the fixed rows: with one header
					// row, table row 1 is supplierList index 0.
					Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
					//表体、标号
					if(col == 0){
						// The number shown is the table row itself, so with one header row the
						// first supplier shows 1.
						return row + "";
					}
					// 供应商名称
					if (col == 1) {
						return supplier.getSupplierName();
					}
					// 标书费
					else if (col == 2) {
						// A null fee falls through to the empty string at the end, so unset fees
						// show blank rather than zero.
						if(supplier.getTenderFee() != null){
							return MoneyUtils.getMoneyFormatByUnit(supplier.getTenderFee(), priceUnit);
						}
					}
				}
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		//CellRender
		CellRender cellRender = new CellRender() {
			public Object receiveCellRender(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedCellRenderer();
				} 
				//标书费文本框
				if(col == 2){
					return new TextCellRenderer();
				}
				return null;
			}
		};
		commKTableModel.setCellRender(cellRender);
		//CellEditorRender
		final KTableCellEditorText text = new KTableCellEditorText();
		// Single-click edit opens the editor on the first click, and this one editor instance is
		// shared by every fee row.
		text.setSingleClickEdit(true);
		CellEditorRender cellEditorRender = new CellEditorRender() {
			public Object receiveCellEditor(int row, int col) {
				if(row >= commKTableModel.getFixedRowCount()){
					//标书费文本框
					if(col == 2){
						return text;
					}
				}
				return null;
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);
		//CellEditContentRender
		CellEditContentRender editContentRender = new CellEditContentRender() {
			/**
			 * 编辑后的返回值处理事件
			 * @param row 
			 * @param col
			 * @param result  编辑后返回的值
			 */
			public void receiveContent(int row, int col, Object result) {
				if(row >= commKTableModel.getFixedRowCount()){
					//标书费文本框
					if(col == 2){
						//设置 标书费
						Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
						// The typed text is parsed in the current price unit and stored straight
						// onto the shared Supplier object, so the change lives only in memory
						// until saveAction runs.
						BigDecimal tenderFee = MoneyUtils.getMoneyFromText((String)result, priceUnit);
						supplier.setTenderFee(tenderFee);
						//已改变数据，未保存
						commKTableModel.setChanged(true);
					}
				}
			}
		};
		commKTableModel.setCellEditContentRender(editContentRender);
		//CellAlignmentRender
		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				// 表头居中
				if (row < commKTableModel.getFixedRowCount()) {
					return 55;
				}
				//序号列居中
				else if(col == 0){
					return 55;
				}
				//供应商名称居左
				else if(col == 1){
					return 49;
				}
				//其余居右
				return 52;
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		//设置模型
		resultKTable.setModel(commKTableModel);
	}
	
	/**
	 * 保存供应商信息
	 */
	private void saveAction(){
		// Closing the editor first lets a value still being typed pass through the edit-content
		// render into the list before it is saved.
		resultKTable.closeCellEditor();
		if(!save_btn.getEnabled()){
			return ;
		}
		// With no suppliers nothing is saved and no message is shown.
		if(supplierList != null && supplierList.size() > 0){
			// Only the tenderFee property is sent. A count above zero is taken as success, and
			// only then is the changed flag cleared.
			Integer count = supplierService.batchSaveOrUpdate(supplierList, new String[]{"tenderFee"});
			if (count > 0) {// 保存成功
				MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
				commKTableModel.setChanged(false);
			} else {
				MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			}
		}
		
	}
	
	/** 标书费导入 */
	private void importTenderFeeAction() {
		// excel
		Excel excel = new Excel();
		// 表头
		excel.addRow().setHeight(30).addCell().setValue("标书费").setHead(true);
		// 标题列头
		ExcelRow row = excel.addRow();
		row.setHeight(25);
		// The property names set on these header cells must match the keys ImportTenderFeeThread
		// reads, supplierName and tenderFee.
		row.addCell().setValue("投标人称").setProperty("supplierName").setWidth(300).setHead(true);
		row.addCell().setValue("标书费(" + priceUnit + ")").setProperty("tenderFee").setWidth(200).setHead(true);
		
		// The map ties each template row's supplier name to its Supplier object, and the import
		// thread looks suppliers up in it.
		final Map<String, Supplier> supplierMap = setExcelRowContent(excel);
		
		ImportFromExcelDialog dialog = new ImportFromExcelDialog(getShell(), excel,
				new ImportFromExcelDialog.ImportListener() {
					@Override
					public void onImport(final List<Map<String, Object>> excelDataList) {
						// 批量导入标书费
						final MessageViewDialog messageDialog = new MessageViewDialog(getShell(), -1);
						// The thread changes the same Supplier objects the table renders, so the
						// redraw below is what shows the imported fees.
						new ImportTenderFeeThread(excelDataList, supplierMap, messageDialog.getCallBack()).start();
						messageDialog.setTitle("导入标书费");
						messageDialog.open();
						resultKTable.redraw();
					}

				});
		dialog.setTitle("导入标书费");
		dialog.open();
	}

	/** 设置模版内容 */
	private Map<String, Supplier> setExcelRowContent(Excel excel) {
		Map<String, Supplier> supplierMap = new HashMap<String, Supplier>();
		// 设置供应商
		if (supplierList != null && supplierList.size() > 0) {
			for (Supplier supplier : supplierList) {
				// The normalized name is used both as the template cell and as the map key. Two
				// suppliers with the same name share one key, so the later one replaces the
				// earlier and only it can receive an imported fee.
				String supplierName = ObjectUtils.getObjString(supplier.getSupplierName());
				ExcelRow supplierRow = excel.addRow();
				supplierRow.setHeight(25);
				// 供应商名称
				supplierRow.addCell().setValue(supplierName).setProperty("supplierName").setWidth(300).setHead(true)
						.setCellStyle(ExcelStyle.getInstents("R_HEAD").setBorder((short) 1));
				// 标书费
				String tenderFee = "";
				// Existing fees are pre-filled in the current unit so the template starts from the
				// stored values. Null fees give an empty cell.
				if(supplier.getTenderFee() != null){
					tenderFee = MoneyUtils.getMoneyFormatByUnit(supplier.getTenderFee(), priceUnit);
				}
				supplierRow.addCell().setValue(tenderFee).setProperty("tenderFee").setWidth(200).setHead(false);
				supplierMap.put(supplierName, supplier);
			}
		}
		return supplierMap;
	}
	
	
	/**
	 * 导入标书费线程
	 */
	class ImportTenderFeeThread implements Runnable {
		/**
		 * Holds the worker thread. stop only clears this reference and does not interrupt a
		 * running import.
		 */
		private Thread thread;
		/**EXCEL导入的结果*/
		private List<Map<String, Object>> excelDataList;
		private Map<String, Supplier> supplierMap;
		
		private CallBack callBack;
		
		public ImportTenderFeeThread(List<Map<String, Object>> excelDataList, 
				Map<String, Supplier> supplierMap, CallBack callBack) {
			this.excelDataList = excelDataList;
			this.supplierMap = supplierMap;
			this.callBack = callBack;
		}

		/**
		 * Each call to start creates a new thread that executes run below.
		 */
		public void start() {
			thread = new Thread(this);
			thread.setName("导入标书费线程");
			thread.start();
		}

		public void stop() {
			thread = null;
		}

		@Override
		public void run() {
			// The label is looked up by tender type, so the messages use the same wording as the
			// table header.
			String SUPPLIER_NAME = I18N.getString("supplierName", tenderProjectEntity.getTenderType());
			// A null or empty result list reports a failure message but still reaches the closing
			// message and callBack.after.
			if (excelDataList == null || excelDataList.size() <= 0) {
				callBackMsg("×未检测到有效" + SUPPLIER_NAME + "的标书费！");
			} else {
				callBackMsg("获得" + excelDataList.size() + Messages.SupplierCouns + SUPPLIER_NAME + "的标书费！");
				//绑定供应商的供应商列表
				List<Supplier> finalSupplierList = new ArrayList<Supplier>();
				for (Map<String, Object> excelDataMap : excelDataList) {
					String supplierName = ObjectUtils.getObjString(excelDataMap.get("supplierName"));
					// Rows are matched by exact supplier name. Names missing from the template map
					// are reported and skipped, and never reach the update.
					Supplier supplier = supplierMap  != null ? supplierMap.get(supplierName) : null;
					if (supplier != null) {
						callBackMsg("√读取【" + supplierName + "】的标书费成功！");
						//标书费
						BigDecimal tenderFee = ObjectUtils.getObjBigDecimal(excelDataMap.get("tenderFee"));
						// When priceUnit equals "01", the imported number is multiplied by 10000,
						// so 2.5 becomes 25000; otherwise it is stored as read. A value that
						// yields null still overwrites the supplier's fee with null.
						if(tenderFee != null && StringUtils.equals("01", priceUnit)){
							//换算成元
							tenderFee = BigDecimalUtils.mul(tenderFee, new BigDecimal(10000));
						}
						supplier.setTenderFee(tenderFee);
						//待更新的供应商信息
						finalSupplierList.add(supplier);
					} else {
						callBackMsg("×【" + supplierName + "】Excel数据转换实体对象失败！");
					}
					
				
				}
				//批量更新标书费 tenderFee
				if (finalSupplierList != null && finalSupplierList.size() > 0) {
					// Only matched suppliers are updated, and only their tenderFee property.
					// Success means a positive return count.
					if (supplierService.batchUpdateProperty(finalSupplierList, new String[]{"tenderFee"}) > 0) {
						callBackMsg("√导入" + finalSupplierList.size() + Messages.SupplierCouns + SUPPLIER_NAME + "的标书费成功！");
					} else {
						callBackMsg("×导入" + finalSupplierList.size() + Messages.SupplierCouns + SUPPLIER_NAME + "的标书费失败！");
					}
				}
			}
			// 关闭
			callBackMsg("导入标书费结束！");
			// after is called once at the end of every path, following the closing message.
			if (callBack != null) {
				callBack.after();
			}
		}
		
		/** 返回信息 */
		private void callBackMsg(String msg) {
			// Messages are dropped without notice when no callback was given.
			if (callBack != null) {
				callBack.callBackString(msg);
			}
		}

	}
	
}
