/*
 * Builds the bid opening price-reading screen: a title bar with exchange-rate, batch-sort and
 * bid-item configuration links, a body area holding one price table, and a save button. The
 * constructor lays out the widgets, then init loads the opening status, the project rule with the
 * anonymity flag, and the supplier list in the background. On the UI thread it then calls
 * refreshBidPrice, which rebuilds the table from the suppliers and bid price items.
 * saveBidPriceAction stores any default item and the table's results. When every listed supplier
 * has opened with a price, it offers to mark the opening complete and then updates statuses and
 * exchange rates.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.common.dialog.BidPriceSubItemDialog;
import com.gx.obe.common.dialog.ExchangeRateDialog;
import com.gx.obe.common.dialog.SupplierBatchOrderDialog;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.thread.SyncThreadSet;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.tools.utils.BidPriceUtils;
import com.gx.utils.ExchangeRateUitls;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 唱标报价界面
 */
public class BidPriceComposite extends Composite {
	private TenderProjectEntity tenderProject;
	private TenderProjectRuleEntity projectRule;
	/**
	 * Suppliers shown in the table: either the same list object as allSupplierList, or a filtered
	 * copy when unsigned suppliers are filtered out.
	 */
	private List<Supplier>supplierList=new ArrayList<Supplier>();

	/**
	 * 唱标记录表
	 */
	private IBidPriceResultTable bidPriceResultTable;

	private EButton save_btn;

	private Composite bid_price_composite;
	
	private ELink addSubbidPriceBtn;
	
	private ELink editSortNo_btn;
	
	/**
	 * Only stored by addActionListener.
	 */
	private ActionListener listener;
	/**
	 * Bid price items (columns) of the tender, reloaded from the service in refreshBidPrice.
	 */
	private List<BidPrice> bidPriceList;
	/**
	 * Unsaved default item built when the tender has no items; saveBidPriceAction inserts it and
	 * then sets this back to null.
	 */
	private BidPrice defaultBidPrice;
	

// 功能集合
	
	private TitleComposite titleComposite;
	
	private Menu menu;
	
	/**
	 * Holds the save button under the key "SAVE". init initialises it with the menu's authority,
	 * and it is passed on to the item configuration dialog.
	 */
	private MenuFunctionUtils menuFunctionUtils=new MenuFunctionUtils();
	
	/**
	 *是否匿名评标
	 */
	private boolean isAnonymous; 
	
	
	private TenderProjectService tenderProjectService;
	
	private ProjectRuleService  projectRuleService;
	
	private SupplierService supplierService;
	
	private BidPriceService bidPriceService;
	
	private BidPriceResultService bidPriceResultService;
	
	/**
	 * 功能页面对象
	 */
	private Action projectAction;
	
	/**
	 * Full supplier list loaded in the background by init; refreshBidPrice numbers these suppliers
	 * and may filter them.
	 */
	List<Supplier>allSupplierList;

	/**
	 * The action supplies the tender project, the menu and later the rule; it is run again after
	 * the opening is completed.
	 */
	public BidPriceComposite(Composite parent, Action action,int style) {
		super(parent, style);
        
		GridLayout gridLayout = new GridLayout(1,false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		projectAction=action;
		this.tenderProject=action.getTenderProject();
		
		titleComposite = new TitleComposite(BidPriceComposite.this,SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		
		//汇率设置
		ELink exchange_rate_label = titleComposite.addELink("EXCHANGE_RATE"); 
		exchange_rate_label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				ExchangeRateDialog exchangeRateDialog = new ExchangeRateDialog(getShell(), tenderProject,projectRule);
				exchangeRateDialog.setTitle(Messages.SetCurrencyConversionRate);
				exchangeRateDialog.open();
			}
		});
		exchange_rate_label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/config.png"));
		exchange_rate_label.setText(Messages.SetCurrencyConversionRate);
		
		editSortNo_btn = titleComposite.addELink("BATCH_SORT");
		editSortNo_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
		editSortNo_btn.setText(Messages.Button_batchSort);
		editSortNo_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				editSortNoAction();
			}
		});
		addSubbidPriceBtn=titleComposite.addELink("CONFIG_BID_PRICE_TABLE");
		addSubbidPriceBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		addSubbidPriceBtn.setText(Messages.Button_configBidOpiningList);
		addSubbidPriceBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addSubbidPriceAction();
			}
		});

		// FillLayout lets the single table fill this area; refreshBidPrice disposes its children
		// and adds a new table each time.
		bid_price_composite=new Composite(BidPriceComposite.this,SWT.NONE);
		bid_price_composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		bid_price_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

// ---------------------------------- 保存按钮 ---------------------------------------
		Composite composite_2 = new Composite(BidPriceComposite.this, SWT.NONE);
		composite_2.setLayout(new GridLayout(1, false));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		save_btn = new EButton(composite_2,SWT.NONE);
		save_btn.setBackground(ColorConstants.SKIN_BG);
		save_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		save_btn.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		save_btn.setArcWidth(6);
		save_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				saveBidPriceAction();
			}
		});
		save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		GridData gd_savebutton_1 = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		gd_savebutton_1.heightHint = 35;
		gd_savebutton_1.widthHint = 200;
		save_btn.setLayoutData(gd_savebutton_1);
		save_btn.setText(Messages.Button_save);
		// Registering the button under "SAVE" before init lets initFunctionAuthority apply the
		// menu's permissions to it.
		menuFunctionUtils.addFunction(save_btn, "SAVE");
		
		
		// Called last because init reads titleComposite, save_btn and bid_price_composite.
		init();
	}



	/**
	 * 初始化数据
	 */
	private void init() {
		tenderProjectService=new TenderProjectService();
		projectRuleService=new ProjectRuleService();
		supplierService=new SupplierService();
		bidPriceService=new BidPriceService();
		bidPriceResultService=new BidPriceResultService();
		menu=projectAction.getMenu();
		// 初始化功能权限
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		
		// A remote status of "01" forces the save button visible; for any other status its
		// visibility is left as it is.
		if("01".equals(tenderProject.getRemoteStatus())){
			WidgetUtils.setControlVisible(save_btn, true);
		}
		
		supplierList.clear();
		//后台加载项目规则、供应商后刷新报价表
		SyncThreadSet myThreadSet = new SyncThreadSet(new SyncThreadSet.Runnable() {
			@Override
			public void run() {
				
				//同步主表是否开标标志
				String bidOpeningStatus=tenderProjectService.getBidOpeningStatusByTenderId(tenderProject.getId());
				tenderProject.setBidOpeningStatus(bidOpeningStatus);
				
				// Widgets may only be touched on the display thread. The disposed check covers the
				// screen being closed while loading is still in progress.
				Display.getDefault().syncExec(new Runnable()	{
					@Override
					public void run() {
						if(!bid_price_composite.isDisposed()){
							// "02" is the completed status that saveBidPriceAction writes.
							// Disabling save here also makes refreshBidPrice build a read-only
							// table.
							if("02".equals(tenderProject.getBidOpeningStatus())){
								if(save_btn!=null&&!save_btn.isDisposed()){
									save_btn.setEnabled(false);
								}
							}
							
							refreshBidPrice();
						}
					}
				});
			}
		});
		
		 myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
				@Override
				public void run() {
					projectRule=projectAction.refreshTenderProjectRule();
					// The anonymity flag controls how refreshBidPrice labels each supplier.
					isAnonymous=projectRuleService.isAnonymous(tenderProject.getId());
				}
			}));
		 myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
				@Override
				public void run() {
					// supplierList may be this same object, so clearing it also empties the list
					// on screen until refreshBidPrice reassigns it.
					if(allSupplierList!=null){
						allSupplierList.clear();
					}
					if(bidPriceList!=null){
						bidPriceList.clear();
					}
					allSupplierList=supplierService.getSupplierOpenBidList(tenderProject.getId());
				}
			}));
		myThreadSet.start();
	}



	/**
	 * 刷新投标报价信息
	 */
	private void refreshBidPrice() {
		// Returns quietly once the screen is disposed, for example when a dialog callback arrives
		// late.
		if(bid_price_composite==null||bid_price_composite.isDisposed()) return;
			//清除旧的表格
			for(Control control:bid_price_composite.getChildren()){
				control.dispose();
			}
			
			// Items are reloaded only when suppliers exist; otherwise bidPriceList keeps its
			// previous contents, which init's task may have cleared.
			if(allSupplierList!=null&&allSupplierList.size()>0){
				bidPriceList=bidPriceService.getTenderBidPriceList(tenderProject.getId());
			}
			int index=1;
			if(allSupplierList!=null){
				for(Supplier supplier:allSupplierList){
					// The index starts at 1 and follows list order, so the third supplier gets
					// index 3.
					supplier.setAnonymous(isAnonymous, index);
					index++;
				}
				//是否需要过滤未创建投标的供应商
				if(PropertiesUtils.getProperty("filterNoSignSupplier", "00").equals("01")){
					supplierList=new ArrayList<Supplier>();
					for(Supplier supplier:allSupplierList){
						if(supplier.getSignTime()!=null){
							supplierList.add(supplier);
						}
					}
				}else{
					supplierList=allSupplierList;
				}
			}
			// Ensures the table and the save count always get a non-null list, even before any
			// suppliers have loaded.
			if(supplierList==null)supplierList=new ArrayList<Supplier>();
			
			defaultBidPrice=null;
			//尝试获取预配置数据
			if(bidPriceList==null||bidPriceList.size()==0){
				List<BidPrice> bidPriceTable=BidPriceUtils.getBidPriceTable(tenderProject.getId(), tenderProject.getTenderNo());
				if(bidPriceTable!=null&&bidPriceTable.size()>0){
					boolean batchSaveFlag=bidPriceService.batchSaveResolverBidPriceTable(bidPriceTable);
					if(batchSaveFlag){
						bidPriceList=bidPriceService.getTenderBidPriceList(tenderProject.getId());
					}
				}
			}
			
			// If still empty, a single in-memory item is built: type "01" bid price, included in
			// the total ("01"), code equal to its new id, sort number 1, and the rule's default
			// price unit. It is stored only when saved.
			if(bidPriceList==null||bidPriceList.size()==0){
				bidPriceList=new ArrayList<BidPrice>();
				defaultBidPrice=new BidPrice();
				defaultBidPrice.setId(UuidUtils.getUUID());
				defaultBidPrice.setTenderId(tenderProject.getId());
				defaultBidPrice.setJoinTotal("01"); //01 参与
				defaultBidPrice.setBidPriceType("01");  //01 投标价格 
				defaultBidPrice.setBidPriceName(Messages.BidPrice);
				defaultBidPrice.setBidPriceCode(defaultBidPrice.getId());
				defaultBidPrice.setPriceUnit(projectRule.getPriceUnitUseDefault());
				defaultBidPrice.setSortNo(1);
				//默认的投标价
				bidPriceList.add(defaultBidPrice);
			}
			
			//--------table--------
			if(bidPriceList!=null&&bidPriceList.size()>0){
				bidPriceResultTable=new SubBidPriceTableComposite(bid_price_composite, SWT.NONE);
				
			}else{
				bidPriceResultTable=new BidPriceTableComposite(bid_price_composite, SWT.NONE);
			}
			// The table is editable only while the save button is both visible and enabled.
			bidPriceResultTable.refreshBidPriceResult(tenderProject, projectRule, supplierList, bidPriceList,save_btn.getVisible()&&save_btn.getEnabled());
			bid_price_composite.layout();
	}
	


	private void saveBidPriceAction(){
		// Does nothing while save is disabled, for example after the opening has been marked
		// complete.
		if(!save_btn.getEnabled()){
			return;
		}
		//保存
		if(defaultBidPrice!=null){
			boolean bidPriceSaveFlag = bidPriceService.insert(defaultBidPrice);
			if(!bidPriceSaveFlag){
				MessageDialog.openError(getShell(),Messages.Tips_setBidOpenListError);
				return;
			}
			defaultBidPrice = null;
		}
		
		
		boolean bidPriceResultSaveFlag=bidPriceResultTable.saveBidPriceResult();
		
		if(bidPriceResultSaveFlag){
			// Rebuilds the table, then counts suppliers whose opening result has status "01" and a
			// non-null price.
			refreshBidPrice();
			int bidOpeningSuccessCount = 0;
			
			if(supplierList!=null){
				for(Supplier supplier:supplierList){
					SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
					if(supplierOpeningResult!=null){
						if("01".equals(supplierOpeningResult.getOpeningStatus()) && supplierOpeningResult.getBidPrice()!=null ){
							bidOpeningSuccessCount++;
						}
					}
				}
			}
			
			// Completion is offered only when every listed supplier counts: 3 of 3 asks for
			// confirmation, while 2 of 3 only shows the short success message. An empty list gives
			// 0 == 0 and also asks.
			if(bidOpeningSuccessCount==supplierList.size() && 
					MessageDialog.openConfirm(getShell(), Messages.Button_complateBidOpening,Messages.Tips_bidPriceSavesuccess,new String[]{Messages.Button_confirm,Messages.Button_cancel})){
				tenderProject.setBidOpeningStatus("02");
				//自动设置总报价为完成状态
				tenderProject.setPriceBidStatus("02");
				// Writes only the id and the two status fields, both set to "02".
				tenderProjectService.updateAssignProperty(tenderProject, new String[]{"id","bidOpeningStatus","priceBidStatus"});
				
				// A parent project, if one exists, is marked as opened too, using a new entity
				// that carries only its id and status.
				if(tenderProject.getParentId()!=null){
					TenderProjectEntity parentTenderProject=new TenderProjectEntity();
					parentTenderProject.setId(tenderProject.getParentId());
					parentTenderProject.setBidOpeningStatus("02");
					tenderProjectService.updateAssignProperty(parentTenderProject, new String[]{"id","bidOpeningStatus"});
				}
				
				//同步计算汇率
				List<BidPriceResult> bidPriceResultList=bidPriceResultService.getBidPriceResultList(tenderProject.getId(), null);
				if(bidPriceResultList!=null&&bidPriceResultList.size()>0){
					// Converts the saved results using the rule's "exchangeRate" parameter.
					ExchangeRateUitls.exchangeRate(tenderProject, bidPriceResultList, (ExchangeRate)projectRule.getParamByKey("exchangeRate"));
				}
				
				//更新加载
				if(projectAction!=null)projectAction.run();
			}else{
				MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
			}
		}else{
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
		}
	}
	
	
	
	/**
	 * 修改供应商顺序
	 */
	private void editSortNoAction(){
		// The dialog receives the displayed supplier list; its callback rebuilds the table so the
		// new order shows.
		SupplierBatchOrderDialog dialog=new SupplierBatchOrderDialog(getShell(), supplierList, new CallBack() {
			@Override
			public void callBack() {
				refreshBidPrice();
			}
		});
		dialog.open();
	}

	
	/**
	 * 配置唱标项
	 */
	private void addSubbidPriceAction() {
		if(!addSubbidPriceBtn.getEnabled()){
			return;
		}
		BidPriceSubItemDialog subBidPriceDialog = new BidPriceSubItemDialog(this.getShell(),tenderProject, projectRule,menuFunctionUtils);
		subBidPriceDialog.setTitle(Messages.Button_configBidOpiningList);
		subBidPriceDialog.open();
		// Rebuilds the table after open returns, so changed items become columns.
		refreshBidPrice();
	}
	

	
	/**
	 * 添加事件
	 * 
	 * @param listener
	 */
	public void addActionListener(ActionListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * 导入投标明细信息
	 */
	private void importBidPrice(){
		// Delegates the import to the current table, then rebuilds it from stored data.
		bidPriceResultTable.importBidPrice();
		refreshBidPrice();
	}
	

	
	
}
