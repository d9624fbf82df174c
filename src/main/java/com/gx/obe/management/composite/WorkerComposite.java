/*
 * Shows the workers of one tender project in a Grid with columns for row number, name, account,
 * login IP and login status, and lets the user refresh, download, add, edit and delete them from
 * title-bar links or a right-click menu. Rows are loaded from WorkerService, and a login-record
 * map built in the same pass decides each row's IP and status text. Each row stores its Worker
 * under the data key "worker", and the edit, delete and password-reset actions read it back from
 * the selected row. The services are created in init, which the constructor calls last, so no load
 * or action can run before them.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.dialog.EditWorkerDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.thread.DownloadWorkersThread;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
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
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 项目工作人员
 *
 */
public class WorkerComposite extends Composite {
	/**
	 * Taken from the Action in the constructor; its id scopes every worker query, delete and
	 * in-progress check below.
	 */
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectService tenderProjectService;
	private WorkerService workerService;
	private ELink addNewWorkerBtn;
	private ELink updateWorkerBtn;
	private ELink delWorkerBtn;
	private Grid workerGrid;
	private List<Worker> workerList;
	/**
	 * Passed unchanged to getWorkerList, deleteWorker, delAllWorkers and the edit dialog; nothing
	 * in this class reassigns it.
	 */
	private String workerType = "01";
	/**
	 * Keyed by user id and rebuilt on every non-empty load; a row shows as logged in only when its
	 * worker's user id has an entry here.
	 */
	private Map<String, AuthLoginRecordEntity> loginRecordMap = new HashMap<String, AuthLoginRecordEntity>();
	private UserLoginRecordService loginRecordService;
	private ELink synchronousWorkerBtn;
	private TitleComposite titleComposite;
	private Menu menu;
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private UserService userService;

	/**
	 * Builds the title links and the grid before calling init, because init fills that grid and
	 * sets the title text.
	 */
	public WorkerComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);

		LogUtils.logClass(WorkerComposite.class);
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;

		setLayout(gridLayout);

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
			}
		});
		tenderProjectEntity = projectAction.getTenderProject();
		menu = projectAction.getMenu();
		// All five links are added to this title bar before init passes its function composite to
		// initFunctionAuthority, so that call sees every link.
		titleComposite = new TitleComposite(this, SWT.NONE);

		titleComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1,
				1));

		ELink refreshBtn = titleComposite.addELink("REFRESH");
		refreshBtn.setText(Messages.Button_refresh);
		refreshBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/refresh.png"));
		refreshBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				loadEvaluationUser();
			}
		});

		synchronousWorkerBtn = titleComposite.addELink("DOWNLOAD");
		synchronousWorkerBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				synchronousWorkerAction();
			}
		});
		synchronousWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/download.png"));
		synchronousWorkerBtn.setText(Messages.Button_download);
		addNewWorkerBtn = titleComposite.addELink("ADD");

		addNewWorkerBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				createMonitorAction();
			}
		});
		addNewWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/add.png"));
		addNewWorkerBtn.setText(Messages.Button_add);
		updateWorkerBtn = titleComposite.addELink("EDIT");
		updateWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/edit.png"));
		updateWorkerBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				updateWorkerAction();
			}
		});
		updateWorkerBtn.setText(Messages.Button_modify);
		delWorkerBtn = titleComposite.addELink("DELETE");
		delWorkerBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/delete.png"));
		delWorkerBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				delWorkerAction();
			}
		});
		delWorkerBtn.setText(Messages.Button_delete);
		// The outer composite takes the border colour and has 1-pixel margins. That colour shows
		// only in the margin around the white content, which draws a one-pixel frame around the
		// grid.
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		composite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridLayout borderLayout = new GridLayout(1, false);
		borderLayout.verticalSpacing = 0;
		borderLayout.horizontalSpacing = 1;
		borderLayout.marginHeight = 1;
		borderLayout.marginWidth = 1;
		composite.setLayout(borderLayout);

		Composite contentComposite = new Composite(composite, SWT.NONE);
		contentComposite.setBackground(SWTResourceManager.getColor(1));
		contentComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentComposite.setLayout(contentLayout);

		workerGrid = new Grid(contentComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		workerGrid.setHeaderVisible(true);
		workerGrid.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

	
		// Column order fixes the indices used by every setText call: 0 number, 1 name, 2 account,
		// 3 login IP, 4 login status.
		GridColumn gridNumColumn = new GridColumn(workerGrid, SWT.CENTER);
		gridNumColumn.setText(Messages.Num);
		gridNumColumn.setWidth(40);
		gridNumColumn.setMaxmumWidth(50);

	
		GridColumn fullNameColumn = new GridColumn(workerGrid, SWT.CENTER);
		fullNameColumn.setText(Messages.FullName);
		fullNameColumn.setWidth(80);

		GridColumn accountColumn = new GridColumn(workerGrid, SWT.CENTER);
		accountColumn.setText(Messages.Account);
		accountColumn.setWidth(80);

		
		GridColumn loginIpColumn = new GridColumn(workerGrid, SWT.CENTER);
		loginIpColumn.setText(Messages.Login_ip);
		loginIpColumn.setWidth(80);
		
		GridColumn loginStatusColumn = new GridColumn(workerGrid, SWT.CENTER);
		loginStatusColumn.setText(Messages.Login_status);
		loginStatusColumn.setWidth(80);

		// Runs last so that titleComposite and workerGrid already exist when init uses them.
		init();

	}

	private void init() {

		// Stops when the title bar is already disposed, so no service, title or listener is set up
		// on a dead widget.
		if (titleComposite.isDisposed()) {
			return;
		}
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(
				menu.getLanguageCode(), menu.getMenuShortName())));
		// These services stay null until this point, and loadEvaluationUser and the action methods
		// call them without null checks.
		workerService = new WorkerService();
		loginRecordService = new UserLoginRecordService();
		userService=new UserService();
	
		tenderProjectService = new TenderProjectService();

		loadEvaluationUser();
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());

		workerGrid.setItemHeight(Constants.ROW_HIGHT);

		// A left click only re-evaluates whether edit and delete are enabled; a right click opens
		// the context menu built in mouseRightClickAction.
		workerGrid.addListener(SWT.Selection, new GridSelectionListener() {
			@Override
			public void leftMouseButtonDown(GridItem item) {
				selectMonitorAction();
			}

			@Override
			public void rightMouseButtonDown(GridItem item) {
				mouseRightClickAction();
			}
		});

	}

	/**
	 * Rebuilds every row from the service. Row numbers count only workers that have a user, so
	 * numbering stays contiguous: workers A (has user), B (null user) and C (has user) become rows
	 * "1" and "2".
	 */
	private void loadEvaluationUser() {

		workerList = workerService.getWorkerList(false, tenderProjectEntity.getId(), workerType);

		workerGrid.removeAll();
		if (workerList != null && workerList.size() > 0) {
			// Only runs when there are workers; with an empty list the grid stays empty and the
			// map is not consulted.
			initLoginRecord(workerList);
			int num = 1;
			for (Worker member : workerList) {
				AuthUser user = member.getUser();
				if (user == null) {
					continue;
				}

				GridItem gridItem = new GridItem(workerGrid, SWT.NONE);
				gridItem.setText(0, num++ + "");
				setMonitorItemInfo(gridItem, member);
			}
		}

		// After a reload the first row is selected whenever rows exist, so edit and delete start
		// enabled through selectMonitorAction.
		if (workerGrid.getItemCount() > 0 && workerGrid.getSelectionCount() == 0) {
			workerGrid.setSelection(0);
		}
		workerGrid.resizeColumnWidth();
		selectMonitorAction();
	}

	/**
	 * Fills loginRecordMap from the room-filtered records, or from all records when that query
	 * returns nothing. It keeps only records with a user id and a login time after a cutoff that
	 * DateUtils.add derives from the current time; a later record for the same user replaces an
	 * earlier one.
	 */
	private void initLoginRecord(List<Worker> workerList) {

		loginRecordMap.clear();
		List<AuthLoginRecordEntity> loginRecordList = loginRecordService
				.getLoginRecordByEvalBidRoomId(null);
		if (loginRecordList == null || loginRecordList.size() == 0) {
			loginRecordList = loginRecordService.getLoginRecordAllList();
		}
		loginRecordMap.clear();

		List<String> userIdList = new ArrayList<String>();
		for (Worker member : workerList) {
			userIdList.add(member.getUserId());
		}
		if (loginRecordList != null && loginRecordList.size() > 0) {
			Date effectiveTime = DateUtils.add(NowTimeUtils.getNowDate(), 3, -1);
			if (loginRecordList != null && loginRecordList.size() > 0) {
				for (AuthLoginRecordEntity authLoginRecordEntity : loginRecordList) {
					if (authLoginRecordEntity.getUserId() != null
							&& authLoginRecordEntity.getLoginTime().after(effectiveTime)) {
						loginRecordMap.put(authLoginRecordEntity.getUserId(),
								authLoginRecordEntity);
					}
				}
			}
		}
	}

	/**
	 * The action methods check getEnabled on these links, so this method also decides whether edit
	 * and delete do anything.
	 */
	private void selectMonitorAction() {
		updateWorkerBtn.setEnabled(workerGrid.getSelectionCount() > 0);
		delWorkerBtn.setEnabled(workerGrid.getSelectionCount() > 0);
	}

	/**
	 * Fills columns 1 to 4 for one worker. The IP and the logged-in text are used only when
	 * loginRecordMap has an entry for the worker's user id. Otherwise the IP cell is blank and the
	 * status is the not-logged-in text.
	 */
	private void setMonitorItemInfo(GridItem gridItem, Worker worker) {
		AuthUser user = worker.getUser();
		gridItem.setText(1, user.getUserName());
		gridItem.setText(2, user.getUserAccount());
		AuthLoginRecordEntity authLoginRecordEntity = loginRecordMap.get(worker.getUserId()); 
		if(authLoginRecordEntity != null){
			gridItem.setText(3, ObjectUtils.getObjString(authLoginRecordEntity.getIp()));
			gridItem.setText(4, "已登录");
		}else {
			gridItem.setText(3, "");
			gridItem.setText(4, "未登录");
		}
		
		// getSelectionWorker reads the worker back from this key, so every row-building path must
		// set it.
		gridItem.setData("worker", worker);
	}

	/**
	 * Opens the edit dialog with no worker, which makes it an add. The callback appends a row
	 * numbered by the item count after it is created: with 3 rows, the new one gets "4". The new
	 * row always shows not logged in and is then selected.
	 */
	private void createMonitorAction() {
		if (addNewWorkerBtn.getEnabled()) {
			EditWorkerDialog dialog = new EditWorkerDialog(getShell(), tenderProjectEntity, null,
					workerType);
			dialog.setCallBack(new CallBack() {
				@Override
				public void callBackObject(Object obj) {
					Worker selectEvalWorker = obj != null ? (Worker) obj : null;
					if (selectEvalWorker != null) {
						GridItem gridItem = new GridItem(workerGrid, SWT.NONE);

						gridItem.setText(0, ObjectUtils.getObjString(workerGrid.getItemCount()));
						gridItem.setText(1, selectEvalWorker.getUser().getUserName());
						gridItem.setText(2, selectEvalWorker.getUser().getUserAccount());
						gridItem.setText(3, "");
						gridItem.setText(4, "未登录");
						gridItem.setData("worker", selectEvalWorker);
						workerGrid.setSelection(new GridItem[] { gridItem });
					}
				}

			});
			dialog.open();
		}
	}

	/**
	 * Passes the selected worker to the dialog. On a non-null result only the stored worker and
	 * the name column are replaced, and the other cells keep their old text until the next reload.
	 */
	private void updateWorkerAction() {
		if (updateWorkerBtn.getEnabled()) {

			Worker selectExpert = getSelectionWorker();

			EditWorkerDialog dialog = new EditWorkerDialog(getShell(), tenderProjectEntity,
					selectExpert, workerType);
			dialog.setCallBack(new CallBack() {
				@Override
				public void callBackObject(Object obj) {
					Worker selectEvalWorker = obj != null ? (Worker) obj : null;

					if (selectEvalWorker != null) {
						// Relies on a row still being selected when the dialog reports back.
						GridItem selectItem = workerGrid.getSelection()[0];
						selectItem.setData("worker", selectEvalWorker);
						selectItem.setText(1, selectEvalWorker.getUser().getUserName());

					}
				}

			});
			dialog.open();

		}
	}

	/**
	 * Returns null when nothing is selected, otherwise the worker stored on the first selected
	 * row.
	 */
	private Worker getSelectionWorker() {
		Worker selectWorker = null;
		if (workerGrid.getSelectionCount() > 0) {

			selectWorker = (Worker) workerGrid.getSelection()[0].getData("worker");
		}
		return selectWorker;
	}

	/**
	 * Checks evaluation progress before asking for confirmation, and removes the row only after
	 * the service reports success. For example, deleting index 1 of 4 rows leaves 3, selects index
	 * 1 and renumbers indices 1 and 2 as "2" and "3". Deleting index 3 of 4 selects index 2, and
	 * no row after it needs renumbering.
	 */
	private void delWorkerAction() {
		if (delWorkerBtn.getEnabled()) {
			Worker selectWorker = getSelectionWorker();
			if (isInEvaluationStepProgress()) {
				return;
			}
			if (selectWorker != null) {
				if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips,
						MessageFormat.format(Messages.Tips_deleteObj,
								ObjectUtils.getObjString(selectWorker.getUser().getUserName())),
						new String[] { Messages.Button_confirm, Messages.Button_cancel })) {
					if (workerService.deleteWorker(tenderProjectEntity.getId(),
							selectWorker.getUserId(), workerType)) {
						int selectIndex = workerGrid.getSelectionIndex();
						workerGrid.getSelection()[0].dispose();
						if (workerGrid.getItemCount() > 0) {
							if (workerGrid.getItemCount() > selectIndex) {
								workerGrid.setSelection(selectIndex);
								for (int i = selectIndex; i < workerGrid.getItemCount(); i++) {
									GridItem gridItem = workerGrid.getItem(i);
									gridItem.setText(0, (i + 1) + "");
								}
							} else {
								workerGrid.setSelection(selectIndex - 1);
							}
						}
						selectMonitorAction();

					} else {
						MessageDialog.openWarning(getShell(), Messages.Tips_deleteFail);
					}
				}
			}
		}
	}

	/**
	 * Reached only from the right-click menu. The && makes the service call happen only after the
	 * user confirms, and the grid is cleared only when that call succeeds.
	 */
	private void delAllWorkerAction() {

		if (isInEvaluationStepProgress()) {
			return;
		}

		if (MessageDialog.openConfirm(getShell(), "确定要删除全部专家吗？")
				&& workerService.delAllWorkers(tenderProjectEntity.getId(), workerType, null)) {
			workerGrid.removeAll();
			selectMonitorAction();

		}
	}

	/**
	 * Starts the download thread with the dialog's callback, so the thread reports into the
	 * dialog. The grid is reloaded from the service once dialog.open returns.
	 */
	private void synchronousWorkerAction() {
		MessageViewDialog dialog=new MessageViewDialog(getShell(), -1);
		DownloadWorkersThread downloadWorkersThread=new DownloadWorkersThread(tenderProjectEntity, dialog.getCallBack());
		downloadWorkersThread.start();
		dialog.setTitle(MessageFormat.format(Messages.Button_downloadFormat, Messages.Worker));
		dialog.open();
		loadEvaluationUser();
	}

	/**
	 * Builds a new menu on each right click. The three title links are always added, and
	 * delete-all and password reset are added only when getAuthority returns "01" for their codes.
	 */
	private void mouseRightClickAction() {
		EMenu gmenu = new EMenu(getShell());
		gmenu.addMenuItem(addNewWorkerBtn);
		gmenu.addMenuItem(updateWorkerBtn);
		gmenu.addMenuItem(delWorkerBtn);
		if ("01".equals(menuFunctionUtils.getAuthority("DELETE_ALL"))) {
			gmenu.addMenuItem(Messages.Button_deleteAll,
					ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"), true,
					new EMenu.ClickListener() {

						public void click() {
							delAllWorkerAction();
						}
					});
		}

		if ("01".equals(menuFunctionUtils.getAuthority("RESET_PASSWORD"))) {
			gmenu.addMenuItem(Messages.PasswordModify,
					ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/reStart.png"), true,
					new EMenu.ClickListener() {

						public void click() {
							reSetPassWordAction();
						}
					});
		}

		gmenu.open();
	}

	/**
	 * Shows the entered-evaluation notice and returns true when the service reports the project in
	 * progress for code "16". Both delete actions stop on true.
	 */
	private boolean isInEvaluationStepProgress() {

		boolean isInEvaluationStep = tenderProjectService.isInProgress(tenderProjectEntity.getId(),
				"16");
		if (isInEvaluationStep) {
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips,
					Messages.Tips_enteredEvaluation);
			return true;
		}
		return false;

	}

	/**
	 * After confirmation, sets the selected user's password to the MD5 of the "defaultPassword"
	 * property (or "123456" when the property is absent) and sets its defaultPassword flag to
	 * "01". Only those two properties are written through updateAssignProperty, and the plain
	 * default value is shown on success.
	 */
	private void reSetPassWordAction() {
		Worker selectWorker = getSelectionWorker();
		if (selectWorker != null) {
			if (!MessageDialog.openConfirm(getShell(), Messages.PasswordModify, "是否将["
					+ selectWorker.getUser().getUserName() + "]重置密码！", new String[] { "确认重置密码", Messages.Button_cancel })) {
				return;
			}
			AuthUser user = selectWorker.getUser();
			String defaultPwd = PropertiesUtils.getProperty("defaultPassword", "123456");
			user.setUserPassword(MD5Utils.getMD5String(defaultPwd));
			user.setDefaultPassword("01");
			if (userService.updateAssignProperty(user,
					new String[] { "userPassword", "defaultPassword" })) {
				MessageDialog.openInformation(getShell(), "已重置为初始化密码[" + defaultPwd + "]！");
			} else {
				MessageDialog.openShortMessage("重置密码失败！");
			}
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
