/*
 * Builds a tender project's entry page: a header with the project number, name and a video meeting
 * button, a scrollable accordion menu on the left, and a content pane on the right where the
 * chosen menu action draws its page. The constructor lays out the widgets and then calls init,
 * which checks authorization, loads the project, its rule and the user's role menus on worker
 * threads, and then builds the menu on the UI thread. Each menu button runs an Action that has
 * this composite as its listener, so the action loads into the right pane. The field curTopMenuBtn
 * is shared between the menu builders and the click handlers to track which top menu is open.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.common.widget.shell.ProgressMessageDialog;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.ProgressMessageAdapter;
import com.gx.obe.management.dialog.HSTMeetingInfoDialog;
import com.gx.obe.management.thread.AutomaticDownloader;
import com.gx.obe.meeting.utils.VideoMeetingUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.thread.AutoVerifyUserRemotePasswordThread;
import com.gx.obe.thread.RefreshProjectSupplierTenderInfoThread;
import com.gx.obe.thread.SyncThreadSet;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.security.CertValidator;
import com.gx.security.CertificateException;
import com.gx.security.SecurityRuntimeException;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.listener.ChangeTextListener;
import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Serves as the ActionListener of every menu action it wires up: onLoad clears the right pane and
 * moves the selection highlight, and getParentComposite hands the pane to the action.
 */
public class TenderProjectEnterMenuComposite extends Composite implements
		ActionListener {
	
	/**
	 * Loads the custom menu icons; the dispose listener registered in the constructor releases
	 * what it loaded.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	private Label tenderNoLabel;
	private Label tenderNameLabel;
	private TenderProjectEntity tenderProject; //当前项目
	private TenderProjectRuleEntity tenderProjectRule;
	private Composite rightContentComposite; //右侧菜单主界面
	private Composite leftMenuComposite; //左侧菜单复合组件
	/**
	 * The sub-menu or single menu button currently shown as selected; onLoad clears its selection
	 * and replaces it with the button of the action being loaded.
	 */
	private ImageButton curMenu;
	/**
	 * It is also set by sub-menu clicks, and loadParentProjectLeftMenu sets it before simulating a
	 * click on it; opening a different top menu collapses the panel of this one.
	 */
	private ImageButton curTopMenuBtn; //当前选中的一级菜单按钮
	/**
	 * Loaded lazily and shared by createTopMenu and addSignMenu, which load it from different
	 * image paths, so whichever method runs first decides the fallback icon for both.
	 */
	private Image defaultTopIco; //默认的一级菜单图标
	private ActionListener topActionListener;
	private MenuService menuService;
	private TenderProjectService tenderProjectService;
	/**
	 * Written by a worker thread in init and read on the UI thread when the page is built; it may
	 * be null, and an empty menu is then shown.
	 */
	List<Menu> menuList;
	private ScrolledComposite scrolledComposite;
	private ProjectRuleService projectRuleService;
	/**
	 * The menu of the action that opened this page; init hands it to initFunctionAuthority.
	 */
	private Menu menu;
	/**
	 * Answers authority lookups such as AUTO_DOWN_EXPERT and SHOW_MEETING_VIDEO once
	 * initFunctionAuthority has run in init.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private ImageButton startMeetingBtn;
	
	/**
	 * Every widget is created before init runs, because the background page build writes into the
	 * labels, the left menu and the right pane.
	 */
	public TenderProjectEnterMenuComposite(final Composite parent, Action action, int style) {
		super(parent, style);
		LogUtils.logClass(TenderProjectEnterMenuComposite.class);
		this.tenderProject = action.getTenderProject();
		this.topActionListener = action.getListener();
		this.menu = action.getMenu();
		this.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		// Two columns: the top bar and the separator span both of them, and below them sit the
		// scrolled menu on the left and the content pane on the right.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		this.setLayout(gridLayout);
		
		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		GridLayout gl_topComposite = new GridLayout(3, false);
		gl_topComposite.marginHeight = 0;
		gl_topComposite.verticalSpacing = 0;
		topComposite.setLayout(gl_topComposite);
		
		CLabel label_2 = new CLabel(topComposite, SWT.NONE);
		label_2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/pid_plan.png"));
		label_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		label_2.setText("");
		
		Composite projectComposite = new Composite(topComposite, SWT.NONE);
		projectComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_projectComposite = new GridLayout(2, false);
		gl_projectComposite.marginHeight = 0;
		gl_projectComposite.marginWidth = 0;
		projectComposite.setLayout(gl_projectComposite);
		
		tenderNoLabel = new Label(projectComposite, SWT.NONE);
		tenderNoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		tenderNoLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		tenderNoLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
		
		tenderNameLabel = new Label(projectComposite, SWT.WRAP);
		tenderNameLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		tenderNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		tenderNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		
		startMeetingBtn = new ImageButton(topComposite, SWT.NONE);
		startMeetingBtn.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		this.startMeetingBtn.setForeground(ColorConstants.SKIN_BG);
		this.startMeetingBtn.setActiveForeground(ColorConstants.SKIN_ACTIVE_BG);
		startMeetingBtn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		startMeetingBtn.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		startMeetingBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The property is read again on each click, so a changed meeting type takes effect
				// without rebuilding the page.
				String meetingType = PropertiesUtils.getProperty("videoMeetingType", "");
				// Button 1 starts the meeting; button 3 only shows the room details and never
				// starts anything.
				if(e.button == 1){ //左键单击
					startMeeting();
				}else if(e.button == 3){ //右键单击，弹出会议信息界面
					// The value holds the room id, optionally followed by an underscore and a
					// password; when it is null or empty, no dialog opens.
					String roomIdAndPwd = tenderProject.getEvaluationMeeting();
					if(roomIdAndPwd == null || roomIdAndPwd.length() == 0){
						return;
					}
					String roomId = "";
					String rpwd = "";
					// The split is at the first underscore, so "8801_ab_c" gives the room id
					// "8801" and the password "ab_c"; without an underscore, the whole value is
					// the room id and a fixed default password is used.
					if(roomIdAndPwd.contains("_")){
						roomId = roomIdAndPwd.substring(0, roomIdAndPwd.indexOf("_"));
						rpwd = roomIdAndPwd.substring(roomIdAndPwd.indexOf("_") + 1);
					}else{
						roomId = roomIdAndPwd;
						rpwd = "123456";
					}
					// For meeting type "01" the dialog shows no password; for type "00" and any
					// other type, the parsed password is kept.
					if(meetingType.equals("01")){ //华视腾
						rpwd = "";
					}else if(meetingType.equals("00")){ //大家通
						
					}
					HSTMeetingInfoDialog dialog = new HSTMeetingInfoDialog(getShell(), roomId, rpwd);
					dialog.open();
				}
			}
		});
		startMeetingBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/videoOpen.png"));
		startMeetingBtn.setText(Messages.Button_startVideoMeeting);
		
		ESepator label = new ESepator(this, SWT.NONE);
		label.setBackground(SWTResourceManager.getColor(240, 240, 240));
		GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_label.heightHint = 1;
		label.setLayoutData(gd_label);
		
		// Only vertical scrolling is allowed; expanding both ways makes the menu fill the
		// viewport, and the minimum size must be recomputed each time the menu's height changes.
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		leftMenuComposite = new Composite(scrolledComposite, SWT.NONE);
		// INHERIT_FORCE makes every menu button drawn inside show this blue background.
		leftMenuComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		leftMenuComposite.setBackground(SWTResourceManager.getColor(36, 142, 230));
		leftMenuComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		leftMenuComposite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR, SWT.NONE));
		GridLayout gl_leftComposite = new GridLayout(1, false);
		gl_leftComposite.verticalSpacing = 0;
		gl_leftComposite.horizontalSpacing = 0;
		gl_leftComposite.marginHeight = 0;
		gl_leftComposite.marginWidth = 1;
		leftMenuComposite.setLayout(gl_leftComposite);
		scrolledComposite.setContent(leftMenuComposite);
		// At this point the menu is still empty, so the minimum size is computed again after the
		// menu is built and whenever a top menu opens or closes.
		scrolledComposite.setMinSize(leftMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		rightContentComposite = new Composite(this, SWT.NONE);
		rightContentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		// A FillLayout lets the single page an action creates in this pane fill it, inside a 10
		// pixel margin.
		FillLayout fl_rightContentComposite = new FillLayout(SWT.HORIZONTAL);
		fl_rightContentComposite.marginHeight = 10;
		fl_rightContentComposite.marginWidth = 10;
		rightContentComposite.setLayout(fl_rightContentComposite);
		
		init();
	}

	/**
	 * A failed certificate check is rethrown as an unchecked SecurityRuntimeException, so the
	 * constructor fails before any data is loaded or any thread is started.
	 */
	private void init() {
		//1、校验证书和授权
		try {
			CertValidator.getInstance().validateAuthorization();
		} catch (CertificateException e) {
			throw new SecurityRuntimeException(e);
		}
		//2、加载数据
		this.tenderProjectService = new TenderProjectService();
		this.projectRuleService = new ProjectRuleService();
		this.menuService = new MenuService();
		// The page-building runnable reads tenderProject and menuList, which the tasks added below
		// fill in, so it depends on the set running it after those tasks have finished.
		SyncThreadSet myThreadSet = new SyncThreadSet(new SyncThreadSet.Runnable() {
			
			@Override
			public void run() {
				//构建页面布局	
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						// The composite can be disposed while the data is still loading, so the UI
						// is touched only if it still exists.
						if(!rightContentComposite.isDisposed()){
							// Both keys point to the same project, so a content page can read
							// either one.
							rightContentComposite.setData("tenderProject", tenderProject);
							rightContentComposite.setData("parentProject", tenderProject);
							tenderNoLabel.setText("[" + tenderProject.getTenderNo() + "]");
							tenderNameLabel.setText(tenderProject.getTenderName());
							loadParentProjectLeftMenu(menuList);	
							// The labels' parent is laid out again so that it sizes itself to the
							// new texts.
							tenderNoLabel.getParent().layout();
						}
					}
				});
			}
		});
		//查询当前(父)项目信息
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			@Override
			public void run() {
				// Replaces the project passed in with a freshly loaded copy and, when parentId is
				// not empty, attaches the loaded parent project to it.
				tenderProject = tenderProjectService.getTenderProjectInfo(tenderProject.getId());
				if(StringUtils.isNotEmpty(tenderProject.getParentId())){
					TenderProjectEntity parentProject = tenderProjectService.getTenderProjectInfo(tenderProject.getParentId());
					tenderProject.setParentProjectEntity(parentProject);
				}
			}
		}));
		//查询项目规则信息
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			@Override
			public void run() {
				tenderProjectRule = projectRuleService.getProjectRule(tenderProject.getId());
			}
		}));
		//加载当前菜单
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			@Override
			public void run() {
				// Loads the menus of the logged-in user's id and role under the project management
				// group; the page build turns them into the left menu.
				menuList = menuService.getUserRoleMenuList(Constants.USER.getId(), 
						Constants.USER.getAuthRole().getId(), MenuEnum.MANAGEMENT_PROJECT);
			}
		}));
		myThreadSet.start();
		//3、后台获取最新的投标书信息
		if("EVALUATION_MANAGER".equals(Constants.USER.getUserType())){
			new AutoVerifyUserRemotePasswordThread(tenderProject, Constants.USER.getEncodePassWord()).start();
			//如果没有投标书信息则自动拉取投标书
			new SyncThread(new SyncThread.Runnable() {
				@Override
				public void run() {
					// If the latest bids were never fetched, they are refreshed with a listener
					// that reacts to nothing. Otherwise the automatic download starts only for a
					// project whose isPack is not "01", only when AUTO_DOWN_EXPERT is not "02",
					// and only when no download is already in progress.
					if(!tenderProjectService.isGetLatestBidinfo(tenderProject.getId())){ //没有获取过
						new RefreshProjectSupplierTenderInfoThread(tenderProject, new ProgressMessageAdapter() {
						}).start();
					}else{ //已经获取过了，判断标段是否完成下装
						if(!"01".equals(tenderProject.getIsPack())){ //父项目则不需要
							if(!("02".equals(menuFunctionUtils.getAuthority("AUTO_DOWN_EXPERT")))){
								if(!tenderProjectService.isInProgress(tenderProject.getId(), null)){ //不在进行中
									AutomaticDownloader.start(tenderProject.getId());
								}
							}
						}
					}
				}
			}).start();
		}
		//初始化功能权限
		menuFunctionUtils.initFunctionAuthority(this.menu);
		//判断是否显示视频会议启动按钮
		if("02".equals(menuFunctionUtils.getAuthority("SHOW_MEETING_VIDEO"))){
			WidgetUtils.setControlVisible(startMeetingBtn, false);
		}
		if("01".equals(this.tenderProject.getIsPack())){ //父项目
			WidgetUtils.setControlVisible(startMeetingBtn, false);
		}
		//判断用户是否是超级管理员
		if("SUPER_MANAGER".equals(Constants.USER.getUserType())){
			WidgetUtils.setControlVisible(startMeetingBtn, true);
		}else if(!"EVALUATION_MANAGER".equals(Constants.USER.getUserType())){
			WidgetUtils.setControlVisible(startMeetingBtn, false);
		}
		
		this.tenderNoLabel.addMouseListener(new ChangeTextListener());
		this.tenderNameLabel.addMouseListener(new ChangeTextListener());
	}

	/**
	 * Creates a top-level accordion header and its hidden panel of sub-menus; the two are linked
	 * through the "subMenuComposite" data key, which addSubMenu and the click handler both read.
	 */
	private ImageButton createTopMenu(final Menu menu){
		final ImageButton menuTitle = new ImageButton(this.leftMenuComposite, SWT.LEFT | SWT.WRAP);
		menuTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		menuTitle.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		menuTitle.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		menuTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		menuTitle.setGAP(10);
		menuTitle.setLeftMargin(8);
		menuTitle.setBackground(SWTResourceManager.getColor(34, 145, 226));
		menuTitle.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/bg.png"));
		menuTitle.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/default.png"));
		menuTitle.setActiveBgImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/active_bg.png"));
		menuTitle.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/down.png"));
		menuTitle.setSubImageHorAlign(SWT.RIGHT);
		menuTitle.setSubImageVerAlign(SWT.CENTER);
		menuTitle.setSubImageRightMargin(10);
		menuTitle.setMinWidth(150);
		// A menu with a loadable icon shows it at 16 by 16 pixels; otherwise the cached
		// defaultTopIco is used.
		Image menuImage = this.imageResolver.loadImage("com.gx.obe.common.icons", menu.getMenuIcon());
		if(menuImage != null){
			menuTitle.setImage(menuImage, 16, 16);
		}else{
			if(this.defaultTopIco == null){
				this.defaultTopIco = ResourceManager.getPluginImage("com.gx.obe.management", "icons/menu/blue/default.png");
			}
			menuTitle.setImage(this.defaultTopIco);
		}
		menuTitle.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		
		final Composite subMenuComposite = new Composite(this.leftMenuComposite, SWT.NONE);
		GridData menuGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		subMenuComposite.setLayoutData(menuGridData);
		subMenuComposite.setBackground(SWTResourceManager.getColor(14, 115, 197));
		subMenuComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_subMenuComposite = new GridLayout(1, false);
		gl_subMenuComposite.verticalSpacing = 0;
		gl_subMenuComposite.horizontalSpacing = 0;
		gl_subMenuComposite.marginHeight = 0;
		gl_subMenuComposite.marginWidth = 0;
		subMenuComposite.setLayout(gl_subMenuComposite);
		((GridData)subMenuComposite.getLayoutData()).exclude = true;
		subMenuComposite.setVisible(false);
		menuTitle.setData("subMenuComposite", subMenuComposite);
		
		menuTitle.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Collapses the panel of a different top menu that was open; clicking the same
				// header skips this step, so the toggle below can close it.
				if(curTopMenuBtn != null && !curTopMenuBtn.isDisposed() && !curTopMenuBtn.equals(menuTitle)){
					curTopMenuBtn.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/bg.png"));
					curTopMenuBtn.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/down.png"));
					Composite menuContent = (Composite) curTopMenuBtn.getData("subMenuComposite");
					if(menuContent != null && !menuContent.isDisposed() && menuContent.getVisible()){
						((GridData)menuContent.getLayoutData()).exclude = true;
						menuContent.setVisible(false);
					}
				}
				// Opening a panel also simulates a click on its default sub-menu, which runs that
				// sub-menu's action and fills the right pane.
				if(!subMenuComposite.getVisible()){
					((GridData)subMenuComposite.getLayoutData()).exclude = false;
					subMenuComposite.setVisible(true);
					menuTitle.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/open_bg.png"));
					menuTitle.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/up.png"));	
					ImageButton firstMenuBtn = (ImageButton) menuTitle.getData("firstMenuBtn");
					if(firstMenuBtn != null && !firstMenuBtn.isDisposed()){
						firstMenuBtn.notifyListeners(SWT.MouseUp, null);
					}
				}else{ //收起
					((GridData)subMenuComposite.getLayoutData()).exclude = true;
					subMenuComposite.setVisible(false);
					menuTitle.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/bg.png"));
					menuTitle.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/down.png"));
				}
				// The header becomes current even when the click closed its panel.
				curTopMenuBtn = menuTitle;
				leftMenuComposite.layout();
				// The minimum size follows the new menu height, so the scroll bar appears or goes
				// away as panels open and close.
				scrolledComposite.setMinSize(leftMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
		
		return menuTitle;
	}

	/**
	 * Adds a sub-menu button to the panel of topMenuBtn, or directly to the left menu when
	 * topMenuBtn is null. A menu URL that maps to no action gives a button that does nothing when
	 * clicked.
	 */
	private ImageButton addSubMenu(final ImageButton topMenuBtn, Menu menu, int index){
		Composite subMenuComposite = topMenuBtn != null ? (Composite)topMenuBtn.getData("subMenuComposite") : this.leftMenuComposite;
		final ImageButton actionLabel = new ImageButton(subMenuComposite, SWT.LEFT);
		actionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		actionLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		actionLabel.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		actionLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		actionLabel.setTopMargin(6);
		actionLabel.setBottomMargin(6);
		actionLabel.setLeftMargin(15);
		actionLabel.setMinWidth(150);
		actionLabel.setActiveBackgroundColor(SWTResourceManager.getColor(245, 150, 50));
		actionLabel.setSelectionBgColor(SWTResourceManager.getColor(255, 153, 51));
		actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/point.png"));
		actionLabel.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		
		// The action receives the project, the menu, its button and the outer listener, and this
		// composite as its listener. The rule is not set here, but onLoad sets it on the action.
		final Action action = ActionUtil.getAction(menu.getMenuUrl());
		if(action != null){
			action.setMenu(menu);
			action.setData("menu", menu);
			action.setData("menuLabel", actionLabel);
			action.setParentProject(tenderProject);
			action.setTenderProject(tenderProject);
			action.setData("topActionListener", this.topActionListener);
			action.addActionListener(this);
			actionLabel.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// Marks this sub-menu's header as the current top menu before the action runs.
					if(topMenuBtn != null) {
						curTopMenuBtn = topMenuBtn;
					}
					action.run();
				}
			});
		}
		return actionLabel;
	}

	/**
	 * Creates a top-level item with no children whose click runs its action directly; a right
	 * arrow marks it instead of the up and down arrows of a header.
	 */
	private ImageButton addSignMenu(Composite subMenuComposite, Menu menu){
		final ImageButton actionLabel = new ImageButton(subMenuComposite, SWT.LEFT | SWT.WRAP);
		actionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		actionLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		actionLabel.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		actionLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		actionLabel.setLeftMargin(8);
		actionLabel.setGAP(10);
		actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/default.png"));
		actionLabel.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/bg.png"));
		actionLabel.setActiveBgImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/active_bg.png"));
		actionLabel.setSubImageHorAlign(SWT.RIGHT);
		actionLabel.setSubImageVerAlign(SWT.CENTER);
		actionLabel.setSubImageRightMargin(10);
		actionLabel.setMinWidth(150);
		actionLabel.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/right.png"));
		Image menuImage = this.imageResolver.loadImage("com.gx.obe.common.icons", menu.getMenuIcon());
		if(menuImage != null){
			actionLabel.setImage(menuImage, 16, 16);
		}else{
			// The icon is cached in the same field that createTopMenu uses, although the path
			// differs, so the first method to fill the field decides the fallback icon for both.
			if(this.defaultTopIco == null){
				this.defaultTopIco = ResourceManager.getPluginImage("com.gx.obe.management", "icons/left_menu/project_manage.png");
			}
			
			actionLabel.setImage(this.defaultTopIco, 16, 16);
		}
		actionLabel.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		
		final Action action = ActionUtil.getAction(menu.getMenuUrl());
		if(action != null){
			action.setData("menu", menu);
			action.setMenu(menu);
			action.setParentProject(tenderProject);
			action.setTenderProject(tenderProject);
			action.setTenderProjectRule(tenderProjectRule);
			action.setData("menuLabel", actionLabel);
			action.setData("topActionListener", this.topActionListener);
			action.addActionListener(this);
			actionLabel.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					// Clears the selected state of the current top button before this item's
					// action runs.
					if(curTopMenuBtn != null) {
						curTopMenuBtn.setSelection(false);
					}
					action.run();
				}
			});
		}		
		return actionLabel;
	}
	
	/**
	 * Rebuilds the left menu from menuList: the old buttons are disposed, menus are filtered by
	 * their visibility params, headers or single items are created, and a click is simulated on
	 * the default top menu.
	 */
	private void loadParentProjectLeftMenu(List<Menu> menuList){
		for (Control child : this.leftMenuComposite.getChildren()) {
			child.dispose();
		}
		boolean isParentProject = tenderProject.hasSubPacks();
		if(isParentProject){
			// A project with sub-packages resets the page number that SubPackageListComposite
			// shares to 1.
			SubPackageListComposite.CUR_PAGE_NO = 1;
		}
		int topMenuIndex = 0;
		if(menuList != null){
			boolean findFirstTopMenu = false;
			// For monitor users, every menu and sub-menu gets the param isDetail set to "01"
			// before it is shown.
			boolean isMonitor = "EVALUATION_MONITOR".equals(Constants.USER.getUserType());
			for (Menu menu : menuList) {
				if(isMonitor){
					menu.setParam("isDetail", "01");
				}
				boolean showTopMenu = true;
				if(isParentProject){ //父标段
					// A parent project hides the menus whose parentVisible is "00"; a project
					// without sub-packages hides any menu that has a packVisible param at all,
					// whatever its value.
					if("00".equals(menu.getParam("parentVisible"))){ //父标段不显示
						showTopMenu = false;
					}
				}else{ //子标段
					if(menu.getParam("packVisible") != null){ //子标段不显示
						showTopMenu = false;
					}
				}
				if(!showTopMenu){
					continue;
				}
				ImageButton topMenu = null;
				List<Menu> subMenuList = menu.getChildList();
				if(subMenuList != null && subMenuList.size() > 0){
					int index = 0;
					boolean findFirstMenu = false;
					for (Menu subMenu : subMenuList) {
						if(isMonitor){
							subMenu.setParam("isDetail", "01");
						}
						boolean showThisMenu = true;
						if(isParentProject){ //父标段
							if("00".equals(subMenu.getParam("parentVisible"))){ //父标段不显示
								showThisMenu = false;
							}
						}else{ //子标段
							if(subMenu.getParam("packVisible") != null){ //子标段不显示
								showThisMenu = false;
							}
						}
						if(!showThisMenu){
							continue;
						}
						// The header is created only when the first visible child is reached, so a
						// top menu whose children are all hidden produces no button and is skipped
						// below.
						if(index == 0){
							topMenu = createTopMenu(menu);
						}
						ImageButton subMenuBtn = addSubMenu(topMenu, subMenu, index);
						// The first visible child is the default; the first child with firstMenu
						// set to "01" replaces it, and any later child marked the same way is
						// ignored.
						if(index == 0){
							topMenu.setData("firstMenuBtn", subMenuBtn);
						}
						//判断是否有默认选中的菜单
						if(!findFirstMenu) {
							if("01".equals(subMenu.getParam("firstMenu"))) {
								topMenu.setData("firstMenuBtn", subMenuBtn);
								findFirstMenu = true;
							}
						}
						index ++;
					}
					if(topMenu == null){
						continue;
					}
					Composite subMenuComposite = (Composite) topMenu.getData("subMenuComposite");
					GridData gridData = (GridData) subMenuComposite.getLayoutData();
					// A panel whose children need less than 150 pixels, for example two items that
					// need 70 pixels in all, is held at a height of 150.
					if(subMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y < 150){
						gridData.heightHint = 150;
					}
				}else{
					// A top menu with no children becomes a single clickable item instead of a
					// header.
					topMenu = addSignMenu(this.leftMenuComposite, menu);
				}
				// The first top menu shown is the default; the first one with firstMenu set to
				// "01" replaces it.
				if(topMenuIndex == 0){ //第一个顶级菜单
					this.curTopMenuBtn = topMenu;
				}
				//判断是否有默认选中的菜单
				if(!findFirstTopMenu) {
					if("01".equals(menu.getParam("firstMenu"))) {
						this.curTopMenuBtn = topMenu;
						findFirstTopMenu = true;
					}
				}
				topMenuIndex ++;
			}
		}
		if(this.curTopMenuBtn != null){
			// The simulated click opens the chosen header and runs its default sub-menu, or runs
			// the action of a single item.
			this.curTopMenuBtn.notifyListeners(SWT.MouseUp, null);
		}
		this.leftMenuComposite.layout();
		scrolledComposite.setMinSize(this.leftMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// The parent is laid out again because the menu's preferred width may have changed.
		this.scrolledComposite.getParent().layout();
	}
	
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void onLoad(Action action) {
		action.setParentProject(this.tenderProject);
		action.setTenderProject(this.tenderProject);
		action.setTenderProjectRule(this.tenderProjectRule);
		action.setMenu(action.getMenu());
		for (Control child : this.rightContentComposite.getChildren()) {
			child.dispose();
		}
		if(curMenu != null){
			curMenu.setSelection(false);
		}
		if(action.getData("menuLabel") != null){
			curMenu = (ImageButton) action.getData("menuLabel");				
		}
		if(curMenu != null) {
			curMenu.setSelection(true);
		}	
	}
	
	@Override
	public void loadComposite(Action action, Composite content) {
		this.rightContentComposite.layout();		
	}

	@Override
	public Composite getParentComposite() {
		return this.rightContentComposite;
	}

	/**
	 * Disabling the button keeps a second click from starting another meeting while one is being
	 * created; the dialog's finish callback enables the button again on the UI thread if it still
	 * exists.
	 */
	private void startMeeting(){
		if(!this.startMeetingBtn.getEnabled()){
			return;
		}
		this.startMeetingBtn.setEnabled(false);
		final ProgressMessageDialog messageProgress = new ProgressMessageDialog(getShell(), true, -1,
				new LoadingAdatper() {
					public void finish(boolean flag) {
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								if(!startMeetingBtn.isDisposed()){
									startMeetingBtn.setEnabled(true);
								}
							}
						});
					}
		});
		// The meeting is created on a plain thread, so the UI thread stays free to show the
		// progress dialog, which reports through messageProgress.
		new Thread(new Runnable() {
			@Override
			public void run() {
				VideoMeetingUtils.createMeeting(tenderProject, Constants.USER, "manager", false, true, messageProgress);
			}
		}).start();
		messageProgress.setTitle("正在启动视频会议");
		messageProgress.open();
	}
}
