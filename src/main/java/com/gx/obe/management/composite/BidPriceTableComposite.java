/*
 * Shows suppliers' bid prices in a KTable with one header row and one row per supplier, and lets
 * the user edit, save and import those prices. refreshBidPriceResult has to run first, because it
 * stores the rule, the supplier list and the supplier label that the renderers, the save and the
 * import all read. An edit in the price column writes the parsed amount straight into the
 * supplier's opening result. saveBidPriceResult later sends all of those results through the
 * service in one batch. importBidPrice builds an Excel template from the current suppliers; a
 * background thread then matches the imported rows by trimmed supplier name, updates the matching
 * results, saves them in a batch and reports progress through a callback.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.dialog.ImportBidPriceFromExcelDialog;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.report.poi.Excel;
import com.gx.obe.report.poi.ExcelCell;
import com.gx.obe.report.poi.ExcelRow;
import com.gx.obe.report.poi.ExcelStyle;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellImageRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 报价信息记录表组合视图
 */
public class BidPriceTableComposite extends Composite implements IBidPriceResultTable {
    /** 供应商开标结果服务接口 */
    private SupplierOpeningResultService supplierOpeningResultService;
    /** 项目评审规则 */
    private TenderProjectRuleEntity projectRule;
    /** 供应商集合 */
    private List<Supplier> supplierList = new ArrayList<>();
    /** 报价信息表格控件 */
	private KTable bidPriceTable;
	/** 通用表格控件模型 */
    private CommonKtableCModel commKTableModel;
    /** 供应商名称,字符可变,根据招标类型而定 */
    private String SUPPLIER_NAME;
    /** 是否是可编辑状态 */
    private boolean editable;
    /** 当前招投标项目对象 */
    private TenderProjectEntity tenderProject;
	/**
	 * 报价信息记录表组合视图
	 * <p>
	 * @param parent  上级容器
	 * @param style   容器样式
	 */
    public BidPriceTableComposite(Composite parent, int style) {
		// The one-pixel margins over the border-colored background leave a one-pixel frame of that
		// color around the white inner composite.
		super(parent, style);
		setBackground(ColorConstants.BORDER_LINE_COLOR);
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 1;
		setLayout(gridLayout);
		// 用于加边框
		final Composite composite = new Composite(this, SWT.NONE);
		// INHERIT_FORCE makes the children, including the table, paint on the white background set
		// next.
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		final GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		// 报价信息表格
		bidPriceTable = new KTable(composite, 1073940224);
		bidPriceTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// 供应商开标结果服务接口实现类
		supplierOpeningResultService = new SupplierOpeningResultService();
	}
    /**
     * 刷新报价信息
     * <p>
     * @param tenderProject   当前招投标项目对象
     * @param projectRule     项目评审规则
     * @param supplierList    供应商集合
     * @param bidPriceList    供应商报价结果集合
     * @param editable        是否是可编辑状态
     */
    @Override
	public void refreshBidPriceResult(TenderProjectEntity tenderProject, TenderProjectRuleEntity projectRule, List<Supplier> supplierList, List<BidPrice> bidPriceList, boolean editable) {
		// These fields are read later by the renderers, the save and the import, so this method
		// must run before importBidPrice, which dereferences projectRule and SUPPLIER_NAME.
		this.tenderProject = tenderProject;
    	// A null rule becomes an empty rule, so later getEvalPriceUnit calls need no null check,
    	// though the unit they return may be null.
    	this.projectRule = projectRule == null ? new TenderProjectRuleEntity() : projectRule;
    	// The list is held by reference, so edits and imports change the caller's suppliers'
    	// opening results in place.
    	this.supplierList = supplierList;
		this.editable = editable; 
		// The label depends on the tender type and is reused in the Excel title and in every
		// import message.
		this.SUPPLIER_NAME = I18N.getString("supplierName", tenderProject.getTenderType());
		// 刷新报价信息表格
	    this.refreshBidPriceResultTable();
	}
    /**
     * 刷新报价信息表格
     */
    private void refreshBidPriceResultTable() {
    	// 定义表格模型(1行表头,每个供应商1行,4列)
    	commKTableModel = new CommonKtableCModel(bidPriceTable, 1, 0, supplierList.size(), 4);
    	bidPriceTable.setAutoComputerSurplusWidth(false);
    	commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
    	// Column 0 holds numbering, column 1 the name with only a minimum width, and column 2 the
    	// price; column 3 gets no width and the content render returns "" for it.
    	commKTableModel.setColumnWidth(0, 50);
    	commKTableModel.setColumnMinWidth(1, 250);
    	commKTableModel.setColumnWidth(2, 200);
		// 定义显示内容的绘制方法
        CellContentRender contentRender = new CellContentRender() {
            @Override
            public Object receiveContent(int row, int col) {
            	// Removing the fixed row count maps a table row to a supplier index: with one
            	// header row, table row 3 is supplier 2. Column 0 shows the raw row, 3, so
            	// numbering starts at 1.
            	int currRow = row - commKTableModel.getFixedRowCount(); 
				if (row < commKTableModel.getFixedRowCount()) {
					if (col == 0) {
						return Messages.Num;
					} else if (col == 1) {
						return I18N.getString("supplierName", tenderProject.getTenderType());
					} else if (col == 2) {
						return Messages.BidPrice;
					}
				} else {
					// 内容行，显示值
					if (col == 0) {
						return String.valueOf(row);
					}
					// Column 0 returns before this line, so numbering cells never read the list.
					Supplier supplier = supplierList.get(currRow);
					if (col == 1) {
						return supplier.getSupplierName();
					} else if (col == 2) {
						if (supplier.getSupplierOpeningResult() != null) {
							SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
							if (supplierOpeningResult.getBidPrice() == null) {
								// Displaying a price has a side effect: a missing bid price is
								// copied from the evaluation price, so a later save persists it
								// even if the cell was never edited.
								supplierOpeningResult.setBidPrice(supplierOpeningResult.getEvaluationPrice());
							}
							if (supplierOpeningResult.getBidPrice() != null) {
								// The display always uses the rule's evaluation unit.
								return supplierOpeningResult.getBidPriceWithUnit(projectRule.getEvalPriceUnit());
							}
						}
					}
				}
				return "";
            }
        };
        commKTableModel.setCellContentRender(contentRender);
        // 定义显示Cell风格的方法
        CellRender cellRender = new CellRender() {
            @Override
            public Object receiveCellRender(final int row, final int col) {
                // isFixedCell takes the column first, then the row.
                if (commKTableModel.isFixedCell(col, row)) {
                    return new FixedCellRenderer();
                } else {
                	// Only price cells get a TextCellRenderer; other body cells get null.
                	if (col == 2) {
                		return new TextCellRenderer();
                	}
                    return null;
                }
            }
        };
        commKTableModel.setCellRender(cellRender);
        // 判断状态
		if (editable) {
			// One editor instance serves every price cell, and a single click opens it. When
			// editable is false no editor render is set at all.
			final KTableCellEditorText text = new KTableCellEditorText();
			text.setSingleClickEdit(true);
			// 定义修改内容单元格的风格（包含只读）
			CellEditorRender cellEditorRender = new CellEditorRender() {
			    @Override
			    public Object receiveCellEditor(final int row, final int col) {
			        if (row >= commKTableModel.getFixedRowCount()) {
			            if (col == 2) {
			            	return text;
			            }
			        }
			        return null;
			    }
			};
			commKTableModel.setCellEditorRender(cellEditorRender);
		}
		// 图片对象
		Image editImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png");
		// 单元格图片绘制对象
		CellImageRender cellImageRender = new CellImageRender() {
			@Override
			public Image receiveCellImage(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return null;
				}
				if (col == 2) {
					return editImage;
				}
				return null;
			}
		};
		// 设置单元格图片
		commKTableModel.setCellImageRender(cellImageRender);
		// 修改内容单元格的保存方法
		CellEditContentRender editContentRender = new CellEditContentRender() {
            @Override
            public void receiveContent(int row, int col, Object content) {
            	if (row >= commKTableModel.getFixedRowCount()) {
            		if (col == 2) {
            			// The unit comes from the supplier's own opening result first and falls
            			// back to the rule's unit.
            			String priceUnitCN = null;
            			Supplier supplier = supplierList.get(row - commKTableModel.getFixedRowCount());
            			SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
            			if (supplierOpeningResult != null) {
            				priceUnitCN = supplierOpeningResult.getPriceUnit();
            			}
            			if (priceUnitCN == null) {
            				priceUnitCN = projectRule.getEvalPriceUnit();
            			}
            			// 只取输入内容中的数字部分
            			BigDecimal bidPriceMoney = MoneyUtils.getMoneyFromText(MoneyUtils.extractDigits(content.toString()), priceUnitCN);
            			// Without an opening result the parsed value is dropped and the model is
            			// not marked changed. Bid and evaluation price get the same value.
            			if (supplierOpeningResult != null) {
            				supplierOpeningResult.setBidPrice(bidPriceMoney);
            				supplierOpeningResult.setEvaluationPrice(bidPriceMoney);
            				// The changed flag marks unsaved edits; only a successful save clears
            				// it.
            				commKTableModel.setChanged(true);
            			}
            		}
            	}
            }
        };
        commKTableModel.setCellEditContentRender(editContentRender);
        // 定义内容单元格对齐方式的方法
        CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
            @Override
            public int receiveCellAlignment(int row, int col) {
				// Header cells are centered whatever their column.
				if (row < commKTableModel.getFixedRowCount()) {
					// 水平居中, 垂直居中
					return 55;
				} else {
					if (col == 0) {
						// 水平居中, 垂直居中
						return 55;
					} else if (col == 1) {
						// 左对齐, 垂直居中
						return 49;
					} else {
						// 右对齐, 垂直居中
						return 52;
					}
				}
			}
        };
        commKTableModel.setCellAlignmentRender(cellAlignmentRender);
        // 设置表格模型
        bidPriceTable.setModel(commKTableModel);
    }
    /**
     * 保存报价结果
     * <p>
     * @return <code>true</code> 保存成功<br><code>false</code> 保存不成功
     */
    @Override
	public boolean saveBidPriceResult() {
    	// Ending any edit in progress before the loop lets the values it reads include that edit.
    	bidPriceTable.closeCellEditor();
    	// A null or empty list returns false without calling the service.
    	if (supplierList != null && supplierList.size() > 0) {
    		List<SupplierOpeningResult> supplierOpeningResultList = new ArrayList<>();
        	List<BidPriceResult> bidPriceResultList = new ArrayList<>();
        	BidPriceResult bidPriceResult;
        	Date nowDate = NowTimeUtils.getNowDate();
        	for (Supplier supplier : supplierList) {
        		SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
        		if (supplierOpeningResult == null) {
        			continue;
        		}
            	// The evaluation price is set to the bid price for every result, even when that is
            	// null.
            	supplierOpeningResult.setEvaluationPrice(supplierOpeningResult.getBidPrice());
            	bidPriceResult = null;
            	// Statuses and opening time change only when a price exists; a supplier without
            	// one is still saved, with null prices and its statuses unchanged.
            	if (supplierOpeningResult.getBidPrice() != null) {
            		supplierOpeningResult.setBidOpeningStatus("01");
                	supplierOpeningResult.setPriceBidStatus("01");
                	supplierOpeningResult.setBusinessBidStatus("01");
                	supplierOpeningResult.setTechnologyBidStatus("01");
                	// A revoke status of "01" is kept; any other value, null included, becomes
                	// "00".
                	if (supplierOpeningResult.getRevokeStatus() == null || !supplierOpeningResult.getRevokeStatus().equals("01")) {
                		supplierOpeningResult.setRevokeStatus("00"); // 未撤销
						
					}
                	// An existing opening time is kept; new ones all get the single timestamp
                	// taken before the loop.
                	if (supplierOpeningResult.getBidOpeningTime() == null) { // 添加开标时间
                		supplierOpeningResult.setBidOpeningTime(nowDate);
					}
            	}
            	supplierOpeningResultList.add(supplierOpeningResult);
            	bidPriceResultList.add(bidPriceResult);
    		}
        	// Only the listed properties are written. A count above zero clears the changed flag
        	// and returns true; zero leaves the model marked changed and returns false.
        	if (supplierOpeningResultService.batchSaveOrUpdate(supplierOpeningResultList, new String[] {"id", "bidPrice", "evaluationPrice", "bidOpeningStatus",
        			"priceBidStatus", "businessBidStatus", "technologyBidStatus", "bidOpeningTime", "revokeStatus"}) > 0) {
        		commKTableModel.setChanged(false);
        		return true;
        	}
    	}
    	return false;
	}
	/**
	 * SWT's empty override lets this Composite subclass be created.
	 */
	@Override
	protected void checkSubclass() {
		
	}
	@Override
	public void importBidPrice() {
		// The template has a title row, a header row whose property keys supplierName and bidPrice
		// name the keys read in run(), and one row per supplier filled with its current price.
		Excel excel = new Excel();
		// 设置表格样式
		ExcelStyle cellStyle = ExcelStyle.getInstents("DEFAULT");
		// This style is applied only to the title cell.
		cellStyle.setFontHeightInPoints(12).setBoldweight((short) 700).setBorder((short) 1);
		cellStyle.setBorderBottom((short) 1);
		cellStyle.setBorderLeft((short) 1);
		cellStyle.setBorderTop((short) 1);
		cellStyle.setBorderRight((short) 1);
		cellStyle.setAlignment((short) 2);
		// 行
        ExcelRow row;
		ExcelRow tempRow0;
        ExcelCell cell;
        row = excel.addRow();
        cell = row.setHeight(30).addCell();
        cell.setValue(SUPPLIER_NAME + Messages.BidPrice).setHead(true);
        cell.setCellStyle(cellStyle);
        tempRow0 = excel.addRow();
        tempRow0.setHeight(25);
        tempRow0.addCell().setValue("名称(必填)").setProperty("supplierName").setWidth(300).setHead(true);
        // The header shows the rule's evaluation unit, the same unit the import uses to parse
        // prices.
        tempRow0.addCell().setValue(Messages.BidPrice + "（"+ projectRule.getEvalPriceUnit() +"）").setProperty("bidPrice").setWidth(150).setHead(true);
        for (int i = 0; i < supplierList.size(); i++) {
			tempRow0 = excel.addRow();
			tempRow0.setHeight(20);
			tempRow0.addCell().setValue(supplierList.get(i).getSupplierName()).setProperty("supplierName").setWidth(300).setHead(true);
			BigDecimal bidPriceString = null;
			if (supplierList.get(i) != null && supplierList.get(i).getSupplierOpeningResult() != null && supplierList.get(i).getSupplierOpeningResult().getBidPrice() != null) {
				bidPriceString = supplierList.get(i).getSupplierOpeningResult().getBidPrice();
			}
			// A supplier without an opening result or price passes a null amount to the formatter.
			tempRow0.addCell().setValue(MoneyUtils.getMoneyFormatByUnit(bidPriceString, (projectRule != null ? projectRule.getEvalPriceUnit() : ""))).setProperty("bidPrice").setWidth(150).setHead(true);
		}
		// The dialog hands the parsed rows to onImport, which processes them on a background
		// thread while a message dialog shows progress.
		ImportBidPriceFromExcelDialog dialog = new ImportBidPriceFromExcelDialog(getShell(), excel, new ImportBidPriceFromExcelDialog.ImportListener() {
			@Override
			public void onImport(List<Map<String, Object>> excelDataList) {
				MessageViewDialog messageDialog = new MessageViewDialog(getShell(), -1);
				// The thread starts before open(), so its messages go through the dialog's
				// callback while the dialog is shown.
				new ImportSupplierBidPriceThread(excelDataList, messageDialog.getCallBack()).start();
				messageDialog.setTitle("导入" + SUPPLIER_NAME);
				messageDialog.open();
			}
		});
		dialog.open();
	}
	/**
	 * A Runnable that owns its thread; stop only drops the reference and does not interrupt an
	 * import already running.
	 */
	class ImportSupplierBidPriceThread implements Runnable {
		private Thread thread;
		private List<Map<String, Object>> excelDataList;
		private CallBack callBack;
		public ImportSupplierBidPriceThread(List<Map<String, Object>> excelDataList, CallBack callBack) {
			this.excelDataList = excelDataList;
			this.callBack = callBack;
		}
		public void start() {
			thread = new Thread(this);
			thread.setName("导入本地Excel文件线程");
			thread.start();
		}
		public void stop() {
			thread = null;
		}
		@Override
		public void run() {
			// Null or empty data ends the run with no message and no callback.
			if (excelDataList != null && excelDataList.size() > 0) {
				callBackMsg("获得" + excelDataList.size() + "家要导入的" + SUPPLIER_NAME + "报价信息！");
				/** 供应商名称Map集合  */
				Map<String, Integer> supplierNameMap = new HashMap<>();
    			int index = 0;
    			for (Supplier supplier : supplierList) {
    				// Names are trimmed before indexing. With duplicate names the later index
    				// wins: suppliers "A" at 0 and 2 give A→2.
    				supplierNameMap.put(supplier.getSupplierName().trim(), index++);
    			}
    			List<SupplierOpeningResult> resultList = new ArrayList<>();
				for (Map<String, Object> map : excelDataList) {
					String supplierName = ObjectUtils.getObjString(map.get("supplierName"));
					String bidPrice = ObjectUtils.getObjString(map.get("bidPrice"));
					// Rows whose trimmed name matches no supplier are skipped without a message.
					if (supplierNameMap.get(supplierName.trim()) != null) {
						SupplierOpeningResult supplierOpeningResult = supplierList.get(supplierNameMap.get(supplierName.trim())).getSupplierOpeningResult();
						if (supplierOpeningResult == null) {
							continue;
						}
						// A blank price skips parsing, but the result is still added below, so it
						// counts in the saved total unchanged.
						if (bidPrice != null && !"".equals(bidPrice)) {
							try {
								// Prices are parsed in the rule's unit. A null result is turned
								// into an exception, so the catch reports it as a format error and
								// skips the row.
								BigDecimal result = MoneyUtils.getMoneyFromText(bidPrice, projectRule.getEvalPriceUnit());
								if (result == null) {
									throw new NumberFormatException(bidPrice);
								}
								supplierOpeningResult.setBidPrice(result);
								supplierOpeningResult.setEvaluationPrice(result);
								if (supplierOpeningResult.getRevokeStatus() == null || !supplierOpeningResult.getRevokeStatus().equals("01")) {
			                		supplierOpeningResult.setRevokeStatus("00"); // 未撤销
								}
			                	if (supplierOpeningResult.getBidOpeningTime() == null) { // 添加开标时间
			                		supplierOpeningResult.setBidOpeningTime(NowTimeUtils.getNowDate());
								}
							} catch (Exception e) {
								callBackMsg("×" + supplierName + "报价格式错误：" + bidPrice);
								continue;
							}
						}
						// Duplicate Excel rows for one supplier add the same result twice.
						resultList.add(supplierOpeningResult);
					}
				}
				if (resultList.size() > 0) {
					// Only id, the two prices and revokeStatus are written. The reported count is
					// whatever the service returns, and callBack.after runs only after this save.
					int reflence = supplierOpeningResultService.batchSaveOrUpdate(resultList, new String[] {"id", "bidPrice", "evaluationPrice", "revokeStatus"});
					callBackMsg("\r\n√此次成功导入" + reflence + Messages.SupplierCouns + SUPPLIER_NAME + "报价！");
    				callBackMsg("导入" + SUPPLIER_NAME + "报价结束！");
    				if (callBack != null) {
    					callBack.after();
					}
				} else {
    				// When nothing was collected, no save happens and callBack.after is not
    				// called.
    				callBackMsg("×未检测到有效的" + SUPPLIER_NAME + "报价！");
    			}
			}
		}
		/**
		 * With a null callback, messages are dropped.
		 */
		private void callBackMsg(String msg) {
	        if (callBack != null)
	        	callBack.callBackString(msg);
        }
	}
}
