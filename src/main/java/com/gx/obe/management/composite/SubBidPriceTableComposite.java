/*
 * Shows a grid of suppliers (rows) against sub-price items (columns) in a KTable, so that each
 * supplier's item prices can be typed in or imported from Excel, with per-supplier totals kept up
 * to date and saved through BidPriceResultService. refreshBidPriceResult must run first: it stores
 * the tender, rule, supplier and item lists and builds supplierBidPriceResultMap, which the
 * renderers, the edit handler, saving and importing all read and write. Each edit writes into the
 * map's BidPriceResult objects and recomputes the supplier's SupplierOpeningResult total.
 * saveBidPriceResult sends the map's values plus every supplier's opening result. importBidPrice
 * builds an Excel template from the current values; a background thread then matches the returned
 * rows by supplier name, parses them, recomputes totals and saves.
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
import com.gx.obe.report.poi.ExcelRow;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.utils.DictionaryUtils;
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

public class SubBidPriceTableComposite extends Composite implements IBidPriceResultTable{
	private BidPriceResultService bidPriceResultService=new BidPriceResultService();
	private TenderProjectEntity tenderProject;
	private TenderProjectRuleEntity projectRule;
	private List<Supplier> supplierList=new ArrayList<Supplier>();
	private KTable bidPriceTable;
	private CommonKtableCModel commKTableModel;
	/**
	 * Holds one BidPriceResult per supplier and item, keyed "supplierId_bidPriceId".
	 * refreshBidPriceResult fills it with an entry for every pair, so later lookups from a valid
	 * row and column find an object.
	 */
	private Map<String,BidPriceResult> supplierBidPriceResultMap;
	/**
	 * Localized supplier label, set in refreshBidPriceResult and used to build the import thread's
	 * progress messages.
	 */
	private String SUPPLIER_NAME;
	private List<BidPrice> bidPriceList;

	public SubBidPriceTableComposite(Composite parent, int style) {
		super(parent, style);
		setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridLayout gridLayout=new GridLayout(1,false);
		gridLayout.verticalSpacing=0;
		gridLayout.horizontalSpacing=0;
		gridLayout.marginHeight=1;
		gridLayout.marginWidth=1;
		setLayout(gridLayout);
		
		Composite composite=new Composite(this,SWT.NONE);
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite=new GridLayout(1,false);
		gl_composite.marginHeight=0;
		gl_composite.marginWidth=0;
		composite.setLayout(gl_composite);
		
		bidPriceTable=new KTable(composite, 1073940224);
		bidPriceTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1, 1));
		
	}

	/**
	 * Column layout: 0 is the row number, 1 the supplier name, 2 the currency, 3 the unit, and 4
	 * onward one column per item. A total column follows only when there is more than one item,
	 * and one trailing column comes after that. Example with 3 items: the table has 4+3+1+1 = 9
	 * columns, the items sit in 4..6, the total is in 7, and column 8 matches no content branch,
	 * so it renders "". With 1 item there are 6 columns and totalBidPriceCol is -1.
	 */
	public void refreshBidPriceResult(
			final TenderProjectEntity tenderProject,final TenderProjectRuleEntity projectRule,
			List<Supplier> supplierList,final List<BidPrice> bidPriceList, boolean editable) {
		this.tenderProject=tenderProject;
		this.projectRule=projectRule;
		this.supplierList=supplierList;
		this.bidPriceList=bidPriceList;
		this.SUPPLIER_NAME=I18N.getString("supplierName", tenderProject.getTenderType());
		int supplierNameCol=1;
		final int currencyNameCol=supplierNameCol+1;
		final int unitCol=currencyNameCol+1;
		final int bidPriceStartIndex=unitCol+1;
		commKTableModel=new CommonKtableCModel(bidPriceTable,1, 0,supplierList.size(),bidPriceStartIndex+bidPriceList.size()+(bidPriceList.size()>1?1:0)+1);
		
		final int totalBidPriceCol= bidPriceList.size()>1?(bidPriceStartIndex+bidPriceList.size()):-1;
		
		commKTableModel.setContentRowHeight(Constants.ROW_HIGHT);
		commKTableModel.setColumnWidth(0, 50);
		commKTableModel.setColumnMaxWidth(0, 50);
		commKTableModel.setColumnWidth(1, 200);
		
		if(currencyNameCol>0) commKTableModel.setColumnWidth(currencyNameCol, 80);
		if(unitCol>0) commKTableModel.setColumnWidth(unitCol, 80);
		// With more than three items each price column is 100 wide and the table spreads the
		// surplus width automatically; otherwise each is 150 wide with no auto surplus.
		if(bidPriceList.size()>3){
			for(int col=0;col<bidPriceList.size();col++){
				commKTableModel.setColumnWidth(col+bidPriceStartIndex, 100);
			}
			bidPriceTable.setAutoComputerSurplusWidth(true);
		}else{
			for(int col=0;col<bidPriceList.size();col++){
				commKTableModel.setColumnWidth(col+bidPriceStartIndex, 150);
			}
			bidPriceTable.setAutoComputerSurplusWidth(false);
		}
	 
		if(totalBidPriceCol>0) commKTableModel.setColumnWidth(totalBidPriceCol, 200);
	 
		supplierBidPriceResultMap=new HashMap<String,BidPriceResult>();
		Map<String,BidPriceResult> queryBidPriceResultMap=new HashMap<String,BidPriceResult>();
		// Loads the stored results for the whole tender and indexes them by the same
		// "supplierId_bidPriceId" key, so each supplier and item pair below can find its saved
		// row.
		List<BidPriceResult> bidPriceResultList=bidPriceResultService.getBidPriceResultList(tenderProject.getId(),null);
		if(CollectionUtils.isNotNull(bidPriceResultList)){
			for(BidPriceResult bidPriceResult:bidPriceResultList){
				queryBidPriceResultMap.put(bidPriceResult.getSupplierId()+"_"+bidPriceResult.getBidPriceId(),bidPriceResult);
			}
		}
		for(Supplier supplier:supplierList){
			//创建供应商报价
			BigDecimal bidPriceSum=null;
			for(BidPrice bidPrice:bidPriceList){
				BidPriceResult bidPriceResult=queryBidPriceResultMap.get(supplier.getId()+"_"+bidPrice.getId());
				// A pair with no stored result gets a fresh BidPriceResult tied to the tender,
				// item and supplier, with type "01". This gives the edit and import code an object
				// to write into.
				if(bidPriceResult==null){
					bidPriceResult=new BidPriceResult();
					bidPriceResult.setTenderId(bidPrice.getTenderId());
					bidPriceResult.setBidPriceId(bidPrice.getId());
					bidPriceResult.setSupplierId(supplier.getId());
					bidPriceResult.setBidPriceName(bidPrice.getBidPriceName());
					bidPriceResult.setBidPriceType("01");
				}else{
					if(bidPriceResult.getBidPrice()!=null && "01".equals(bidPrice.getJoinTotal())){
						bidPriceSum=BigDecimalUtils.add(bidPriceSum, bidPriceResult.getBidPrice());
					}
				}
				
				// Empty unit and currency fields take the project rule defaults, so the display
				// and the money parsing always have a unit to work with.
				if(StringUtils.isEmpty(bidPriceResult.getPriceUnit())){
					bidPriceResult.setPriceUnit(projectRule.getPriceUnitUseDefault());
				}
				if(StringUtils.isEmpty(bidPriceResult.getCurrencyCode())){
					bidPriceResult.setCurrencyCode(projectRule.getCurrencyCode());
				}
				if(StringUtils.isEmpty(bidPriceResult.getCurrencyName())){
					bidPriceResult.setCurrencyName(projectRule.getCurrencyName());
				}
				
				// The join-total flag and name are always copied from the current item definition,
				// overwriting stored values. The total recalculation filters on this flag.
				bidPriceResult.setJoinTotal(bidPrice.getJoinTotal());
				bidPriceResult.setBidPriceName(bidPrice.getBidPriceName());
				supplierBidPriceResultMap.put(supplier.getId()+"_"+bidPrice.getId(), bidPriceResult);
			}
		}
				
		// When the evaluation unit is anything but the percent constant, prices are treated as
		// money, and the header of column 2 reads Currency instead of Rate.
		final boolean isMoney=!MoneyUtils.PRICE_PERENT.equals(projectRule.getEvalPriceUnit());
		
		//单元格渲染器
		CellContentRender contentRender=new CellContentRender() {
			public Object receiveContent(int row, int col) {
				if (row<commKTableModel.getFixedRowCount()) {
					//固定行
					if(col==0){//计数
						return Messages.Num;
					}
					if(col==1){
						return I18N.getString("supplierName", tenderProject.getTenderType());
					}
					
					if(col==currencyNameCol){
						return isMoney?Messages.Currency:Messages.Rate;
					}
					if(col==unitCol){
						return Messages.Unit;
					}
					if(col>=bidPriceStartIndex && col<(bidPriceStartIndex+bidPriceList.size())){
						BidPrice bidPrice=bidPriceList.get(col-bidPriceStartIndex);
						if(bidPrice!=null){
							return ObjectUtils.getObjString(bidPrice.getBidPriceName());
						}
					}else if(col==totalBidPriceCol){
						return Messages.BidPriceTotal;
					}
				} else {
					if (col==0) {
						return row+"";
					}else{
						// Data rows map to suppliers by subtracting the fixed-row count. Column 0
						// returns the raw table row index, so numbering starts at that count.
						Supplier supplier=supplierList.get(row-commKTableModel.getFixedRowCount());
						if(col==1){
							return supplier.getSupplierName();
						}
						else if(col==currencyNameCol){
							//币种
							BidPriceResult bidPriceResult=null;
							if(bidPriceList!=null && bidPriceList.size()!=0){
								bidPriceResult=supplierBidPriceResultMap.get(supplier.getId()+"_"+bidPriceList.get(0).getId());
							}
							if(bidPriceResult!=null){
								if(StringUtils.isNotEmpty(bidPriceResult.getCurrencyName())){
									return bidPriceResult.getCurrencyName();
								}else if(StringUtils.isNotEmpty(bidPriceResult.getCurrencyCode())){
									DictionaryValue currency = DictionaryUtils.getDictValue("CURRENCY", bidPriceResult.getCurrencyCode());
									if(currency !=null){
										//项目定义的币种，可能从字典中查询不到，只显示字典中值的翻译值 
										return ObjectUtils.getObjString(currency.getDictValueName());
									}
								}
							}
						}else if(col==unitCol){
							BidPriceResult bidPriceResult=null;
							if(bidPriceList!=null && bidPriceList.size()!=0){
								bidPriceResult=supplierBidPriceResultMap.get(supplier.getId()+"_"+bidPriceList.get(0).getId());
							}
							if(bidPriceResult!=null){
								return bidPriceResult.getPriceUnit(projectRule.getPriceUnitUseDefault());
							}
						}else if(col>=bidPriceStartIndex && col<(bidPriceStartIndex+bidPriceList.size())){
							BidPrice bidPrice=bidPriceList.get(col-bidPriceStartIndex);
							if(bidPrice!=null){
								BidPriceResult priceResult =  supplierBidPriceResultMap.get(supplier.getId()+"_"+bidPrice.getId());		
								// A price is shown only when getBidPrice, given the final price,
								// yields a value. Otherwise the cell is blank rather than zero.
								if(priceResult !=null && priceResult.getBidPrice( priceResult.getFinalBidPrice())!=null){
									return priceResult.getFormatFinalBidPriceByUnit(projectRule.getPriceUnitUseDefault());
								}
							}
						}
						else if(col==totalBidPriceCol){
							// The total column shows the supplier's opening result, which
							// resetSupplierTotalBidPrice rewrites after every edit.
							SupplierOpeningResult supplierOpeningResult=supplier.getSupplierOpeningResult();
							if(supplierOpeningResult!=null){
								return supplierOpeningResult.getFinalBidPriceWithUnit(projectRule.getPriceUnitUseDefault());
							}
						}
					}
				}
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		
		CellRender cellRender=new CellRender() {
			
			public Object receiveCellRender(int row, int col) {
				// A new renderer object is returned on each call, chosen by whether the cell is
				// fixed.
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedCellRenderer();
				}else{
					return new TextCellRenderer();
				}
			}
		};
		commKTableModel.setCellRender(cellRender);
		
		// Only in editable mode do price cells get the shared single-click text editor and the
		// edit icon. All other cells return null and so get no editor.
		if(editable){
			//渲染器
			//报价输入框
			final KTableCellEditorText text=new KTableCellEditorText();
			text.setSingleClickEdit(true);
			CellEditorRender cellEditorRender=new CellEditorRender() {
				public Object receiveCellEditor(int row, int col) {
					if (row>=commKTableModel.getFixedRowCount()) {
						if(col>=bidPriceStartIndex && col<(bidPriceStartIndex+bidPriceList.size())){
							return text;
						}
					}
					return null;
				}
			};
			commKTableModel.setCellEditorRender(cellEditorRender);
			
			
			//编辑状态显示图标
			final Image editImage=ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png");
			CellImageRender cellImageRender=new CellImageRender() {
				
				public Image receiveCellImage(int row, int col) {
					if (row>=commKTableModel.getFixedRowCount()) {
						if(col>=bidPriceStartIndex && col<(bidPriceStartIndex+bidPriceList.size())){
							return editImage;
						}
					} 
					return null;
				}
			};
			commKTableModel.setCellImageRender(cellImageRender);
		}
		
		//编辑后更新内容
		CellEditContentRender editContentRender=new CellEditContentRender() {
			// Runs when an edited price cell is committed. The text is reduced to its digits,
			// converted with the result's unit, and written to both the bid price and the final
			// price. The supplier total is then recomputed and the model is marked changed. The
			// map entry exists because refresh created one for every supplier and item.
			public void receiveContent(int row, int col, Object content) {
				if (row>=commKTableModel.getFixedRowCount()) {
					
					if(col>=bidPriceStartIndex && col<(bidPriceStartIndex+bidPriceList.size())){
						Supplier supplier=supplierList.get(row-commKTableModel.getFixedRowCount());
						BidPrice bidPrice=bidPriceList.get(col-bidPriceStartIndex);
						if(bidPrice!=null){
							BidPriceResult bidPriceResult =  supplierBidPriceResultMap.get(supplier.getId()+"_"+bidPrice.getId());
							BigDecimal bidPriceMoney=MoneyUtils.getMoneyFromText(MoneyUtils.extractDigits(content.toString()), bidPriceResult.getPriceUnit(projectRule.getPriceUnitUseDefault()));
							bidPriceResult.setBidPrice(bidPriceMoney);
							bidPriceResult.setFinalBidPrice(bidPriceMoney);
						}
						SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
						resetSupplierTotalBidPrice(supplierOpeningResult);
						commKTableModel.setChanged(true);
					}
				}
			}
		};
		
		commKTableModel.setCellEditContentRender(editContentRender);
		
		CellAlignmentRender cellAlignmentRender=new CellAlignmentRender() {
			
			public int receiveCellAlignment(int row, int col) {
				// Header cells, the supplier name column and the price columns each get their own
				// alignment constant from the renderer.
				if(row<commKTableModel.getFixedRowCount()){
					return 55;
				}
				 
				if(col==1){
					return 49;
				}else if(col>=bidPriceStartIndex && col<(bidPriceStartIndex+bidPriceList.size())){
					return 52;
				} 
				return 55;
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		
		// Setting the model last ensures the table sees every renderer registered above.
		bidPriceTable.setModel(commKTableModel);
		
	}
	
	
	/**
	 * Sums the bid prices of map entries whose key starts with the supplier id and whose
	 * join-total value is "01". The sum goes into bid, final and evaluation price, and the table
	 * is redrawn. Example: items at 100 and 50 flagged "01" plus one at 20 with another flag give
	 * 150. BigDecimalUtils.add starts from a null sum.
	 */
	private void resetSupplierTotalBidPrice(SupplierOpeningResult supplierOpeningResult){
		BigDecimal bidPriceSum=null;
		for(Map.Entry<String, BidPriceResult> bidPriceResultEntry:supplierBidPriceResultMap.entrySet()){
			if(bidPriceResultEntry.getKey().startsWith(supplierOpeningResult.getSupplierId())){
				BidPriceResult bidPriceResult = bidPriceResultEntry.getValue();
				if("01".equals(bidPriceResult.getToinTotal())){
					bidPriceSum=BigDecimalUtils.add(bidPriceSum, bidPriceResult.getBidPrice());
				}
			}
		}
		supplierOpeningResult.setBidPrice(bidPriceSum);
		supplierOpeningResult.setFinalBidPrice(bidPriceSum);
		supplierOpeningResult.setEvaluationPrice(bidPriceSum);
		bidPriceTable.redraw();
	}
	
	
	/**
	 * Closing the editor first commits any value still being typed through the edit handler, so
	 * the map holds it before it is read.
	 */
	public boolean saveBidPriceResult() {
		 //保存
		bidPriceTable.closeCellEditor();
		// An empty supplier list returns false without calling the service.
		if(supplierList!=null && supplierList.size()>0) {
			List<BidPriceResult> bidPriceResultList=new ArrayList<BidPriceResult>();
			for(Map.Entry<String, BidPriceResult> bidPriceResultEntry:supplierBidPriceResultMap.entrySet()){
				BidPriceResult bidPriceResult = bidPriceResultEntry.getValue();
				//清空原始的评标价
				bidPriceResult.setEvaluationPriceOriginal(null);
				bidPriceResult.setFinalBidPrice(bidPriceResult.getBidPrice());
				bidPriceResult.setEvaluationPrice(bidPriceResult.getBidPrice());
				bidPriceResultList.add(bidPriceResult);
			}
			//保存报价结果
			List<SupplierOpeningResult> supplierOpeningResultList=new ArrayList<SupplierOpeningResult>();
			// A single timestamp is shared, so every supplier first given an opening time in this
			// save gets the same one.
			Date nowDate = NowTimeUtils.getNowDate();
			for(Supplier supplier:supplierList){
				SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
				supplierOpeningResult.setTenderId(tenderProject.getId());
				supplierOpeningResult.setSupplierId(supplier.getId());
				supplierOpeningResult.setFinalBidPrice(supplierOpeningResult.getBidPrice());
				supplierOpeningResult.setEvaluationPrice(supplierOpeningResult.getBidPrice());
				// Only suppliers with a total get the status fields set to "01". Revoke status
				// becomes "00" unless it is already "01", and an existing opening time is kept.
				// Suppliers without a total are still sent, with these fields untouched.
				if(supplierOpeningResult.getBidPrice()!=null){
					supplierOpeningResult.setBidOpeningStatus("01");
					supplierOpeningResult.setPriceBidStatus("01");
					supplierOpeningResult.setBusinessBidStatus("01");
					supplierOpeningResult.setTechnologyBidStatus("01");
					if(supplierOpeningResult.getRevokeStatus()==null||!(supplierOpeningResult.getRevokeStatus().equals("01"))){
						supplierOpeningResult.setRevokeStatus("00");
					}
					if(supplierOpeningResult.getBidOpeningTime()==null){
						supplierOpeningResult.setBidOpeningTime(nowDate);
					}
				}
				supplierOpeningResultList.add(supplierOpeningResult);
			}
			boolean result=bidPriceResultService.saveSubBidPriceResult(tenderProject.getId(), supplierOpeningResultList, bidPriceResultList,false);
			// The changed flag is cleared only when the service reports success, so a failed save
			// leaves the table marked dirty.
			if(result){
				commKTableModel.setChanged(false);
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	protected void checkSubclass() { }


	/**
	 * Builds the template that the import dialog offers: a title row, a header row, then one row
	 * per supplier with the current prices including unit. Each cell's property, "supplierName" or
	 * the item's code, is the key that run later uses to read the matching value from the imported
	 * maps.
	 */
	public void importBidPrice() {
	     
		Excel excel = new Excel();

		excel.addRow().setHeight(30).addCell().setValue("投标分项报价").setHead(true);
	      
		
		ExcelRow row = excel.addRow();
		row.setHeight(30);

		row.addCell().setValue("投标人称").setProperty("supplierName").setWidth(300).setHead(true);
	 
		for(BidPrice bidPrice:bidPriceList){
			row.addCell().setValue(bidPrice.getBidPriceName()).setProperty(bidPrice.getBidPriceCode()).setWidth(300).setHead(true);
		}
		
		BidPriceResult bidPriceResult = null;
		for(int i = 0; i< supplierList.size(); i++){	
			ExcelRow supplierRow = excel.addRow().setHeight(20);
			supplierRow.addCell().setValue( supplierList.get(i).getSupplierName()).setProperty("supplierName").setWidth(300).setHead(true);
			for(BidPrice bidPrice:bidPriceList){
				if(bidPrice != null){
					bidPriceResult = supplierBidPriceResultMap.get(supplierList.get(i).getId() +"_"+bidPrice.getId());
					if(bidPriceResult != null)
						supplierRow.addCell().setValue(bidPriceResult.getBidPriceWithUnit(projectRule.getPriceUnitUseDefault())).setProperty(bidPrice.getBidPriceCode()).setWidth(100).setHead(true);
				}
			}
		 }
		
		
		ImportBidPriceFromExcelDialog dialog = new ImportBidPriceFromExcelDialog(this.getShell(), excel,new ImportBidPriceFromExcelDialog.ImportListener() {
		@Override
		public void onImport(List<Map<String, Object>> excelDataList) {
				MessageViewDialog messageDialog=new MessageViewDialog(getShell(),-1);
				new ImportSupplierBidPriceThread(excelDataList, messageDialog.getCallBack()).start();
				messageDialog.setTitle("导入投标分项报价");
				messageDialog.open();
			 
			}
		});
		dialog.setTitle("导入投标分项报价");
		dialog.open();
	}
	/**
	 * 线程
	 */
	class ImportSupplierBidPriceThread implements Runnable {
		private Thread thread;
	 	private List<Map<String, Object>> excelDataList ;
		private CallBack callBack;
		
 		
		public ImportSupplierBidPriceThread(List<Map<String, Object>> excelDataList,CallBack callBack) { 
			this.excelDataList = excelDataList ;
 			this.callBack=callBack;
		}
		
		/**
		 * Each call creates and starts a new named thread running this object. stop only drops the
		 * reference and does not halt a thread that is running.
		 */
		public void start() {
			thread = new Thread(this);
			thread.setName("导入本地Excel文件线程");
			thread.start();
		}
		
		public void stop() {
			thread=null;
		}
		
		/**
		 * A null or empty list ends at once, with no message and no after() call.
		 */
		public void run() {
			//匹配Excel中的数据和供应商数据-》设置到投标分项报价中
			if(excelDataList!=null && excelDataList.size()>0){ 
				 callBackMsg("获得"+excelDataList.size()+"家要导入的"+SUPPLIER_NAME+"报价信息！");
				 Map<String,Integer> supplierNameMap=new HashMap<String,Integer>();
				List<SupplierOpeningResult> supplierOpeningResultList=new ArrayList<SupplierOpeningResult>();
				List<BidPriceResult> bidPriceResultList=new ArrayList<BidPriceResult>();
				int index=0; 
				// Suppliers are indexed by trimmed name. If two suppliers share a name, the later
				// one wins, and imported rows whose name matches none are skipped without a
				// message.
				for(Supplier supplier:supplierList){
					supplierNameMap.put(supplier.getSupplierName().trim(), index++);
				}
				Date nowDate = NowTimeUtils.getNowDate();
				boolean parseError=false;
				for(Map<String, Object> map:excelDataList){
 					String supplierName = ObjectUtils.getObjString(map.get("supplierName"));
					if(supplierNameMap.get(supplierName.trim())!=null){
						Supplier supplier=supplierList.get(supplierNameMap.get(supplierName.trim()));
						  
						for(BidPrice bidPrice:bidPriceList){
							if(bidPrice!=null){
								BidPriceResult bidPriceResult = supplierBidPriceResultMap.get(supplier.getId()+"_"+bidPrice.getId());
								String bidPriceValue = (String) map.get(bidPrice.getBidPriceCode());
								// A blank cell keeps the existing price. A value that parses to
								// null is turned into an exception, so it is reported the same way
								// as any other parse failure.
								if(bidPriceValue != null && !"".equals(bidPriceValue)){
								try {
									BigDecimal  result = MoneyUtils.getMoneyFromText(MoneyUtils.extractDigits(bidPriceValue),  bidPriceResult.getPriceUnit(projectRule.getPriceUnitUseDefault()));
									if (result == null) {
										throw new NumberFormatException(bidPriceValue);
									}
									bidPriceResult.setBidPrice(result);
								} catch (Exception e) {
										// A parse error is recorded and the loop continues, so
										// every bad cell is reported. Any error at all makes the
										// final save skip the service call and report failure.
										parseError=true;
										callBackMsg("×"+supplierName+"："+bidPrice.getBidPriceName()+"报价格式错误！");
								}}
								// Every item of a matched supplier is queued for saving with its
								// final price set from its bid price, whether or not its cell had
								// a value.
								bidPriceResult.setFinalBidPrice(bidPriceResult.getBidPrice());
 								bidPriceResultList.add(bidPriceResult);
							}
						}
						// The total is recomputed without a redraw; the status rules that follow
						// match saveBidPriceResult.
						resetSupplierTotalBidPriceFunction(supplier.getSupplierOpeningResult());
						SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
						if(supplierOpeningResult.getBidPrice()!=null){
							supplierOpeningResult.setBidOpeningStatus("01");
							supplierOpeningResult.setPriceBidStatus("01");
							supplierOpeningResult.setBusinessBidStatus("01");
							supplierOpeningResult.setTechnologyBidStatus("01");
							if(supplierOpeningResult.getRevokeStatus()==null||!(supplierOpeningResult.getRevokeStatus().equals("01"))){
								supplierOpeningResult.setRevokeStatus("00");
							}
							if(supplierOpeningResult.getBidOpeningTime()==null){
								supplierOpeningResult.setBidOpeningTime(nowDate);
							}
						}
						
						supplierOpeningResultList.add(supplierOpeningResult);
					}
				}
				
				// Because of the short-circuit, the service is never called once a parse error has
				// occurred. The success message counts the matched suppliers queued for saving.
				boolean result=!parseError && bidPriceResultService.saveSubBidPriceResult(tenderProject.getId(), supplierOpeningResultList, bidPriceResultList,false);
				if(result){// 保存投标分项报价结果
					callBackMsg("\r\n√此次成功导入"+supplierOpeningResultList.size()+Messages.SupplierCouns+SUPPLIER_NAME+"报价！");
				}else{
					callBackMsg("×导入失败！");
				}
		     	callBackMsg("导入"+SUPPLIER_NAME+"结束！");
				// after() is called whether the import succeeded or failed, once the closing
				// message has been sent.
				if(callBack!=null){
					callBack.after();
				}
			}
		}
		
			private void callBackMsg(String msg){
				if(callBack!=null){
					callBack.callBackString(msg);
				}
			}
	}
	/**
	 * 重置供应商总报价
	 * @param supplierOpeningResult
	 */
	private void resetSupplierTotalBidPriceFunction(SupplierOpeningResult supplierOpeningResult){
		// Performs the same summation and write-back as resetSupplierTotalBidPrice, but without
		// redrawing the table, so the import thread never calls into the table widget.
		BigDecimal bidPriceSum=null;
		for(Map.Entry<String, BidPriceResult> bidPriceResultEntry:supplierBidPriceResultMap.entrySet()){
			if(bidPriceResultEntry.getKey().startsWith(supplierOpeningResult.getSupplierId())){
				BidPriceResult bidPriceResult = bidPriceResultEntry.getValue();
				if("01".equals(bidPriceResult.getToinTotal())){
					bidPriceSum=BigDecimalUtils.add(bidPriceSum, bidPriceResult.getBidPrice());
				}
			}
		}
		supplierOpeningResult.setBidPrice(bidPriceSum);
		supplierOpeningResult.setFinalBidPrice(bidPriceSum);
		supplierOpeningResult.setEvaluationPrice(bidPriceSum);
	} 
}
