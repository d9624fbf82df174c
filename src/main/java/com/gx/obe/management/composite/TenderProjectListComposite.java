/*
 * Shows the current user's tender projects one page at a time in an SWT panel. It has a query bar
 * (time range, completion status, keyword), a sync-download button and a "more operations"
 * drop-down. The filter state lives in public static fields, so a new instance restores the
 * previous filters and page in init. Every change of filter, page or project data ends in
 * queryProjectPage, which fetches on a SyncThread and rebuilds the rows on the UI thread through
 * syncExec. Item rows and the operations shell report user actions through one shared
 * ProjectOpListener, whose handlers import, create, archive, delete or enter a project and then
 * query again.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.common.dialog.DownloadProjectDialog;
import com.gx.obe.common.dialog.ServerAuthenticationDialog;
import com.gx.obe.common.dialog.SynchronizeProjectInfoShell;
import com.gx.obe.common.dialog.TenderProjectDialog;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.shell.ProjectOpListShell;
import com.gx.obe.common.widget.button.Loading;
import com.gx.obe.common.widget.composite.PageFoodComposite;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.AuthenticationListener;
import com.gx.obe.listener.ProjectOpListener;
import com.gx.obe.listener.RefreshListener;
import com.gx.obe.management.action.EnterTenderProjectAction;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.listener.TenderProjectListener;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderProjectVo;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.KeyEnterListener;
import org.eclipse.swt.core.listener.TextHintListener;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * 招标项目
 */
public class TenderProjectListComposite extends Composite implements ActionListener{
	
	/**
	 * Used for both the paged list queries and the status update and removal of single projects.
	 */
	private TenderProjectService tenderProjectService;
	private Text search_key_text; 						//查询输入框
	/**
	 * Painted into the empty search box by the TextHintListener that addSearchListener installs.
	 */
	private final String searchTip = Messages.TenderProjectListComposite_searchProject;   //输入框提示
	private CLabel search_btn;	 								//查询按钮
	private ScrolledComposite scrolledComposite; 				//滚动面板
	private Composite contentComposite; 						//项目内容面板
	/**
	 * Zero means not yet measured. computerPageSize fills it once from the available height, and
	 * because it is static every later instance reuses that value.
	 */
	public static int PAGE_SIZE = 0;        					//项目显示数量
	/**
	 * Static, so init reopens the page last shown. queryProjectPage stores its argument here
	 * before the background fetch reads it.
	 */
	public static int CUR_PAGE_NO = 1;        					//当前页码
	private PageFoodComposite pageFoodComposite; 				//分页面板
	private CLabel myProject; 									//我的项目
	private Composite topRightOp_composite; 					//面板右侧操作按钮区域
	/**
	 * Created in initListener and handed to every item row and to ProjectOpListShell, so all
	 * project operations share these handlers.
	 */
	private ProjectOpListener projectOpListener; 				//项目操作监听器
	/**
	 * Holds the parent passed to the constructor. onLoad disposes all of its children, this panel
	 * included.
	 */
	private Composite topComposite; 							//顶部面板
	private Composite useTypeComposite; 						//使用状态按钮
	/**
	 * Null lists all projects, "01" unfinished and "02" finished, matching initSelectStatusLabel
	 * and the status menu. The value goes unchanged to the service query.
	 */
	public static String complateStatus=null;
	/**
	 * startTime and endTime are written only by getSelectTime. Both null means the query has no
	 * time filter.
	 */
	public static Date startTime;
	public static Date endTime;
	/**
	 * Last trimmed keyword, refreshed on each query and written back into the search box by init.
	 */
	public static String searchKey;
	private Label selectStatusLabel;
	private CLabel selectUseStatusIco;
	private Composite timeComposite;
	private Label selectTimeLabel;
	/**
	 * Label of the chosen time range. getSelectTime matches it by string equality against the
	 * Messages labels, so init can recompute the range from it.
	 */
	public static String SELECT_TIME_TYPE = Messages.Date_thisWeek;;
	private CLabel selectTimeIco;
	private Composite queryComposite;
	
	/**
	 * Permission source for initFunctionAuthority, also passed to the enter-project action.
	 */
	private Menu menu;
	/**
	 * Registers buttons under function codes and is shared with every item row and the operations
	 * shell.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	/**
	 * Kept as a field because computerPageSize reads its margin and spacing to derive PAGE_SIZE.
	 */
	private GridLayout gl_contentComposite;
	private ELink more_btn;


	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public TenderProjectListComposite(Composite parent,Menu menu, int style) {
		super(parent, style);
		LogUtils.logClass(TenderProjectListComposite.class);
		// onLoad, loadComposite and getParentComposite all work on this parent rather than on this
		// panel.
		this.topComposite = parent;
		this.menu = menu;
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent arg0) {
			}
		});
		GridLayout gl_this = new GridLayout(1, false);
		gl_this.verticalSpacing = 0;
		gl_this.marginHeight = 0;
		gl_this.marginWidth = 0;
		setLayout(gl_this);

		//功能按钮
		Composite operateGroup = new Composite(this, SWT.NONE);
		operateGroup.setBackgroundMode(SWT.INHERIT_FORCE);
		operateGroup.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.BOLD));
		GridData gd_groupOperate = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		operateGroup.setLayoutData(gd_groupOperate);
		GridLayout gl_operateGroup = new GridLayout(3,false);
		gl_operateGroup.marginHeight = 10;
		operateGroup.setLayout(gl_operateGroup);
		// This layout data replaces gd_groupOperate set above, so the group neither fills nor
		// grabs extra horizontal space.
		operateGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		myProject = new CLabel(operateGroup, SWT.NONE);
		GridData gd_label_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_label_1.widthHint = 200;
		myProject.setLayoutData(gd_label_1);
		myProject.setFont(SWTResourceManager.getFont("微软雅黑", 13, SWT.NORMAL));
		myProject.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		myProject.setText(Messages.TenderProjectListComposite_myProject);
		
		//查询
		queryComposite = new Composite(operateGroup, 4);
		queryComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		queryComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		queryComposite.setBackground(ColorConstants.SKIN_BG);
		// Six columns, one per child in order: time box, separator, status box, separator, keyword
		// box and search button holder.
		GridLayout gl_queryComposite = new GridLayout(6,false);
		gl_queryComposite.horizontalSpacing = 0;
		gl_queryComposite.marginWidth = 1;
		gl_queryComposite.marginHeight = 1;
		queryComposite.setLayout(gl_queryComposite);
		//时间
		timeComposite = new Composite(queryComposite, SWT.NONE);
		GridData gd_timeComposite = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_timeComposite.minimumWidth = 100;
		timeComposite.setLayoutData(gd_timeComposite);
		timeComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_timeComposite = new GridLayout(2,false);
		gl_timeComposite.marginLeft = 2;
		gl_timeComposite.horizontalSpacing = 0;
		gl_timeComposite.marginWidth = 10;
		timeComposite.setLayout(gl_timeComposite);
		
		selectTimeLabel = new Label(timeComposite, SWT.CENTER);
		selectTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		selectTimeLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		selectTimeLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		// Only initial text; init replaces it through getSelectTime(SELECT_TIME_TYPE).
		selectTimeLabel.setText(Messages.Date_today);
		
		selectTimeIco = new CLabel(timeComposite, SWT.NONE);
		selectTimeIco.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/data.png"));
		
		ESepator timeSep = new ESepator(queryComposite, SWT.VERTICAL);
		timeSep.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		timeSep.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		//状态
		useTypeComposite = new Composite(queryComposite, SWT.NONE);
		useTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		useTypeComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_useTypeComposite = new GridLayout(2,false);
		gl_useTypeComposite.marginLeft = 5;
		gl_useTypeComposite.horizontalSpacing = 0;
		gl_useTypeComposite.marginWidth = 0;
		useTypeComposite.setLayout(gl_useTypeComposite);
		
		selectStatusLabel = new Label(useTypeComposite, SWT.NONE);
		selectStatusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		selectStatusLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		selectStatusLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		selectStatusLabel.setText(Messages.TenderProjectListComposite_allProject);
		
		selectUseStatusIco = new CLabel(useTypeComposite, SWT.NONE);
		selectUseStatusIco.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		
		ESepator querySep = new ESepator(queryComposite, SWT.VERTICAL);
		querySep.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		querySep.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		//查询
		Composite searchKeyComposite = new Composite(queryComposite, SWT.NONE);
		searchKeyComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		searchKeyComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		searchKeyComposite.setLayout(new GridLayout(3,false));
		GridData gd_searchKeyComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_searchKeyComposite.widthHint = 300;
		searchKeyComposite.setLayoutData(gd_searchKeyComposite);
		
		CLabel searchImage = new CLabel(searchKeyComposite, SWT.NONE);
		searchImage.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/search.png"));
		searchImage.setText("");
		
		search_key_text = new Text(searchKeyComposite, SWT.NONE);
		search_key_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		search_key_text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		search_key_text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Keywords are capped at 50 characters before they reach searchKey.
		search_key_text.setTextLimit(50);
		
		CLabel label = new CLabel(searchKeyComposite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// Clearing empties the box and refocuses it but does not query; the next search picks up
		// the empty keyword.
		label.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				search_key_text.setText("");
				search_key_text.setFocus();
			}
		});
		label.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		label.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/clear.png"));
		label.setText("");
		
		Composite composite_5 = new Composite(queryComposite, SWT.NONE);
		GridData gd_composite_5 = new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1);
		gd_composite_5.minimumWidth = 80;
		composite_5.setLayoutData(gd_composite_5);
		composite_5.setLayout(new GridLayout(1, false));
		
		search_btn = new CLabel(composite_5, SWT.NONE);
		search_btn.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		search_btn.setLeftMargin(10);
		search_btn.setRightMargin(10);
		search_btn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		search_btn.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
		search_btn.setForeground(SWTResourceManager.getColor(255, 255, 255));
		// Clicking starts a page-1 query. The Enter key reaches this same listener through the
		// synthetic MouseUp sent in addSearchListener.
		search_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				searchTenderProject();
			}});
		search_btn.setText(Messages.TenderProjectListComposite_search);
		
		topRightOp_composite = new Composite(operateGroup, SWT.NONE);
		topRightOp_composite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true, 1, 1));
		topRightOp_composite.setLayout(new GridLayout(2, false));
		
		final EButton download_btn = new EButton(topRightOp_composite, SWT.NONE);
		download_btn.setBackground(ColorConstants.SKIN_BG);
		download_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		download_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		download_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		download_btn.setArcWidth(5);
		download_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/download.png"));
		download_btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		download_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e){
				downTenderProjectAction();
			};
		});
		download_btn.setText(Messages.TenderProjectListComposite_synchronizeProject);
		
		// Registered under a function code so initFunctionAuthority in init can apply the menu's
		// authority to this button.
		this.menuFunctionUtils.addFunction(download_btn, "DOWNLOAD_PROJECT");
		
		more_btn = new ELink(topRightOp_composite, SWT.NONE);
		more_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				listProjectOpAction();
			}
		});
		more_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/arrow_down.png"));
		
		this.menuFunctionUtils.addFunction(more_btn, "MORE_OPERATE");
        					
		// Both expand flags are set so the content fills the viewport. setMinSize then decides
		// when scrollbars appear.
		scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		contentComposite = new Composite(scrolledComposite, SWT.NONE);
		contentComposite.setBackground(SWTResourceManager.getColor(240, 240, 240));
		gl_contentComposite = new GridLayout(1, false);
		gl_contentComposite.marginWidth = 10;
		gl_contentComposite.marginHeight = 10;
		gl_contentComposite.verticalSpacing = 15;
		contentComposite.setLayout(gl_contentComposite);
		
		// Placeholder that stays until the first query result disposes every child of
		// contentComposite.
		CLabel loading = new Loading(contentComposite, SWT.NONE);
		loading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		
		scrolledComposite.setContent(contentComposite);
		scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		pageFoodComposite = new PageFoodComposite(this, SWT.NONE);
		pageFoodComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tenderProjectService = new TenderProjectService();
		
		// Runs last because init reads and writes the widgets built above.
		init();
	}
	
	private void init() {
		// One scroll step moves 20 pixels.
		scrolledComposite.getVerticalBar().setIncrement(20);
		scrolledComposite.forceFocus();
		//面板激活时获取焦点
		scrolledComposite.addListener(SWT.Activate, new Listener() {
			public void handleEvent(Event event) {
				scrolledComposite.setFocus();
			}
		});
		
		// Must run before queryProjectPage, because rows are given projectOpListener when they are
		// created and would otherwise receive null.
		initListener();
		// Restores the earlier keyword fully selected, so typing replaces it.
		if (StringUtils.hasLength(searchKey)) {
			search_key_text.setText(searchKey);
			search_key_text.setSelection(0,search_key_text.getText().length());
		}
		// Recomputes startTime and endTime from the stored range name against the current date, so
		// "this week" always means the week of today.
		getSelectTime(SELECT_TIME_TYPE);
		initSelectStatusLabel();
		
		queryProjectPage(CUR_PAGE_NO);
		pageFoodComposite.addPageListener(new PageFoodComposite.PageListener() {
			@Override
			public void changed(int pageNo, int pageSize) {
				queryProjectPage(pageNo);
			}
		});
		
		// Authority must be loaded before the AUTO_DOWN_TODAY_PROJECT check below reads it.
		this.menuFunctionUtils.initFunctionAuthority(this.menu);
		//每天下载项目
		if (!"02".equals(this.menuFunctionUtils.getAuthority("AUTO_DOWN_TODAY_PROJECT"))
			&& "EVALUATION_MANAGER".equals(Constants.USER.getUserType())
			&&checkIsAutoDownloadProject()) {
			autoDownloadProject();
		}
	}
	
	/**
	 * 检查是否每天下载项目
	 * @return
	 */
	private boolean checkIsAutoDownloadProject() {
		// Monitor users never auto-download.
		if ("EVALUATION_MONITOR".equals(Constants.USER.getUserType())) {
			return false;
		}
		boolean downloadProjectToday = true;
		// With the default "00" the answer is always true. Only "01" limits it to once per day:
		// true when no valid last time is stored or it is before today's start. Example: last
		// download yesterday 18:00 gives true; today 09:00 gives false.
		if (PropertiesUtils.getProperty("NO_DOWNLOAD_TODAY","00").equals("01")) {
			downloadProjectToday = false;
			//最后下载项目时间
			Date lastDownloadProjectTime = getLastDownloadProjectTime();
			if (lastDownloadProjectTime != null) {
				if (lastDownloadProjectTime.before(DateUtils.getDayBegin())) {
					//当日前未下载
					downloadProjectToday = true;
				}
			}else {
				downloadProjectToday = true;
			}
		}
		return downloadProjectToday;
	}
	
	private Date getLastDownloadProjectTime() {
		long lastDownloadProjectTime = 0;
		try {
			// A missing property reads as "", which throws NumberFormatException and yields null,
			// as does any non-numeric value. Otherwise the value is epoch milliseconds.
			lastDownloadProjectTime = Long.parseLong(PropertiesUtils.getProperty("lastDownloadProjectTime", ""));
			Calendar lastDownTime = new GregorianCalendar();
			lastDownTime.setTimeInMillis(lastDownloadProjectTime);
			return lastDownTime.getTime();
		} catch (NumberFormatException e) {
		}
		return null;
	}
	
	/**
	 * 自动下载项目
	 */
	private void autoDownloadProject() {
		queryComposite.layout();
		// Stored so the refresh query after synchronizing uses the keyword currently shown.
		searchKey = search_key_text.getText().trim();
		
		// The sync window runs from the last download time, or today's start if none is stored, to
		// today's end. Example: last download two days ago at 14:00 covers from then through
		// tonight.
		Date startDate =  getLastDownloadProjectTime();
		if (startDate == null) {
			startDate = DateUtils.getDayBegin();
		}
		Date endDate = DateUtils.getDayEnd();
		
		// The refresh flag is not read. The reload is sent to the UI thread and skipped once the
		// list panel is disposed.
		SynchronizeProjectInfoShell.getInstance(getShell(), startDate, endDate, null, new RefreshListener() {
			public void refresh(boolean flag) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (contentComposite.isDisposed()) {
						}else {
							queryProjectPage(CUR_PAGE_NO);
						}    
					}
				});
			}
		});
	}
	
	/**
	 * 初始化筛选栏标题
	 */
	private void initSelectStatusLabel() {
		// Any other non-null status leaves the label as it is.
		if (complateStatus==null) {
			selectStatusLabel.setText(Messages.TenderProjectListComposite_allProject);
		}else if(complateStatus.equals("01")){
			selectStatusLabel.setText(Messages.TenderProjectListComposite_unfinished);
		}else if(complateStatus.equals("02")){
			selectStatusLabel.setText(Messages.TenderProjectListComposite_finished);
		}
	}

	/**
	 * 点击查询
	 */
	private void searchTenderProject() {
		// Always restarts at page 1, since a new keyword may give fewer pages than the current
		// page number.
		queryProjectPage(1);
	}

	/**
	 * 获取项目分页数据并显示
	 * @param pageNo
	 */
	private void queryProjectPage(final int pageNo) {
		// The page number is stored before the thread starts because the background code reads the
		// static CUR_PAGE_NO, not pageNo.
		CUR_PAGE_NO = pageNo;
		// The Text is read here on the calling thread, so this method must be called from the UI
		// thread, as every caller in this class does.
		searchKey = search_key_text.getText().trim();
		// The service call runs off the UI thread. All widget work below goes back through
		// syncExec.
		SyncThread syncThread = new SyncThread(new SyncThread.Runnable() {
			@Override
			public void run() {
				// 计算页面尺寸
				computerPageSize();
				
				final Page<TenderProjectVo> _projectPage;
				// Monitor users get the supervised-project list; every other user type gets their
				// own projects. Both use the same filters and paging.
				if ("EVALUATION_MONITOR".equals(Constants.USER.getUserType())) {
					_projectPage = tenderProjectService.getSuperviseProjectPageList(Constants.USER.getId(), complateStatus, searchKey, startTime, endTime, CUR_PAGE_NO, PAGE_SIZE);
				}else {
					_projectPage = tenderProjectService.getMyProjectPageList(Constants.USER.getId(), complateStatus, searchKey, startTime, endTime, CUR_PAGE_NO, PAGE_SIZE);
				}
				final Page<TenderProjectVo> projectPages = _projectPage;
				
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						// The panel may be disposed while the fetch runs, for example after onLoad
						// clears the parent.
						if (contentComposite.isDisposed()) {
							return;
						}
						// Removes the previous rows, the Loading placeholder and the row used for
						// measuring.
						for (Control control: contentComposite.getChildren()) {
							control.dispose();
						}
						// Row numbers start at 1 on each page, not across pages.
						int index = 1;
						// A null page or null record list leaves the list empty. The pager still
						// receives projectPages as is.
						if ((projectPages != null) && (projectPages.getRecords() != null)) {
							for (TenderProjectVo tenderProject: projectPages.getRecords()) {
								TenderProjectItemComposite trComposite = new TenderProjectItemComposite(contentComposite, menuFunctionUtils, SWT.NONE);
								trComposite.addProjectOpListener(projectOpListener);
								trComposite.refresh(index++ , tenderProject);
								GridData gd_trComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
								trComposite.setLayoutData(gd_trComposite);
							}
						}
						
						pageFoodComposite.refreshPages(projectPages);
						contentComposite.layout();
						// Recomputes the minimum size so the scrollbars match the new row count.
						scrolledComposite.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
						scrolledComposite.forceFocus();
					}
				});
			}
		});
		syncThread.start();
	}

	/**
	 * 项目显示条数计算
	 */
	private void computerPageSize() {
		// Measured only while PAGE_SIZE is 0. If the panel is already disposed it stays 0 and 0 is
		// sent as the page size.
		if (PAGE_SIZE == 0) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					if (!contentComposite.isDisposed()) {
						int contentHeight = contentComposite.getBounds().height;
						// A throwaway row measures one row's height; it stays a child until
						// queryProjectPage disposes the children.
						TenderProjectItemComposite trComposite = new TenderProjectItemComposite(contentComposite, menuFunctionUtils, SWT.NONE);
						int rowHeight = trComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
						// Example: height 600 minus margins 2*10 minus spacing 15 gives 565. With
						// rows 80 high, 565/(80+15) gives 5. A panel not yet laid out gives a
						// negative height; Java integer division truncates that to 0, and the
						// floor below then gives 5.
						contentHeight = contentHeight - gl_contentComposite.marginHeight*2 - gl_contentComposite.verticalSpacing;
						PAGE_SIZE = contentHeight/(rowHeight+gl_contentComposite.verticalSpacing);
						//至少显示5条
						PAGE_SIZE = Math.max(PAGE_SIZE, 5);
					}
				}
			});
		}
	}
	
	/**
	 * 同步标段 
	 */
	private void downTenderProjectAction() {
		// The login dialog is prefilled with the current account. After login the download dialog
		// opens with the chosen server and credentials.
		ServerAuthenticationDialog dialog = new ServerAuthenticationDialog(getShell(), null, Constants.USER.getUserAccount(), new AuthenticationListener() {
			@Override
			public void login(TransactionServer transactionServer, String userName, String password) {
				DownloadProjectDialog dialog = new DownloadProjectDialog(getShell(), transactionServer, userName, password);
				dialog.setTitle(Messages.TenderProjectListComposite_downloadProject);
				dialog.open();
				// isDownLoad is read right after open returns. Only a completed download reloads
				// the list from page 1.
				if (dialog.isDownLoad()) {
					queryProjectPage(1);
				}
			}
		});
		dialog.open();
	}
	
	/**
	 * 项目操作列表
	 */
	private void listProjectOpAction() {
		// The shell gets the same projectOpListener and function authority as the item rows, so
		// its import and new-project entries use the handlers in initListener.
		ProjectOpListShell shell = new ProjectOpListShell(this.getShell(),this.menuFunctionUtils);
		shell.addProjectOpListener(projectOpListener);
		shell.pack();
		// Anchored at the bottom-left of more_btn in display coordinates; getFittingPoint adjusts
		// it for the shell's size.
		shell.setLocation(SwtUtils.getFittingPoint(more_btn.toDisplay(0,more_btn.getBounds().height),
				shell.getSize()));
		shell.open();
	}
	
	/**
	 * 选择使用状态
	 */
	private void selectUseStatusAction() {
		// Each entry sets complateStatus and the label, then goes back to page 1, because the
		// filtered list may have fewer pages.
		EMenu eop = new EMenu(useTypeComposite);
		eop.addMenuItem(Messages.TenderProjectListComposite_allProject, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/project_parent.png")
				, true, new EMenu.ClickListener() {
					@Override
					public void click() {
						complateStatus = null;
						selectStatusLabel.setText(Messages.TenderProjectListComposite_allProject);
						queryProjectPage(1);
					}
				});
		eop.addMenuItem(Messages.TenderProjectListComposite_unfinished, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/count_down.png")
				, true, new EMenu.ClickListener() {
					@Override
					public void click() {
						complateStatus = "01";
						selectStatusLabel.setText(Messages.TenderProjectListComposite_unfinished);
						queryProjectPage(1);
					}
				});
		eop.addMenuItem(Messages.TenderProjectListComposite_finished, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/submit.png")
				, true, new EMenu.ClickListener() {
					@Override
					public void click() {
						complateStatus = "02";
						selectStatusLabel.setText(Messages.TenderProjectListComposite_finished);
						queryProjectPage(1);
					}
				});
		eop.open(useTypeComposite);
		Point point = eop.getLocation();
		// Moves the opened menu one pixel left and one pixel down from where open placed it.
		point.x = point.x - 1;
		point.y = point.y + 1;
		eop.setLocation(point);
	}

	/**
	 * 时间点击事件
	 */
	private void selectTimeAction() {
		// Each entry passes its own label text to getSelectTime, which matches it by equality. The
		// strings here and there must stay identical, including the formatted value 3.
		EMenu eop = new EMenu(timeComposite);
		eop.addMenuItem(Messages.Date_today, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_today);
				queryProjectPage(1);
			}
		});
		eop.addMenuItem(MessageFormat.format(Messages.Date_nearlyDays, 3), null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(MessageFormat.format(Messages.Date_nearlyDays, 3));
				queryProjectPage(1);
			}
		});
		eop.addMenuItem(Messages.Date_thisWeek, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_thisWeek);
				queryProjectPage(1);
			}
		});
		eop.addMenuItem(Messages.Date_thisMonth, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_thisMonth);
				queryProjectPage(1);
			}
		});
		eop.addSeparator();
		eop.addMenuItem(Messages.Date_lastWeek, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_lastWeek);
				queryProjectPage(1);
			}
		});
		eop.addMenuItem(Messages.Date_lastMonth, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_lastMonth);
				queryProjectPage(1);
			}
		});
		eop.addSeparator();
		eop.addMenuItem(Messages.Date_nextWeek, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_nextWeek);
				queryProjectPage(1);
			}
		});
		eop.addMenuItem(Messages.Date_nextMonth, null, true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_nextMonth);
				queryProjectPage(1);
			}
		});
		eop.addSeparator();
		// Every string that no branch in getSelectTime matches falls into this same "all" case.
		eop.addMenuItem(Messages.Date_all, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/items.png"), true, new EMenu.ClickListener() {
			@Override
			public void click() {
				getSelectTime(Messages.Date_all);
				queryProjectPage(1);
			}
		});
		eop.open(timeComposite);
		Point point = eop.getLocation();
		point.x = point.x - 1;
		point.y = point.y + 1;
		eop.setLocation(point);
	}

	/**
	 * 获取时间
	 * @param _selectTimeType 点击类型
	 */
	private void getSelectTime(String _selectTimeType) {
		// Stored so a later instance, through init, applies the same range again.
		SELECT_TIME_TYPE = _selectTimeType;
		if (Messages.Date_today.equals(_selectTimeType)) {
			startTime = DateUtils.getDayBegin();
			endTime = DateUtils.getDayEnd();
			selectTimeLabel.setText(Messages.Date_today);
		}else if(MessageFormat.format(Messages.Date_nearlyDays, 3).equals(_selectTimeType)){
			//近3天
			startTime = DateUtils.getDayBegin(-1);
			endTime = DateUtils.getDayEnd(1);
			selectTimeLabel.setText(MessageFormat.format(Messages.Date_nearlyDays, 3));
			selectTimeLabel.setText(MessageFormat.format(Messages.Date_nearlyDays, 3));
		}else if(Messages.Date_thisWeek.equals(_selectTimeType)){
			//本周
			startTime = DateUtils.getBeginDayOfWeek();
			endTime = DateUtils.getEndDayOfWeek();
			selectTimeLabel.setText(Messages.Date_thisWeek);
		}else if(Messages.Date_lastWeek.equals(_selectTimeType)){
			//上周
			startTime = DateUtils.getBeginDayOfWeek(-1);
			endTime = DateUtils.getEndDayOfWeek(-1);
			selectTimeLabel.setText(Messages.Date_lastWeek);
		}else if(Messages.Date_nextWeek.equals(_selectTimeType)){
			//下周
			startTime = DateUtils.getBeginDayOfWeek(1);
			endTime = DateUtils.getEndDayOfWeek(1);
			selectTimeLabel.setText(Messages.Date_nextWeek);
		}else if(Messages.Date_thisMonth.equals(_selectTimeType)){
			//本月
			startTime = DateUtils.getBeginDayOfMonth();
			endTime = DateUtils.getEndDayOfMonth();
			selectTimeLabel.setText(Messages.Date_thisMonth);
		}else if(Messages.Date_lastMonth.equals(_selectTimeType)){
			//上月
			startTime = DateUtils.getBeginDayOfMonth(-1);
			endTime = DateUtils.getEndDayOfMonth(-1);
			selectTimeLabel.setText(Messages.Date_lastMonth);
		}else if(Messages.Date_nextMonth.equals(_selectTimeType)){
			//下月
			startTime = DateUtils.getBeginDayOfMonth(1);
			endTime = DateUtils.getEndDayOfMonth(1);
			selectTimeLabel.setText(Messages.Date_nextMonth);
		}else{
			//全部
			startTime = null;
			endTime = null;
			selectTimeLabel.setText(Messages.Date_all);
			
		}
	}

	/**
	 * 设置用户操作监听
	 */
	private void initListener() {
		// One listener is shared by the label and the arrow icon, so clicking either opens the
		// status menu.
		MouseListener selectStatusListener = new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				selectUseStatusAction();
			};
		};
		selectStatusLabel.addMouseListener(selectStatusListener);
		selectUseStatusIco.addMouseListener(selectStatusListener);
		
		MouseListener selectTimeListener = new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				selectTimeAction();
			}
		};
		selectTimeLabel.addMouseListener(selectTimeListener);
		selectTimeIco.addMouseListener(selectTimeListener);
		
		addSearchListener();	//监听查询事件
		
		//项目操作事件监听
		projectOpListener = new ProjectOpListener() {
			//导入项目
			@Override
			public void importProject() {
				// The file chooser shows only files ending in the EZB extension.
				String[] bidFileType = new String[1];
				bidFileType[0] = "*"+ FileConstants.EZB;
				String fileNames = FileDialogUtils.getFileNames(SWT.SINGLE, 
						Messages.TenderProjectListComposite_importProjectTips, 
						bidFileType, new String[][]{{bidFileType[0]}});
				
				File file = new File(fileNames);
				// Import runs only for an existing file. The thread starts before the dialog opens
				// and reports through the dialog's callback.
				if ((file!=null)&&file.exists()) {
					MessageViewDialog dialog = new MessageViewDialog(getShell(), -1);
					new ImportTenderProjectThread(file.getAbsoluteFile(), dialog.getCallBack()).start();
					dialog.open();
				}
				
			}
			
			@Override
			public void addNewProject() {
				// 新建项目
				TenderProjectEntity tenderProject = new TenderProjectEntity();
				tenderProject.setUserId(Constants.USER.getId());
				tenderProject.setManagerName(Constants.USER.getUserName());
				tenderProject.setParentId(null);//项目无父项目
				//项目编辑对话框
				TenderProjectDialog projectDialog = new TenderProjectDialog(getShell(), tenderProject);
				projectDialog.addTenderProjectListener(new TenderProjectListener() {
					public void updateTenderProject(
							TenderProjectEntity _tenderProject) {
						// A null result means nothing was saved, so the list is reloaded only when
						// a project comes back.
						if (_tenderProject != null) {
							//重新加载项目
							queryProjectPage(1);
						}
					}
				});
				projectDialog.open();
			}
			
			/**
			 * 归档项目
			 */
			@Override
			public void archiveProject(TenderProjectEntity tenderProjectEntity) {
				archiveTenderProject(tenderProjectEntity);
			}
			
			/**
			 * 进入项目
			 */
			@Override
			public void enterProject(TenderProjectEntity tenderProjectEntity) {
				enterProjectAction(tenderProjectEntity);
			}
			@Override
			public void enterProject(TenderProjectVo tenderProjectVo) {
			}

			/**
			 * 删除项目
			 */
			@Override
			public void deleteProject(TenderProjectEntity tenderProjectVo) {
				deleteTenderProject(tenderProjectVo);
			}
			
			/**
			 * 添加子项目
			 */
			@Override
			public void addPackage(TenderProjectEntity tenderProjectEntity) {
				// Adds a package under the given project, using the same dialog as a new project.
				createOrUpdateTenderProject(tenderProjectEntity);
			}
		};
	}
	
	/**
	 * 进入项目
	 */
	private void enterProjectAction(TenderProjectEntity tenderProjectEntity) {
		// The action is looked up by class name. This panel is registered as its listener, so the
		// action calls back onLoad and loadComposite here.
		Action enterProjectAction = ActionUtil.getAction(EnterTenderProjectAction.class.getName());
		enterProjectAction.setTenderProject(tenderProjectEntity);
		enterProjectAction.addActionListener(this);
		enterProjectAction.setMenu(this.menu);
		enterProjectAction.run();
	}
	
	/**
	 * 按回车键查询
	 */
	private void addSearchListener() {
		//输入框，提示
		search_key_text.addPaintListener(new TextHintListener(searchTip));
		//响应回车事件
		new KeyEnterListener(search_key_text, new CallBack() {
			@Override
			public void callBack() {
				// Enter sends a synthetic MouseUp to the search button, so keyboard and click
				// share one search path.
				search_btn.notifyListeners(SWT.MouseUp, null);
			}
		});
	}

	/**
	 * 归档
	 * @param tenderProject
	 */
	private void archiveTenderProject(TenderProjectEntity tenderProject) {
		if (tenderProject != null) {
			// Toggles status: "01" becomes "05" and "05" becomes "01", each after confirmation. A
			// null or any other status does nothing. The entity is changed first, then only its
			// useStatus column is written and the current page is reloaded.
			if ((tenderProject.getUseStatus()!=null)&&tenderProject.getUseStatus().equals("01")) {
				if(MessageDialog.openConfirm(getShell(), MessageFormat.format(Messages.TenderProjectListComposite_setFinishTips, 
						tenderProject.getTenderNo(),
						tenderProject.getTenderName()))) {
					tenderProject.setUseStatus("05");
					tenderProjectService.updateAssignProperty(tenderProject, new String[]{"useStatus"});
					queryProjectPage(CUR_PAGE_NO);
				}
			}else if((tenderProject.getUseStatus()!=null)&&tenderProject.getUseStatus().equals("05")){
				if(MessageDialog.openConfirm(getShell(), MessageFormat.format(Messages.TenderProjectListComposite_setFinishBackTips, 
						tenderProject.getTenderNo(),
						tenderProject.getTenderName()))) {
					tenderProject.setUseStatus("01");
					tenderProjectService.updateAssignProperty(tenderProject, new String[]{"useStatus"});
					queryProjectPage(CUR_PAGE_NO);
				}
			}
		}
	}

	/**
	 * 删除项目
	 * @param tenderProject 项目
	 */
	private void deleteTenderProject(final TenderProjectEntity tenderProject) {
		// Nothing happens unless the user confirms. The removal runs off the UI thread and the
		// reload comes back through syncExec, since queryProjectPage reads the Text.
		if ((tenderProject != null) 
				&& MessageDialog.openConfirm(getShell(), MessageFormat.format(Messages.TenderProjectListComposite_deleteProjectTips, 
						tenderProject.getTenderNo(),
						tenderProject.getTenderName()))) {
			SyncThread syncThread = new SyncThread(new SyncThread.Runnable() {
				@Override
				public void run() {
					tenderProjectService.removeTenderProject(tenderProject.getId());
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (contentComposite.isDisposed()) {
							}else {
								queryProjectPage(1);
							}
							
						}
					});
				}
				
			});
			syncThread.start();
		}
	}

	/**
	 * 创建编辑标段
	 * @param tenderProjectEntity
	 */
	private void createOrUpdateTenderProject(TenderProjectEntity tenderProjectEntity) {
		// Builds a fresh child entity rather than editing the one passed in, with that project as
		// parent.
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setUserId(Constants.USER.getId());
		tenderProject.setManagerName(Constants.USER.getUserName());
		tenderProject.setParentId(tenderProjectEntity.getId());//设置标段的父项目
		// The tender type is inherited only when the parent has a non-empty id; otherwise it is
		// left null.
		tenderProject.setTenderType(StringUtils.isNotEmpty(tenderProjectEntity.getId())?tenderProjectEntity.getTenderType():null);
		//项目编辑对话框
		TenderProjectDialog projectDialog = new TenderProjectDialog(getShell(), tenderProject);
		projectDialog.addTenderProjectListener(new TenderProjectListener() {
			public void updateTenderProject(
					TenderProjectEntity _tenderProject) {
				// Unlike a new top-level project, a saved package reloads the current page instead
				// of page 1.
				if ((_tenderProject != null) ) {
					//重新加载项目
					queryProjectPage(CUR_PAGE_NO);
				}
			}
		});
		projectDialog.open();
	}

	/**
	 * An empty override lets this class extend Composite, which SWT's checkSubclass otherwise
	 * rejects for classes outside SWT.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Disposes every child of the parent, this panel included. Queries still running then stop at
	 * their isDisposed checks.
	 */
	@Override
	public void onLoad(Action action) {
		for (Control control : topComposite.getChildren()) {
			control.dispose();
		}
	}

	/**
	 * Lays out the parent again after the action has loaded its composite into it.
	 */
	@Override
	public void loadComposite(Action action, Composite composite) {
		topComposite.layout();
	}
	
	/**
	 * Gives the action the constructor's parent as the area to load into.
	 */
	@Override
	public Composite getParentComposite() {
		return topComposite;
	}
}
