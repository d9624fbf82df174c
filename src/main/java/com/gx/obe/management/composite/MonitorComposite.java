/*
 * Shows and manages the supervisors of one tender project in two grids: workers whose monitor type
 * is "00" go in the upper grid, and those with "01" go in the lower one. The constructor builds
 * the title links and both grids, then calls init, which sets up the services and authority, does
 * the first load and attaches the selection listeners. loadEvaluationUser is the single refresh
 * path: it fetches workers through WorkerService, splits them into monitorList and buyMonitorList,
 * rebuilds loginRecordMap and redraws both grids. Edit, delete and password reset act on the upper
 * grid's selected row, which stores its Worker under the key "worker".
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.dialog.ApplyToOtherTenderPackMonitorDialog;
import com.gx.obe.management.dialog.EditWorkerDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.thread.DownloadMonitorsThread;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 *	监督人员配置
 **/
public class MonitorComposite extends Composite {
	/**
	 * Project taken from the action passed to the constructor; its id scopes every WorkerService
	 * call, and its tender type and parent id shape the batch-apply link.
	 */
	private TenderProjectEntity tenderProjectEntity;
	private WorkerService workerService;
	private ELink addNewWorkerBtn;
	private ELink updateWorkerBtn;
	private ELink delWorkerBtn;
	private Grid monitorGrid;

	private List<Worker> workerList;
	/**
	 * Worker type passed to every WorkerService call and dialog here; it is separate from the
	 * monitorType values "00"/"01" that decide which grid a worker appears in.
	 */
	private String workerType = "00";
	/**
	 * Login records keyed by user id, rebuilt by initLoginRecord; a user present here is shown as
	 * logged in with the record's IP. When two records share a user id, the later one in list
	 * order wins because put overwrites.
	 */
	private Map<String, AuthLoginRecordEntity> loginRecordMap = new HashMap<String, AuthLoginRecordEntity>();
	private UserLoginRecordService loginRecordService;
	private ELink synchronousWorkerBtn;
	private Menu menu;
	/**
	 * Registers controls under function codes and reads per-function authority from the menu;
	 * getAuthority returning "01" unlocks the extra context-menu items.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private TitleComposite titleComposite;
	private UserService userService;
	private Grid buyMonitorGrid ;
	/**
	 * Upper-grid workers (monitor type "00") from the last load; applyToOtherPackAction checks
	 * only this list.
	 */
	private ArrayList<Worker> monitorList;
	private ArrayList<Worker> buyMonitorList;
	private ELink applyToOtherPackBtn;//批量复制到其他包
	/**
	 * The action supplies the project and menu. Widgets are built top to bottom (title links,
	 * upper grid, purchase title, lower grid), and init runs last because it reads all of them.
	 */
	public MonitorComposite(Composite parent,Action projectAction, int style) {
		super(parent, style);
		LogUtils.logClass(MonitorComposite.class);
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				
			}
		});
		this.tenderProjectEntity = projectAction.getTenderProject();
		menu = projectAction.getMenu();
		titleComposite = new TitleComposite(this, SWT.NONE);
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// This plain text is replaced in init by a formatted label that names the sub-package
		// term.
		applyToOtherPackBtn = titleComposite.addELink("BATCH_APPLY");
		applyToOtherPackBtn.setText(Messages.Button_applyToOthers);
		applyToOtherPackBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/copy.png"));
		applyToOtherPackBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				applyToOtherPackAction();
			}
		});
		// 初始化按钮
		ELink refreshBtn = titleComposite.addELink("REFRESH");
		refreshBtn.setText(Messages.Button_refresh);
		refreshBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));
		refreshBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				loadEvaluationUser();
			}
		});

		synchronousWorkerBtn = titleComposite.addELink("DOWNLOAD");
		synchronousWorkerBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				synchronousWorkerAction();
			}
		});
		synchronousWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/download.png"));
		synchronousWorkerBtn.setText(Messages.Button_download);

		addNewWorkerBtn = titleComposite.addELink("ADD");
		addNewWorkerBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				createMonitorAction();
			}
		});
		addNewWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		addNewWorkerBtn.setText(Messages.Button_add);
		
		updateWorkerBtn = titleComposite.addELink("EDIT");
		updateWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png"));
		updateWorkerBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				updateWorkerAction();
			}
		});
		updateWorkerBtn.setText(Messages.Button_modify);
		
		delWorkerBtn = titleComposite.addELink("DELETE");
		delWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		delWorkerBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				delWorkerAction();
			}
		});
		delWorkerBtn.setText(Messages.Button_delete);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout compositeLayout = new GridLayout(1, false);
		compositeLayout.verticalSpacing = 0;
		compositeLayout.horizontalSpacing = 1;
		compositeLayout.marginHeight = 1;
		compositeLayout.marginWidth = 1;
		composite.setLayout(compositeLayout);
		composite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));
		// 创建监督人员列表
		monitorGrid = new Grid(composite, SWT.V_SCROLL | SWT.H_SCROLL);
		monitorGrid.setHeaderVisible(true);
		monitorGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		GridColumn numColumn = new GridColumn(monitorGrid, SWT.CENTER);
		numColumn.setText(Messages.Num);
		numColumn.setWidth(40);
		numColumn.setMaxmumWidth(50);
		GridColumn nameColumn = new GridColumn(monitorGrid, SWT.CENTER);
		nameColumn.setText(Messages.FullName);
		nameColumn.setWidth(80);
		GridColumn accountColumn = new GridColumn(monitorGrid, SWT.CENTER);
		accountColumn.setText(Messages.Account);
		accountColumn.setWidth(80);
		GridColumn ipColumn = new GridColumn(monitorGrid, SWT.CENTER);
		ipColumn.setText(Messages.Login_ip);
		ipColumn.setWidth(80);
		GridColumn statusColumn = new GridColumn(monitorGrid, SWT.CENTER);
		statusColumn.setText(Messages.Login_status);
		statusColumn.setWidth(80);
		TitleComposite purchaseSupervisorTitleComposite = new TitleComposite(this, SWT.NONE);
		purchaseSupervisorTitleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		purchaseSupervisorTitleComposite.setTitle(Messages.PurchaseSupervisor);
		// The purchase section's title and body are both registered under "PURCHASE_SUPERVISOR",
		// so that authority governs the whole lower section.
		menuFunctionUtils.addFunction(purchaseSupervisorTitleComposite, "PURCHASE_SUPERVISOR");
		Composite buyMonitorComposite = new Composite(this, SWT.NONE);
		buyMonitorComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridData purchaseGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Both sections grab extra vertical space; the height hint of 100 sets the lower grid's
		// preferred height.
		purchaseGridData.heightHint = 100;
		buyMonitorComposite.setLayoutData(purchaseGridData);
		GridLayout buyGridLayout = new GridLayout(1, false);
		buyGridLayout.marginHeight = 1;
		buyGridLayout.marginWidth = 1;
		buyMonitorComposite.setLayout(buyGridLayout);
		buyMonitorComposite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));
		// 菜单功能权限设置 
		menuFunctionUtils.addFunction(buyMonitorComposite, "PURCHASE_SUPERVISOR");
		// Same five columns as the upper grid, so setMonitorItemInfo can fill rows in either grid.
		buyMonitorGrid = new Grid(buyMonitorComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		buyMonitorGrid.setHeaderVisible(true);
		buyMonitorGrid.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		
		GridColumn buyNumColumn = new GridColumn(buyMonitorGrid, SWT.CENTER);
		buyNumColumn.setText(Messages.Num);
		buyNumColumn.setWidth(40);
		buyNumColumn.setMaxmumWidth(50);
		GridColumn buyNameColumn = new GridColumn(buyMonitorGrid, SWT.CENTER);
		buyNameColumn.setText(Messages.FullName);
		buyNameColumn.setWidth(80);
		GridColumn buyAccountColumn = new GridColumn(buyMonitorGrid, SWT.CENTER);
		buyAccountColumn.setText(Messages.Account);
		buyAccountColumn.setWidth(80);
		GridColumn buyIpColumn = new GridColumn(buyMonitorGrid, SWT.CENTER);
		buyIpColumn.setText(Messages.Login_ip);
		buyIpColumn.setWidth(80);
		GridColumn buyStatusColumn = new GridColumn(buyMonitorGrid, SWT.CENTER);
		buyStatusColumn.setText(Messages.Login_status);
		buyStatusColumn.setWidth(80);
		
		init();
	}
	
	private void init() {
		// Nothing is set up if the title bar is already disposed.
		if (titleComposite.isDisposed()) {
			return;
		}
		// Button_applyToOthers holds a placeholder that is filled with the localized "subPackage"
		// term for the project's tender type. The link is only visible when the project has a
		// parent id.
		applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, I18N.getString("subPackage",tenderProjectEntity.getTenderType())));
		WidgetUtils.setControlVisible(applyToOtherPackBtn, tenderProjectEntity.getParentId()!=null);
		titleComposite.setTitle(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		workerService = new WorkerService();
		loginRecordService = new UserLoginRecordService();
		// Applies the menu's function authority to the links held in the title's function
		// composite.
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		
		
		// The first load runs before the listeners are attached; loadEvaluationUser itself calls
		// selectMonitorAction, so the edit and delete links start in the right state.
		loadEvaluationUser();
		// 设置行高
		monitorGrid.setItemHeight(Constants.ROW_HIGHT);
		monitorGrid.addListener(SWT.Selection, new GridSelectionListener() {

			@Override
			public void leftMouseButtonDown(GridItem item) {
				selectMonitorAction();
			}
			@Override
			public void rightMouseButtonDown(GridItem item) {
				mouseRightClickAction();
			}
		});
		// The lower grid reacts only to right clicks; selecting in it never changes the edit or
		// delete links.
		buyMonitorGrid.addListener(SWT.Selection, new GridSelectionListener() {
			
			@Override
			public void rightMouseButtonDown(GridItem item) {
				downMouseRightClickAction();
			}
		});
		
	}
	
	/**
	 * Fetches all workers of the project and rebuilds both lists on every call. A monitor type
	 * other than "00" or "01" puts a worker in neither grid. Rows whose user is null are skipped,
	 * and the number in column 0 counts only shown rows: for three workers where the second has no
	 * user, the shown rows get 1 and 2.
	 */
	private void loadEvaluationUser() {
		workerList = workerService.getWorkerList(false, tenderProjectEntity.getId(), workerType);
		monitorList = new ArrayList<Worker>();
		buyMonitorList = new ArrayList<Worker>();
		// Login records are refreshed only when workers exist; with an empty result the map keeps
		// its old contents, but no rows are drawn.
		if (workerList != null && workerList.size() > 0) {
			for (Worker member :workerList) {
				if("00".equals(member.getMonitorType())) {
					monitorList.add(member);
				}else if("01".equals(member.getMonitorType())) {
					buyMonitorList.add(member);
				}
			}
			// 初始化人员登录情况
			initLoginRecord(workerList);
		}
		// Rendering is skipped once the grid has been disposed, after the lists have already been
		// refreshed.
		if (monitorGrid.isDisposed()) {
			return;
		}
		monitorGrid.removeAll();
		buyMonitorGrid.removeAll();
		if (monitorList != null && monitorList.size() > 0) {
			int index = 1;
			for (Worker member : monitorList) {
				AuthUser user = member.getUser();
				if (user == null) {
					continue;
				}
				GridItem gridItem = new GridItem(monitorGrid, SWT.NONE);
				gridItem.setText(0, index++ + "");
				setMonitorItemInfo(gridItem, member);
			}
		}
		// 如果没有选中则选中第一个
		if (monitorGrid.getItemCount() > 0 && monitorGrid.getSelectionCount() == 0) {
			monitorGrid.setSelection(0);
		}
		monitorGrid.resizeColumnWidth();
		selectMonitorAction();
		//采购监督人员表
		if (buyMonitorList != null && buyMonitorList.size() > 0) {
			int index = 1;
			for (Worker member : buyMonitorList) {
				AuthUser user = member.getUser();
				if (user == null) {
					continue;
				}
				GridItem gridItem = new GridItem(buyMonitorGrid, SWT.NONE);
				gridItem.setText(0, index++ + "");
				setMonitorItemInfo(gridItem, member);
			}
		}
		buyMonitorGrid.resizeColumnWidth();
		
	}
	
	/*
	 * 当前监督人员登录情况
	 */
	private void initLoginRecord(List<Worker> workerList) {
		loginRecordMap.clear();
		List<AuthLoginRecordEntity> loginRecordList = loginRecordService.getLoginRecordByEvalBidRoomId(null);
		if(loginRecordList == null || loginRecordList.size() == 0){
			loginRecordList = loginRecordService.getLoginRecordAllList();
		}
		List<String> userIdList = new ArrayList<String>();
		for (Worker member : workerList) {
			userIdList.add(member.getUserId());
		}
		if (loginRecordList != null && loginRecordList.size() > 0) {
			// 只统计有效时间之后的登录记录
			Date effectiveTime  = DateUtils.add(NowTimeUtils.getNowDate(), 3, -1);
			if (loginRecordList != null && loginRecordList.size() > 0) {
				for (AuthLoginRecordEntity authLoginRecordEntity : loginRecordList) {
					if (authLoginRecordEntity.getUserId() != null && authLoginRecordEntity.getLoginTime().after(effectiveTime)) {
						loginRecordMap.put(authLoginRecordEntity.getUserId(), authLoginRecordEntity);
					}
				}
			}
		}
	}

	/**
	 * Edit and delete are enabled only while the upper grid has a selection; the lower grid has no
	 * edit or delete links.
	 */
	private void selectMonitorAction() {
		updateWorkerBtn.setEnabled(monitorGrid.getSelectionCount() > 0);
		delWorkerBtn.setEnabled(monitorGrid.getSelectionCount() > 0);
	}

	/**
	 * Callers must skip workers with a null user, because the user's name and account are read
	 * directly. The login columns come from loginRecordMap, and the Worker is stored under
	 * "worker" for getSelectionWorker.
	 */
	private void setMonitorItemInfo(GridItem gridItem, Worker worker) {
		AuthUser user = worker.getUser();
		gridItem.setText(1, user.getUserName());
		gridItem.setText(2, user.getUserAccount());
		AuthLoginRecordEntity authLoginRecordEntity = loginRecordMap.get(worker.getUserId());
		if (authLoginRecordEntity != null) {
			gridItem.setText(3, ObjectUtils.getObjString(authLoginRecordEntity.getIp()));
			gridItem.setText(4, Messages.Logged_in);
		} else {
			gridItem.setText(3, "");
			gridItem.setText(4, Messages.NotLogged_in);
		}
		gridItem.setData("worker", worker);
	}

	/**
	 * Does nothing while the add link is disabled. A confirmed dialog appends one row to the upper
	 * grid without reloading: with three rows, the new row is numbered 4 from getItemCount, shown
	 * as not logged in, and then selected.
	 */
	private void createMonitorAction() {
		if (addNewWorkerBtn.getEnabled()) {
			EditWorkerDialog dialog = new EditWorkerDialog(getShell(),tenderProjectEntity, null, workerType);
			dialog.setCallBack(new CallBack() {
				@Override
				public void callBackObject(Object obj) {
					Worker selectEvalWorker = null;
					if (obj != null) {
						selectEvalWorker = (Worker) obj;
					}
					if (selectEvalWorker != null) {
						// 选中新创建的监督人员
						GridItem gridItem = new GridItem(monitorGrid, SWT.NONE);
						gridItem.setText(0, ObjectUtils.getObjString(monitorGrid.getItemCount()));
						gridItem.setText(1, selectEvalWorker.getUser().getUserName());
						gridItem.setText(2, selectEvalWorker.getUser().getUserAccount());
						gridItem.setText(3, "");
						gridItem.setText(4, Messages.NotLogged_in);
						gridItem.setData("worker", selectEvalWorker);
						monitorGrid.setSelection(new GridItem[] { gridItem });
					}
				}
			});
			dialog.open();
		}
	}

	/**
	 * Runs only while the edit link is enabled, which requires a selection. On a non-null result
	 * the selected row gets the new Worker and name; account and login columns keep their old text
	 * until the next load.
	 */
	private void updateWorkerAction() {
		if (updateWorkerBtn.getEnabled()) {
			Worker selectExpert = getSelectionWorker();
			EditWorkerDialog dialog = new EditWorkerDialog(getShell(), tenderProjectEntity, selectExpert, workerType);
			dialog.setCallBack(new CallBack() {
				@Override
				public void callBackObject(Object obj) {
					Worker selectEvalWorker = null;
					if (obj != null) {
						selectEvalWorker = (Worker) obj;
					}
					if (selectEvalWorker != null) {
						GridItem selectItem = monitorGrid.getSelection()[0];
						selectItem.setData("worker", selectEvalWorker);
						selectItem.setText(1, selectEvalWorker.getUser().getUserName());
					}
				}
			});
			dialog.open();
		}
	}

	/**
	 * Returns the Worker stored under "worker" on the first selected upper-grid row, or null when
	 * nothing is selected.
	 */
	private Worker getSelectionWorker() {
		Worker selectWorker = null;
		if (monitorGrid.getSelectionCount() > 0) {
			selectWorker = (Worker) monitorGrid.getSelection()[0].getData("worker");
		}
		return selectWorker;
	}

	/**
	 * The grid changes only after the service reports success. Example: with five rows and index 2
	 * selected, the row is disposed, index 2 is selected again and rows 2..3 are renumbered 3 and
	 * 4. With index 4 selected, four rows remain, 4 is not below the count, and index 3 is
	 * selected without any renumbering.
	 */
	private void delWorkerAction() {
		if (delWorkerBtn.getEnabled()) {
			Worker selectWorker = getSelectionWorker();
			if (selectWorker != null && MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteObj, ObjectUtils.getObjString(selectWorker.getUser().getUserName())), new String[] { Messages.Button_confirm, Messages.Button_cancel })) {
				if (workerService.deleteWorker(tenderProjectEntity.getId(), selectWorker.getUserId(), workerType)) {
					int selectIndex = monitorGrid.getSelectionIndex();
					monitorGrid.getSelection()[0].dispose();
					if (monitorGrid.getItemCount() > 0) {
						if (monitorGrid.getItemCount() > selectIndex) {
							monitorGrid.setSelection(selectIndex);
							for (int i = selectIndex; i < monitorGrid.getItemCount(); i++) {
								GridItem gridItem =monitorGrid.getItem(i);
								gridItem.setText(0, (i +1) + "");
							}
						}else{
							monitorGrid.setSelection(selectIndex - 1);
						}
					}
					selectMonitorAction();
				}else{
					MessageDialog.openWarning(getShell(), Messages.Tips_deleteFail);
				}
			}
		}
	}
	/**
	 * Deletes all monitor type "00" workers of the project through the third argument, then clears
	 * only the upper grid and disables edit and delete.
	 */
	private void delAllWorkerAction() {
		if (MessageDialog.openConfirm(getShell(), "确定要删除全部监督人员吗？") ) {
			if(workerService.delAllWorkers(tenderProjectEntity.getId(),workerType,"00")){
				monitorGrid.removeAll();
				selectMonitorAction();
			}
		}
	}
	/**
	 * Same as the upper delete-all but for monitor type "01", clearing only the lower grid.
	 */
	private void delDownGridAllWorkerAction() {
		if (MessageDialog.openConfirm(getShell(), "确定要删除全部采购监督人吗？") ) {
			if(workerService.delAllWorkers(tenderProjectEntity.getId(),workerType,"01")){
				buyMonitorGrid.removeAll();
			}
		}
	}
	/**
	 * The download thread is started with the dialog's callback before the dialog opens, so its
	 * progress reaches the dialog; both grids are reloaded once dialog.open returns.
	 */
	private void synchronousWorkerAction() {
		String type = (String) synchronousWorkerBtn.getData("type");
		MessageViewDialog dialog = new MessageViewDialog(getShell(), -1);
		new DownloadMonitorsThread(tenderProjectEntity,  dialog.getCallBack()).start();
		dialog.setTitle(MessageFormat.format(Messages.Button_downloadFormat, Messages.Supervisor));
		dialog.open();
		loadEvaluationUser();
	}
	/**
	 * Reuses the three title links as menu items; delete-all and password reset are added only
	 * when their function authority is "01".
	 */
	private void mouseRightClickAction() {
		EMenu gmenu = new EMenu(this.getShell());
		gmenu.addMenuItem(addNewWorkerBtn);
		gmenu.addMenuItem(updateWorkerBtn);
		gmenu.addMenuItem(delWorkerBtn);
		if("01".equals(menuFunctionUtils.getAuthority("DELETE_ALL"))) {//删除所有
			gmenu.addMenuItem(Messages.Button_deleteAll, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"), true, new EMenu.ClickListener() {
				
				@Override
				public void click() {
					delAllWorkerAction();	
				}
			});
		}
		
		if("01".equals(menuFunctionUtils.getAuthority("RESET_PASSWORD"))) {//重置密码
			gmenu.addMenuItem(Messages.PasswordModify, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/reStart.png"), true, new EMenu.ClickListener() {
				
				@Override
				public void click() {
					reSetPassWordAction();	
				}
			});
		}
		gmenu.open();
	}
	/**
	 * Acts on the upper grid's selection. After confirmation it sets the user's password to the
	 * MD5 hash of the configured "defaultPassword" property (or a built-in fallback) and marks
	 * defaultPassword "01". Only those two properties are written; the service is created on first
	 * use.
	 */
	private void reSetPassWordAction() {
		Worker selectWorker = getSelectionWorker();
		if (selectWorker != null) {
			if (MessageDialog.openConfirm(getShell(), Messages.PasswordModify,
					"是否将[" + selectWorker.getUser().getUserName() + "]重置密码！",
					new String[] { "确认重置密码", Messages.Button_cancel })) {
				AuthUser user=selectWorker.getUser();
				String defaultPwd = PropertiesUtils.getProperty("defaultPassword", "123456");
				user.setUserPassword(MD5Utils.getMD5String(defaultPwd));
				user.setDefaultPassword("01");
				if(userService==null) {
					userService = new UserService();  
				}
				if(userService.updateAssignProperty(user,new String[] {"userPassword","defaultPassword"})) {
					MessageDialog.openInformation(getShell(),"已重置为初始化密码["+defaultPwd+"]！");
				}else {
					MessageDialog.openShortMessage("重置密码失败！");
				}
			}
		}
	}
	/**
	 * The lower grid's menu offers only delete-all for monitor type "01".
	 */
	private void downMouseRightClickAction() {
		EMenu gmenu = new EMenu(this.getShell());
		gmenu.addMenuItem(Messages.Button_deleteAll, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"), true, new EMenu.ClickListener() {
			
			@Override
			public void click() {
				delDownGridAllWorkerAction();	
			}
		});
		gmenu.open();
		
	}
	/**
	 * Opens the copy dialog only when the upper grid's list is non-empty; purchase supervisors
	 * alone do not allow a batch copy.
	 */
	private void applyToOtherPackAction() {
		if(monitorList!=null&&monitorList.size()>0) {
			ApplyToOtherTenderPackMonitorDialog applyToOtherTenderPackDialog = new ApplyToOtherTenderPackMonitorDialog(getShell(), tenderProjectEntity, workerType);
			applyToOtherTenderPackDialog.open();
		}else {
			MessageDialog.openShortMessage("当前没有可批量复制的数据！");
		}
	}
	/**
	 * Later margin calls override earlier ones, so the final margins are left 20, right 10, top 5
	 * and bottom 5.
	 */
	private void setanswerBtnCss(ImageButton answerBtn) {
		answerBtn.setRightMargin(10);
		answerBtn.setLeftMargin(10);
		answerBtn.setTopMargin(5);
		answerBtn.setBottomMargin(5);
		answerBtn.setRightMargin(20);
		answerBtn.setLeftMargin(20);
		answerBtn.setTopMargin(5);
		answerBtn.setBottomMargin(5);
		answerBtn.setRightMargin(10);
		answerBtn.setFont(SWTResourceManager.getFont("微软雅黑",10, SWT.NONE));
		answerBtn.setForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		answerBtn.setBackgroundColor(ColorConstants.SKIN_BG);
	}
	@Override
	protected void checkSubclass() {
		
	}
}
