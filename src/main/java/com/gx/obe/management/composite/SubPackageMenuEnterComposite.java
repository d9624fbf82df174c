/*
 * Builds the SWT screen for one sub-package of a tender project: a header with the parent project,
 * a back link and a video-meeting button; a scrollable accordion menu on the left built from the
 * user's role menus; and a right pane that menu actions fill. The constructor lays out the
 * widgets, then init starts background fetches of the sub-package, its rule and the menu list, and
 * a final UI-thread callback fills the labels and builds the menu. Each menu button runs an Action
 * that has this composite as its listener, so onLoad clears the right pane and moves the
 * highlight, and loadComposite can rebuild the menu. The static curMenuId remembers the last
 * chosen menu across rebuilds and instances.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.common.dialog.LimitBidRecommendDialog;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.shell.ProgressMessageDialog;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.ProgressMessageAdapter;
import com.gx.obe.management.action.EnterTenderProjectAction;
import com.gx.obe.management.action.SubPackageLoadAction;
import com.gx.obe.management.dialog.HSTMeetingInfoDialog;
import com.gx.obe.management.thread.AutomaticDownloader;
import com.gx.obe.meeting.utils.VideoMeetingUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.thread.AutoVerifyUserRemotePasswordThread;
import com.gx.obe.thread.RefreshProjectSupplierTenderInfoThread;
import com.gx.obe.thread.SyncThreadSet;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.security.CertValidator;
import com.gx.security.CertificateException;
import com.gx.security.SecurityRuntimeException;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.SimpleDateFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.listener.ChangeTextListener;
import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Description : 标段招标项目菜单入口Composite
 */
public class SubPackageMenuEnterComposite extends Composite implements ActionListener {

	static {
		// Runs once when the class loads; a CertificateException is rethrown as
		// SecurityRuntimeException, so class initialization fails and no instance can be built.
		try {
			CertValidator.getInstance().validateAuthorization();
		} catch (CertificateException e) {
			throw new SecurityRuntimeException(e);
		}
	}
	
	/**
	 * Loads the per-menu icons from createTopMenu and addSignMenu; the dispose listener releases
	 * it with the composite.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	private Label tenderNoLabel;
	private Label tenderNameLabel;
	private Composite rightContentComposite;
	private Composite leftMenuComposite;
	/**
	 * Sub-menu button currently drawn as selected; only onLoad changes it.
	 */
	private ImageButton curMenu;
	/**
	 * Top-level button treated as current; after each menu rebuild it receives a synthetic
	 * MouseUp, which opens the default page.
	 */
	private ImageButton curTopMenuBtn;
	
	/**
	 * Filled lazily by whichever of createTopMenu or addSignMenu first needs a fallback, and then
	 * reused by both, even though each loads a different image path.
	 */
	private Image defaultTopIco;	//顶级菜单默认图标
	private ScrolledComposite scrolledComposite;
	private Label packageNoLabel;
	private Label packageNameLabel;
	private Composite topComposite;
	private ActionListener topActionListener;

	private Label bidOpeningTime;
	private Label evalTime;
	private Menu menu;
	/**
	 * Static, so it is shared by every instance and outlives disposal; a menu rebuild uses it to
	 * reopen the sub-menu last clicked.
	 */
	public static String curMenuId;
	private TenderProjectRuleEntity tenderProjectRule;
	private TenderProjectEntity tenderProject;
	private TenderProjectService tenderProjectService; // 招标项目业务相关访问服务类
	private MenuService menuService;
	private Action projectAction;
	private Label evalTimeLabel;
	/**
	 * Written on background threads and read by the UI-thread callbacks that build the menu.
	 */
	private List<Menu> menuEntityList;
	private ImageButton startMeetingBtn;
	private MessageViewDialog dialog;
	/**
	 * Holds the authority codes read by init; they come from initFunctionAuthority(menu).
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param tenderProjectEntity
	 * @param topActionListener
	 * @param projectAction
	 * @param style
	 */
	public SubPackageMenuEnterComposite(Composite parent,TenderProjectEntity tenderProjectEntity, ActionListener topActionListener ,Action projectAction,  int style) {
		super(parent, style);
		LogUtils.logClass(SubPackageMenuEnterComposite.class);
		
		this.projectAction = projectAction;
		this.topActionListener = topActionListener;
		this.menu = projectAction.getMenu();
		// Stores the parent under the key "topComposite", so code holding only this widget can
		// reach the container.
		setData("topComposite", parent);
		addDisposeListener(new DisposeListener() {		//资源销毁
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
				
			}
		});
		// Two-column grid: the header and a thin line span both columns; below them the scrolled
		// menu sits in column one, and column two stacks the package info row, a separator and the
		// right content pane.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Five columns: icon, project number, project name (the only one that grabs space), back
		// link and meeting button.
		GridLayout gl_topComposite = new GridLayout(5, false);
		gl_topComposite.verticalSpacing = 0;
		gl_topComposite.marginHeight = 0;
		topComposite.setLayout(gl_topComposite);
		CLabel label_2 = new CLabel(topComposite, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		label_2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/pid_plan.png"));
		label_2.setText("");
		tenderNoLabel = new Label(topComposite, SWT.NONE);
		tenderNoLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		tenderNoLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);//项目编号颜色
		tenderNameLabel = new Label(topComposite, SWT.WRAP);
		tenderNameLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		tenderNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		tenderNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		//点击返回项目菜单
		final ELink bactProject = new ELink(topComposite, SWT.NONE);
		bactProject.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));

		bactProject.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/back.png"));

		bactProject.setText(Messages.ReturnProject);

		bactProject.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				enterProjectAction();
			}
		});
		
		
		startMeetingBtn = new ImageButton(topComposite, SWT.NONE);
		startMeetingBtn.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		startMeetingBtn.setForeground(ColorConstants.SKIN_BG);
		startMeetingBtn.setActiveForeground(ColorConstants.SKIN_ACTIVE_BG);
		startMeetingBtn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		startMeetingBtn.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		startMeetingBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// 左键启动视频会议，右键查看会议房间信息
				String meetingType = PropertiesUtils.getProperty("videoMeetingType", "");
				// Button 1 is the left mouse button and starts the meeting; button 3 is the right
				// button and only shows the room details.
				if (e.button == 1) {
					startMeeting();
				} else if (e.button == 3) {
					// The stored value is split at the first underscore into room id and password;
					// for example "8801_ab" gives room "8801" and password "ab". A value with no
					// underscore becomes the room id and gets a fixed default password.
					String roomIdAndPwd = tenderProject.getEvaluationMeeting();
					if (roomIdAndPwd == null || roomIdAndPwd.length() == 0) {
						return;
					}
					String roomId = "";
					String rpwd = "";
					if (roomIdAndPwd.contains("_")) {
						roomId = roomIdAndPwd.substring(0,
								roomIdAndPwd.indexOf("_"));
						rpwd = roomIdAndPwd.substring(roomIdAndPwd.indexOf("_")
								+ 1);
					} else {
						roomId = roomIdAndPwd;
						rpwd = "123456";

					}
					// Meeting type "01" blanks the password; any other type keeps it.
					if (meetingType.equals("01")) {
						rpwd = "";
					} else if (meetingType.equals("00")) {

					}
					HSTMeetingInfoDialog dialog = new HSTMeetingInfoDialog(
							getShell(), roomId, rpwd);
					dialog.open();
				}
			}
		});
		startMeetingBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/videoOpen.png"));
		startMeetingBtn.setText(Messages.Button_startVideoMeeting);
		
		Label label = new Label(this, SWT.NONE);
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_label.heightHint = 1;
		label.setLayoutData(gd_label);
		
		// Only vertical scrolling; the minimum size is recomputed after each menu change so the
		// scroll range matches the expanded groups.
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 4);
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		leftMenuComposite = new Composite(scrolledComposite, SWT.None);// 左栏菜单区域
		leftMenuComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		leftMenuComposite.setBackground(SWTResourceManager.getColor(0x24, 0x8E, 0xE6));
		leftMenuComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		leftMenuComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		leftMenuComposite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR, 0));// 边框颜色
		GridLayout gl_leftComposite = new GridLayout(1, false);
		gl_leftComposite.verticalSpacing = 0;
		gl_leftComposite.horizontalSpacing = 0;
		gl_leftComposite.marginHeight = 0;
		gl_leftComposite.marginWidth = 1;
		leftMenuComposite.setLayout(gl_leftComposite);
		scrolledComposite.setContent(leftMenuComposite);
		// Computed while the menu is still empty; loadTenderProjectSubPackLeftMenu sets it again
		// once buttons exist.
		scrolledComposite.setMinSize(leftMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(240,240,240));
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Six columns: package number, package name (grabs space), bid-opening caption and value,
		// evaluation caption and value.
		GridLayout gl_composite = new GridLayout(6, false);
		gl_composite.marginHeight = 8;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		packageNoLabel = new Label(composite, SWT.None);
		packageNoLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		packageNoLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);		//标段号颜色
		packageNoLabel.setText("");
		packageNameLabel = new Label(composite, SWT.WRAP);
		packageNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		packageNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		packageNameLabel.setText("");
		
		Label label_1 = new Label(composite, SWT.None);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_1.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		label_1.setText(Messages.BidOpeningTime+"：");
		bidOpeningTime = new Label(composite, SWT.WRAP);
		GridData gd_bidOpeningTime = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		bidOpeningTime.setLayoutData(gd_bidOpeningTime);
		bidOpeningTime.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		evalTimeLabel = new Label(composite, SWT.None);
		evalTimeLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		evalTimeLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		evalTimeLabel.setText(Messages.EvaluationTime+": ");
		evalTime = new Label(composite, SWT.WRAP);
		evalTime.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		ESepator sepLabel =  new ESepator(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		sepLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		sepLabel.setBackground(ColorConstants.SEP_LIGHT_COLOR);							//分割线颜色
		
		rightContentComposite = new Composite(this, SWT.None);
		GridData gd_rightContentComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Preferred size hints, so the pane asks for 500 by 300 pixels before any content is
		// loaded.
		gd_rightContentComposite.widthHint = 500;
		gd_rightContentComposite.heightHint = 300;
		rightContentComposite.setLayoutData(gd_rightContentComposite);
		FillLayout fl_rightContentComposite = new FillLayout(SWT.HORIZONTAL);
		fl_rightContentComposite.marginHeight = 10;
		fl_rightContentComposite.marginWidth = 10;
		rightContentComposite.setLayout(fl_rightContentComposite);
		
		// Must run last, because init and its callbacks use the labels and composites created
		// above.
		init();
		
	}
	
	/**
	 * 经济标推荐中标人
	 */
	protected void limitBidRecommendAction() {

		// Opens with the sub-package entity held in the field at the moment of the call.
		LimitBidRecommendDialog bidRecommendDialog = new LimitBidRecommendDialog(getShell(), tenderProject);
		bidRecommendDialog.open();
	}

	/**
	 * 初始化页面
	 */
	private void init() {
		
		// Starts with the entity carried by the action; a background task below replaces it with a
		// refreshed copy.
		tenderProject = projectAction.getTenderProject();
		if (tenderProjectService == null) {tenderProjectService = new TenderProjectService();}
		if (menuService == null) {menuService = new MenuService();}
		
		// Clicking the parent project's name does the same as the back link.
		tenderNameLabel.addMouseListener(new MouseAdapter() {		//返回上级项目页面

			@Override
			public void mouseUp(MouseEvent e) {
				enterProjectAction();
			}
		});
		tenderNameLabel.addMouseTrackListener(new MouseTrackAdapter() {

		    public void mouseEnter(MouseEvent e) {
		    	tenderNameLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		    	tenderNameLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		    }
		    public void mouseExit(MouseEvent e) {
		    	// Restores a grey foreground, not the black set in the constructor.
		    	tenderNameLabel.setForeground(SWTResourceManager.getColor(80,80,80));
		    	tenderNameLabel.setCursor(null);
		    }
		});
		// Final callback of the set: it reads menuEntityList, which only the third task fills, so
		// it relies on the set running after its added tasks. It hops to the UI thread with
		// syncExec and checks disposal first, because the screen may close while the fetches are
		// running. Numbers are shown in brackets, e.g. "[P-01]".
		SyncThreadSet myThreadSet = new SyncThreadSet(
				new SyncThreadSet.Runnable() {
					public void run() {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								if (!leftMenuComposite.isDisposed()) {
									if(!tenderNoLabel.isDisposed()){
										tenderNoLabel.setText("["+tenderProject.getParentProjectEntity().getTenderNo()+"]");
										tenderNameLabel.setText(tenderProject.getParentProjectEntity().getTenderName());
										packageNoLabel.setText("["+tenderProject.getTenderNo()+"]");
										packageNameLabel.setText(tenderProject.getTenderName());
										
										tenderNameLabel.getParent().layout();
									}
									
									loadTenderProjectSubPackLeftMenu(menuEntityList);// 载入标段左菜单
								}
							}
						});
					}
				});
		myThreadSet.addSyncExec(new SyncThread(
				new SyncThread.Runnable() {
					public void run() {
						// Refreshed entity used by the labels and copied into each menu action
						// when the menu is built.
						tenderProject = projectAction.refreshTenderProject();	//获取标段信息
					}
				}));
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			
			@Override
			public void run() {
				// addSubMenu and addSignMenu copy this rule into every action, so it must be
				// loaded before the menu callback builds the buttons.
				tenderProjectRule = projectAction.refreshTenderProjectRule();	//获取标段规则
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Guarded because asyncExec may run after the composite is disposed.
						if(!bidOpeningTime.isDisposed()){
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// Each time is optional; a missing evaluation start hides both its
							// caption and its value, so no empty caption is left behind.
							if(tenderProjectRule.getBidOpeningStartTime()!=null){
								bidOpeningTime.setText(format.format(tenderProjectRule.getBidOpeningStartTime()));
							}
							if(tenderProjectRule.getBidEvaluationStartTime()!=null){
								evalTime.setText(format.format(tenderProjectRule.getBidEvaluationStartTime()));
							}else{//如果没有评审时间则  评审时间的标签  以及时间都隐藏掉
								WidgetUtils.setControlVisible(evalTimeLabel, false);
								WidgetUtils.setControlVisible(evalTime, false);
							}
							
							bidOpeningTime.getParent().layout();
						}
					}
				});
			}
		}));
		myThreadSet
				.addSyncExec(new SyncThread(new SyncThread.Runnable() {
					public void run() {
						// Menu tree for the current user id and role id, limited to the
						// MANAGEMENT_PROJECT group.
						menuEntityList = menuService.getUserRoleMenuList(
								Constants.USER.getId(), 
								Constants.USER.getAuthRole().getId(),
								MenuEnum.MANAGEMENT_PROJECT);
					}
				}));
		myThreadSet.start();
		
		//自动下载专家信息
		if("EVALUATION_MANAGER".equals(Constants.USER.getUserType())) {
			// Only for evaluation managers: it starts a password-verification thread and a
			// background task. If the latest bid info is not yet fetched, the task refreshes
			// supplier tender info. Otherwise it starts the automatic downloader, but only when
			// isPack is not "01", the AUTO_DOWN_EXPERT authority is not "02" and the project is
			// not in progress.
			new AutoVerifyUserRemotePasswordThread(tenderProject, Constants.USER.getEncodePassWord()).start();
			new SyncThread(new SyncThread.Runnable() {
				public void run() {
					if (!tenderProjectService.isGetLatestBidinfo(tenderProject.getId())) {
						//获取投标人基本信息
						new RefreshProjectSupplierTenderInfoThread(tenderProject, new ProgressMessageAdapter() {
						}).start();
					}else 
						if (!"01".equals(tenderProject.getIsPack())&&!"02".equals(menuFunctionUtils.getAuthority("AUTO_DOWN_EXPERT"))
						&&!tenderProjectService.isInProgress(tenderProject.getId(),null)) {
							//标段级自动下载专家打分信息，如果需要的话
							AutomaticDownloader.start(tenderProject.getId());
						}
				}
			}).start();
		}
		// Visibility is settled in two passes; the user-type checks below override the authority
		// checks. Trace: a super manager always sees the button; an evaluation manager loses it
		// when SHOW_MEETING_VIDEO is "02" or isPack is "01"; every other user type never sees it.
		menuFunctionUtils.initFunctionAuthority(menu);
		if("02".equals(menuFunctionUtils.getAuthority("SHOW_MEETING_VIDEO"))){
			WidgetUtils.setControlVisible(startMeetingBtn, false);
		}else{
			if("01".equals(tenderProject.getIsPack() )){
				WidgetUtils.setControlVisible(startMeetingBtn, false);
			}
			
		}
		
		//超级管理员与评审管理员显示启动视频会议按钮，其他用户隐藏
		if("SUPER_MANAGER".equals(Constants.USER.getUserType())){
			WidgetUtils.setControlVisible(startMeetingBtn, true);
		}else if(!"EVALUATION_MANAGER".equals(Constants.USER.getUserType())){
			WidgetUtils.setControlVisible(startMeetingBtn, false);
		}
		
		//项目编号、标段编号、标段名称添加文本监听
		tenderNoLabel.addMouseListener(new ChangeTextListener());
		packageNoLabel.addMouseListener(new ChangeTextListener());
		packageNameLabel.addMouseListener(new ChangeTextListener());
	}

	/**
	 * 加载标段子级菜单
	 * @param list
	 */
	private void loadTenderProjectSubPackLeftMenu(List<Menu> list) {
		// Disposing the old buttons first lets this run again from loadComposite without
		// duplicating the menu.
		for (Control control : leftMenuComposite.getChildren()) {
			control.dispose();
		}
		// Never set to true here, so the "packVisible" flag is what decides visibility throughout.
		boolean isParentProject = false;
		int topMenuIndex = 0;
		if (list != null) {
			boolean findFirstTopMenu = false;
			// Monitor users get isDetail "01" on every top menu and sub-menu before any buttons
			// are built.
			boolean isMonitor = "EVALUATION_MONITOR".equals(Constants.USER.getUserType());
			for (Menu menu : list) {
				if (isMonitor) { // 评审监视器要设置为详情菜单
					menu.setParam("isDetail", "01");
				}
				boolean showTopMenu = true;
				if (isParentProject) {
					if ("00".equals(menu.getParam("parentVisible"))) { // 上级项目不显示
						showTopMenu = false;
					}
				} else {
					if ("00".equals(menu.getParam("packVisible"))) { // 标段项目不显示
						showTopMenu = false;
					}
				}
				if (!showTopMenu) {continue;}
				ImageButton topMenu = null;
				List<Menu> subMenuList = menu.getChildList();
				// The group button is created lazily on the first visible child, so a group whose
				// children are all hidden gets no button and topMenu stays null.
				if (subMenuList != null && subMenuList.size() > 0) {
					int index = 0;
					boolean findFirstMenu = false;
					for (Menu subMenu : subMenuList) {
						if (isMonitor) { // 评审监视器要设置为详情菜单
							subMenu.setParam("isDetail", "01");
						}
						boolean showThisMenu = true;
						if (isParentProject) {
							if ("00".equals(subMenu.getParam("parentVisible"))) { // 上级项目不显示
								showThisMenu = false;
							}
						} else {
							if ("00".equals(subMenu.getParam("packVisible"))) { // 标段项目不显示
								showThisMenu = false;
							}
						}
						if (!showThisMenu) {continue;}
						if (index == 0) {// 第一个子菜单
							topMenu = createTopMenu(menu);
						}
						ImageButton subMenuBtn = addSubMenu(topMenu, subMenu,index);	
						if (index == 0) {
							// Which child a group opens by default: the first visible child, then
							// a child flagged firstMenu "01", while a child matching curMenuId
							// overrides both. For children A, B (flagged) and C (matches
							// curMenuId), the value goes A, then B, then C.
							topMenu.setData("firstMenuBtn",subMenuBtn);
						}
						// A match also makes this group the current top menu and blocks the
						// firstMenu rule from picking another group.
						if (curMenuId != null && curMenuId.equals(subMenu.getId())) {
							topMenu.setData("firstMenuBtn", subMenuBtn);
							curTopMenuBtn = topMenu;
							findFirstMenu = true;
							findFirstTopMenu = true;
						}
						if (!findFirstMenu && "01".equals(subMenu.getParam("firstMenu"))) {
							topMenu.setData("firstMenuBtn", subMenuBtn);
							findFirstMenu = true;
						}
						index++;
					}
					// Pads short groups to 150 pixels; the height is measured after all children
					// are added.
					if (topMenu != null) {// 子菜单区域高度不足150时固定为150
						Composite subMenuComposite = (Composite) topMenu.getData("subMenuComposite");
						GridData gridData = (GridData) subMenuComposite.getLayoutData();
						if (subMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y < 150) {
							gridData.heightHint = 150;
						}
					}
				} else {
					// A menu without children becomes one button directly in the left column; it
					// has no sub-menu composite.
					topMenu = addSignMenu(leftMenuComposite, menu);
					if (curMenuId != null && curMenuId.equals(menu.getId())) {
						curTopMenuBtn = topMenu;
						findFirstTopMenu = true;
					}
				}
				// The first top menu always replaces the value, which may still point at a button
				// disposed above; later ones only fill a null.
				if(curTopMenuBtn == null || topMenuIndex == 0) {
					curTopMenuBtn = topMenu;
				}
				topMenuIndex++;
				// A flagged top menu takes over only if no curMenuId match or earlier flag has
				// claimed it. For example, with top menus X, Y (flagged) and Z (holds the
				// curMenuId child), the value goes X, then Y, then Z.
				if (!findFirstTopMenu&& "01".equals(menu.getParam("firstMenu")) && (curTopMenuBtn == null || menu.getParam("ignore") == null)) {
					curTopMenuBtn = topMenu;
					findFirstTopMenu = true;
				}
			}
		}
		if (curTopMenuBtn != null) {
			// Simulated click: a group button expands and fires its firstMenuBtn, while a single
			// button runs its action, so a default page loads after each build.
			curTopMenuBtn.notifyListeners(SWT.MouseUp, null);
		}
		// Relayout and a new minimum size are needed because buttons were added and groups may be
		// expanded.
		leftMenuComposite.layout();
		scrolledComposite.setMinSize(leftMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.getParent().layout();
	}
	
	private ImageButton createTopMenu(final Menu menu) {
		// The header button and its sub-menu composite are siblings in the left column;
		// setData("subMenuComposite") links them.
		final ImageButton menuTitle = new ImageButton(leftMenuComposite, SWT.LEFT);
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
		// Uses the menu's own icon at 16 by 16 when it loads, otherwise the shared fallback.
		final Image menuImage = imageResolver.loadImage("com.gx.obe.common.icons", menu.getMenuIcon());
		if (menuImage != null) {
			menuTitle.setImage(menuImage, 16, 16);
		} else {
			if (defaultTopIco == null) {
				defaultTopIco = ResourceManager.getPluginImage("com.gx.obe.management", "icons/menu/blue/default.png");
			}
			menuTitle.setImage(defaultTopIco);
		}
		// Label text is looked up by the menu's language code and short name.
		menuTitle.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));

		// Starts hidden with exclude set, so the collapsed group takes no space in the grid.
		final Composite subMenuComposite = new Composite(leftMenuComposite, SWT.None);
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
		// 一级主菜单
		menuTitle.addMouseListener(new MouseAdapter() {// 下拉子菜单
			@Override
			public void mouseUp(MouseEvent e) {
				
				// Collapses the group that was open before and resets its images, so at most one
				// group is expanded.
				if (curTopMenuBtn != null && !curTopMenuBtn.isDisposed() && !curTopMenuBtn.equals(menuTitle)) {
					curTopMenuBtn.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/bg.png"));
					curTopMenuBtn.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/down.png"));
					Composite curSubMenuComposite = (Composite) curTopMenuBtn.getData("subMenuComposite");
					if (curSubMenuComposite != null && !curSubMenuComposite.isDisposed() && curSubMenuComposite.getVisible()) {
						((GridData) curSubMenuComposite.getLayoutData()).exclude = true;
						curSubMenuComposite.setVisible(false);
					}
				}
				
				// Toggles: an expanding group shows the up arrow and runs its default child, and
				// clicking an open group closes it.
				if (!subMenuComposite.getVisible()) {
					((GridData) subMenuComposite.getLayoutData()).exclude = false;
					subMenuComposite.setVisible(true);
					menuTitle.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/open_bg.png"));
					menuTitle.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/up.png"));
					ImageButton firstMenuBtn = (ImageButton) menuTitle.getData("firstMenuBtn");
					if (firstMenuBtn != null && !firstMenuBtn.isDisposed()) {
						firstMenuBtn.notifyListeners(SWT.MouseUp, null);
					}
				} else {
					((GridData) subMenuComposite.getLayoutData()).exclude = true;
					subMenuComposite.setVisible(false);
					menuTitle.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/bg.png"));
					menuTitle.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/down.png"));
				}
				// The button becomes current even when this click collapsed it.
				curTopMenuBtn = menuTitle; // 设置当前菜单
				leftMenuComposite.layout();
				scrolledComposite.setMinSize(leftMenuComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
		return menuTitle;
	}

	private ImageButton addSubMenu(final ImageButton topMenuBtn, final Menu menu,
			int index) {
		
		// Children go into the group's sub-menu composite; with a null group they are added
		// straight to the left column.
		Composite subMenuComposite = topMenuBtn != null ? (Composite)topMenuBtn.getData("subMenuComposite") : leftMenuComposite;
		final ImageButton actionLabel = new ImageButton(subMenuComposite,  SWT.LEFT);
		actionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		actionLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		actionLabel.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		actionLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		actionLabel.setTopMargin(6);
		actionLabel.setBottomMargin(6);
		actionLabel.setLeftMargin(15);
		actionLabel.setActiveBackgroundColor(SWTResourceManager.getColor(245, 150, 50));
		actionLabel.setSelectionBgColor(SWTResourceManager.getColor(255, 153, 51));
		actionLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/point.png"));
		actionLabel.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		// Action looked up by the menu URL; when none is found the button is shown but does
		// nothing on click.
		final Action action = ActionUtil.getAction(menu.getMenuUrl());

		if (action != null) {
			// Context is copied at build time. "menuLabel" lets onLoad highlight this button, and
			// adding this composite as listener routes onLoad and loadComposite back here.
			action.setMenu(menu);
			action.setData("menu", menu);
			action.setData("menuLabel", actionLabel);
			action.setParentProject(tenderProject.getParentProjectEntity());
			action.setTenderProject(tenderProject);
			action.setTenderProjectRule(tenderProjectRule);
			action.setData("topActionListener", topActionListener);
			action.addActionListener(this);
			
			actionLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseUp(MouseEvent e) {
					
					// Records the group and menu id before running the action; menus with an
					// "ignore" param are not remembered and so are not reopened after a rebuild.
					if (topMenuBtn != null) {
						curTopMenuBtn = topMenuBtn; // 设置当前菜单
					}
					if (menu.getParam("ignore") == null) {
						curMenuId = menu.getId();
					}
					action.run();
				}
			});

		}
		return actionLabel;
	}

	// 单独菜单，即没有子菜单的大菜单
	private ImageButton addSignMenu(Composite subMenuComposite,final Menu menu) {
		
		// Same look as a group header, but with a right arrow and no sub-menu composite, since
		// clicking runs the action directly.
		final ImageButton actionLabel = new ImageButton(subMenuComposite, SWT.LEFT);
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
		actionLabel.setSubImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/menu/blue/right.png"));
		actionLabel.setMinWidth(150);
		final Image menuImage = imageResolver.loadImage("com.gx.obe.common.icons",  menu.getMenuIcon());
		if (menuImage != null) {
			actionLabel.setImage(menuImage, 16, 16);
		} else {
			// If this is the first fallback needed, it loads a different default image than
			// createTopMenu does.
			if (defaultTopIco == null) {
				defaultTopIco = ResourceManager.getPluginImage("com.gx.obe.management", "icons/left_menu/project_manage.png");
			}
			actionLabel.setImage(defaultTopIco, 16, 16);
		}
		actionLabel.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		final Action action = ActionUtil.getAction(menu.getMenuUrl());

		if (action != null) {
			action.setData("menu", menu);
			action.setMenu(menu);
			action.setData("menuLabel", actionLabel);
			action.setParentProject(tenderProject.getParentProjectEntity());
			action.setTenderProject(tenderProject);
			action.setTenderProjectRule(tenderProjectRule);
			action.setData("topActionListener", topActionListener);
			action.addActionListener(this);
			
			actionLabel.addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseUp(MouseEvent e) {
					
					// Same "ignore" rule as sub-menus: only menus without it update curMenuId.
					if (menu.getParam("ignore") == null) {
						curMenuId = menu.getId();
					}
					if (curTopMenuBtn != null) {
						// Deselects whichever top button was current, since a standalone menu has
						// no group to keep highlighted.
						curTopMenuBtn.setSelection(false); // 一般菜单更改激活状态时，把顶级按钮状态取消
					}
					action.run();
				}
			});
			
		}
		return actionLabel;
	}

	/**
	 * 返回项目页面
	 */
	private void enterProjectAction() {
		// Results go to the outer topActionListener instead of this composite, so the parent
		// project page replaces this screen; the parent entity is passed as the tender project.
		Action action = ActionUtil.getAction(EnterTenderProjectAction.class.getName());
		action.addActionListener(this.topActionListener );
		action.setTenderProject(tenderProject.getParentProjectEntity());
		action.setTenderProjectRule(tenderProjectRule);
		action.run();
	}
	
	/**
	 * 进入切换标段页面
	 */

	private void changeTenderPackAction() {
		// Uses this composite as listener, so the sub-package list opens in the right pane with
		// the current sub-package and rule as context.
		Action action = ActionUtil.getAction(SubPackageLoadAction.class.getName());
		action.setMenu(menu);
		action.setParentProject(tenderProject.getParentProjectEntity());
		action.setTenderProject(tenderProject);
		action.setTenderProjectRule(tenderProjectRule);
		action.setData("topActionListener", topActionListener);
		action.addActionListener(this);
		action.run();
	}

	@Override
	protected void checkSubclass() {
		//允许子类化
	}

	@Override
	public void onLoad(Action action) {
		// Refreshes the action with the current sub-package and rule before its content loads,
		// because the copies made at button build time may be outdated.
		action.setParentProject(tenderProject.getParentProjectEntity());
		action.setTenderProject(tenderProject);
		action.setTenderProjectRule(tenderProjectRule);
		action.setMenu(action.getMenu());
		// 清空右侧内容并激活选中的菜单
		for (Control control : rightContentComposite.getChildren()) {
			control.dispose();
		}
		if (curMenu != null) {
			curMenu.setSelection(false);
		}
		// Actions without "menuLabel" keep the previous button, which is then selected again.
		if (action.getData("menuLabel") != null) {
			curMenu = (ImageButton) action.getData("menuLabel");
			
		}
		if (curMenu != null) {
			curMenu.setSelection(true);
		}
	}

	@Override
	public void loadComposite(Action action, Composite content) {

		// Lays out the content the action just added to the right pane.
		rightContentComposite.layout();
		// 如果是从标段项目进入需要重新装入菜单列表
		if (action.getData("intoPackage") != null) {
			// The menu list is fetched again off the UI thread, then rebuilt with syncExec; the
			// disposal check covers the screen closing during the fetch.
			final SyncThread syncThread = new SyncThread(
					new SyncThread.Runnable() {
						public void run() {
							menuEntityList = menuService.getUserRoleMenuList(Constants.USER.getId(), Constants.USER.getAuthRole().getId(), MenuEnum.MANAGEMENT_PROJECT);
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									if (!leftMenuComposite.isDisposed()) {
										loadTenderProjectSubPackLeftMenu(menuEntityList);// 载入标段左菜单
									}
								}
							});
						}
					});
			syncThread.start();
		}
	}
	
	public void addTopActionListener(ActionListener actionListener){
		// Affects only actions set up afterwards and enterProjectAction; actions already on menu
		// buttons keep the old listener.
		this.topActionListener = actionListener;
	}
	
	@Override
	public Composite getParentComposite(){
		// Actions add their content to the right pane through this method.
		return this.rightContentComposite;
	}

	/**
	 * 启动会议
	 */
	private void startMeeting() {
		// The disabled state is the re-entry guard: a second click while a meeting is starting
		// returns at once.
		if (!startMeetingBtn.getEnabled()) {
			return; // 按钮不激活
		}
		startMeetingBtn.setEnabled(false);
		
		 ProgressMessageDialog messageProgress = new ProgressMessageDialog(getShell(), true, -1, new LoadingAdatper() {
	            // Runs when the progress dialog reports finish; the button is re-enabled on the UI
	            // thread, and only if it still exists.
	            public void finish(boolean flag) {
	            	Display.getDefault().syncExec(new Runnable() {
						
						@Override
						public void run() {
							if (!startMeetingBtn.isDisposed()) {
								startMeetingBtn.setEnabled(true);
							}
						}
					});
	            } 
	     });
		// Meeting creation runs on its own thread, so the progress dialog opened below can show
		// while the call blocks.
		new Thread(new Runnable() {
			public void run() {
				 VideoMeetingUtils.createMeeting(tenderProject, Constants.USER,"manager", false,true,messageProgress);
			}
		}).start();
		
		messageProgress.setTitle("正在启动视频会议");
		messageProgress.open();
	}
}
