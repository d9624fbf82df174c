/*
 * Builds and runs the borderless, full-screen main window of the management client. The window has
 * a title bar with role-based top menu buttons, window controls and a settings menu, above a
 * content area that menu actions fill. open() builds the widgets, and init then checks certificate
 * authorization, loads the menu on a background thread, starts a logout-watch thread and connects
 * the IM client. open() then asks for an initial password change and runs the SWT event loop until
 * the shell is disposed, after which it stops the logout thread and quits the IM client. The
 * window is the ActionListener of each menu Action and hands it load_composite as the parent for
 * its content. The maxSize flag is shared by the maximize toggle and the resize handler that picks
 * the toggle's icon.
 */
package com.gx.obe.management;

import com.gx.obe.AboutDialog;
import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.business.enumeration.TaskEnum;
import com.gx.obe.common.dialog.UpdateInitPasswordDialog;
import com.gx.obe.common.dialog.UpdateUserInfoDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.im.dialog.ChatWindow;
import com.gx.obe.im.dialog.ClientDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.thread.CheckLogoutThread;
import com.gx.obe.util.utils.ScreenUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TaskService;
import com.gx.obe.web.service.UserService;
import com.gx.security.CertValidator;
import com.gx.security.CertificateException;
import com.gx.security.SecurityRuntimeException;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import im.IChatWindow;
import im.IMClientAdapter;
import im.entity.Employee;
import im.entity.Group;
import im.entity.Message;
import im.listener.ChatListener;
import im.listener.ChatWindowListener;
import im.listener.NoticeListener;
import im.server.GroupService;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MainDialog implements ActionListener{

	protected Object result;
	protected Shell shell;
	private ELabel max_size_btn;
	private CLabel product_title;
	private Composite load_composite;
	private Composite menu_composite;
	private Composite top_composite;
	private CheckLogoutThread checkLogoutThread;
	private ELabel menu_btn;
	/**
	 * Starts true because createContents opens the shell at full usable-screen size; the maximize
	 * toggle flips it and shellResizedAction reads it.
	 */
	private boolean maxSize = true;
	/**
	 * Usable screen height (screen height minus taskbar height), reused whenever the window is
	 * restored to full size.
	 */
	private int screenHight;
	private ScreenUtils util = new ScreenUtils();
	private MenuService menuService;
	/**
	 * Button clicked once after the menu is built, so the content area opens with that menu's
	 * action; see addTopMenu for how it is chosen.
	 */
	private ImageButton firstMenuButton;
	private Logger LOG = Logger.getLogger(MainDialog.class);
	private ClientDialog clientDialog;
	private IMClientAdapter imClientAdapter;
	/**
	 * Button of the menu whose menu_type param is "my_task"; stays null when no such menu exists,
	 * which makes refreshMyTaskButton a no-op.
	 */
	private ImageButton myTaskButton;
	private final TaskService taskService = new TaskService();
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		
		// Runs after shell.open so the password dialog has a visible parent; it may exit the
		// application before the event loop starts.
		modifyPassWord();
		Display display = Display.getDefault();
		// Dispatch exceptions are caught inside the loop and logged frame by frame, so a failing
		// handler does not end the loop or the application; an exception with an empty stack trace
		// is swallowed without logging.
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Exception e) { 
				StackTraceElement[] stackTraceElements = e.getStackTrace();
				if(stackTraceElements != null && stackTraceElements.length > 0){
					LOG.error("操作发生异常："+e.toString());
					for(StackTraceElement stackTraceElement : stackTraceElements){
						LOG.error(stackTraceElement.toString());
					}
				}
			}
		}
		// Reached only once the shell is disposed, for example by systemClose; the logout thread
		// is stopped and the IM session ended only after the window is gone.
		checkLogoutThread.stop();
		if(imClientAdapter != null){
			imClientAdapter.quitOut();
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// NO_TRIM removes the native title bar, so the custom buttons in composite_2 and the drag
		// listeners set in init stand in for moving, minimizing, toggling size and closing.
		shell = new Shell(SWT.NO_TRIM);
		// Subtracting the taskbar height keeps the full-size window from covering the taskbar.
		screenHight = util.getScreenHight() - util.getTaskBarHight();
		shell.setSize(util.getScreenWight(), screenHight);
		shell.setLocation(0, 0);
		shell.setText(Messages.Terminal_management);
		shell.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/evaluation-ico.png" ) );
		
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.horizontalSpacing = 0;
		gl_shell.verticalSpacing = 0;
		gl_shell.marginHeight = 0;
		gl_shell.marginWidth = 0;
		shell.setLayout(gl_shell);
		// Any resize, including the maximize toggle's setSize, reselects the toggle icon from
		// maxSize.
		shell.addControlListener(new ControlAdapter() {
			
			@Override
			public void controlResized(ControlEvent e) {
				shellResizedAction();
			}
		});
		
		top_composite = new Composite(shell, SWT.NONE);
		top_composite.setBackground(ColorConstants.SKIN_BG);
		top_composite.setBackgroundImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/main_title_bg.png") );
		top_composite.setBackgroundMode(SWT.INHERIT_FORCE);
		// Three columns: product title, menu row (the only one that grabs extra width) and the
		// window-control cluster.
		GridLayout gl_top_composite = new GridLayout(3, false);
		gl_top_composite.marginHeight = 0;
		gl_top_composite.marginWidth = 0;
		top_composite.setLayout(gl_top_composite);
		top_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		product_title = new CLabel(top_composite, SWT.NONE);
		product_title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		product_title.setFont(SWTResourceManager.getFont("微软雅黑", 13, SWT.BOLD));
		product_title.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		product_title.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/logo.png" ) );
		product_title.setText(Messages.Terminal_management);
		
		menu_composite = new Composite(top_composite, SWT.NONE);
		RowLayout rl_menu_composite = new RowLayout(SWT.HORIZONTAL);
		rl_menu_composite.fill = true;
		rl_menu_composite.marginLeft = 80;
		menu_composite.setLayout(rl_menu_composite);
		menu_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite_2 = new Composite(top_composite, 2);
		// Five columns, one for each of the five ELabel buttons that follow.
		composite_2.setLayout(new GridLayout(5, false));
		
		ELabel config_btn = new ELabel(composite_2, 2);
		config_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		config_btn.setVisible(false);
		config_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/more_op.png" ) );
		config_btn.setMargins(5, 5, 5, 5);
		config_btn.setActiveColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		config_btn.setAlpha(10);
		
		menu_btn = new ELabel(composite_2, 2);
		menu_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showConfigMenu();
			}
		});
		menu_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/more_op.png" ) );
		menu_btn.setMargins(5, 5, 5, 5);
		menu_btn.setActiveColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		menu_btn.setAlpha(10);
		
		ELabel min_size_btn = new ELabel(composite_2, 2);
		min_size_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/min_size.png" ) );
		min_size_btn.setMargins(5, 5, 5, 5);
		min_size_btn.setActiveColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		min_size_btn.setAlpha(10);
		min_size_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				shell.setMinimized(true);
			}
		});
		
		// Its click handler is attached in init, where the double-click handlers on the title bar
		// also reuse it.
		max_size_btn = new ELabel(composite_2, 2);
		max_size_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/back_size.png" ) );
		max_size_btn.setMargins(5, 5, 5, 5);
		max_size_btn.setActiveColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		max_size_btn.setAlpha(10);
		
		ELabel close_btn = new ELabel(composite_2, 2);
		close_btn.setActiveColor(SWTResourceManager.getColor(3));
		close_btn.setMargins(5, 5, 5, 5);
		close_btn.setFillGradient(false);
		close_btn.setAlpha(10);
		close_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/main_close.png" ) );
		close_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				systemClose();
			}
		});
		
		Composite content_composite = new Composite(shell, SWT.NONE);
		content_composite.setBackground(ColorConstants.SKIN_BG);
		content_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_content_composite = new GridLayout(1, false);
		gl_content_composite.marginBottom = 1;
		gl_content_composite.marginHeight = 0;
		gl_content_composite.marginRight = 1;
		gl_content_composite.marginLeft = 1;
		gl_content_composite.marginWidth = 0;
		content_composite.setLayout(gl_content_composite);
		
		// FillLayout makes the single child an action places here fill the content area; onLoad
		// disposes old children before new content arrives.
		load_composite = new Composite(content_composite, SWT.NONE);
		load_composite.setBackgroundMode(SWT.INHERIT_FORCE);
		load_composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		load_composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		load_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		init();
	}
	
	private void init(){
		SwtUtils.setMouseDragListener(product_title);
		SwtUtils.setMouseDragListener(top_composite);
		try {
			// A failed authorization check is rethrown unchecked and propagates out of
			// createContents and open before shell.open, so the window never shows and the event
			// loop never starts.
			CertValidator.getInstance().validateAuthorization();
		} catch (CertificateException e) {
			throw new SecurityRuntimeException(e);
		}
		// Returns at once; buttons appear later when the background thread finishes.
		loadTopMenu();
		
		top_composite.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click on the title bar fires a synthetic MouseUp on the maximize
				// button, so it toggles size exactly as a click on that button would.
				max_size_btn.notifyListeners(SWT.MouseUp, null);
			}
		});
		
		product_title.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				max_size_btn.notifyListeners(SWT.MouseUp, null);
			}
		});
		
		max_size_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				maxSize = !maxSize;
				if(maxSize){
					shell.setSize(util.getScreenWight(), screenHight);
					shell.setLocation(0, 0);
				}else{
					// Restored size is 80% of the full size, centred; for example 1920 by 1040
					// usable pixels give a 1536 by 832 window.
					shell.setSize((int) ( util.getScreenWight() * 0.8 ),(int) (screenHight * 0.8 ));
					SwtUtils.setCenter(shell);
				}
				shell.redraw();
			}
		});
		
		//检测登出的线程
		checkLogoutThread = new CheckLogoutThread(Constants.USER, "00", new CheckLogoutThread.LogoutListener(){

			@Override
			public void loginout() {
				// The logout callback comes from the checking thread, so the dialog is posted to
				// the UI thread, and the isDisposed check skips it if the window has already
				// closed.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!shell.isDisposed()) {
							// Confirming the first button restarts the application to log in
							// again; any other answer exits it.
							if (MessageDialog.openConfirm(null, Messages.Dialog_warmTips,
										MessageFormat.format(Messages.Login_reLoginTips, Constants.USER.getUserAccount()),
										new String[] { Messages.Login_reLogin, Messages.Login_closeSystem })) {
								ManagementApplication.restart();
							} else {
								ManagementApplication.exit();
							}
						}
					}
				});
			}
			
		});
		checkLogoutThread.start();
		//连接服务端
		connectServer();
	}
	
	private void loadTopMenu(){
		// The menu query runs off the UI thread so the window stays responsive; only widget
		// creation is handed to the UI thread with syncExec.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Created lazily on first use.
				if(menuService == null){
					menuService = new MenuService();
				}
				List<Menu> menuEntityList = menuService.getUserRoleMenuList(Constants.USER.getId(), Constants.USER.getAuthRole().getId(),MenuEnum.MANAGEMENT_TOP_MENU);
				// A null result leaves the menu row empty, and then no first menu is clicked.
				if(menuEntityList != null){
					final List<Menu> tempMenuEntityList = menuEntityList;
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							// The window may have been closed while the query ran, so widgets are
							// built only if the menu row still exists.
							if(!menu_composite.isDisposed()){
								for(Menu topMenu : tempMenuEntityList){
									addTopMenu(topMenu);
								}
								// Runs on the UI thread here, so the task-count query blocks it,
								// and the nested syncExec in refreshMyTaskButton runs immediately.
								refreshMyTaskButton();
								menu_composite.layout();
								top_composite.layout();
								if(firstMenuButton != null && !firstMenuButton.isDisposed()){
									// Simulates a click so the chosen first menu's action loads
									// its content at startup.
									firstMenuButton.notifyListeners(SWT.MouseUp, null);
								}
							}
						}
					});
				}
			}
		}).start();
	}
	
	private void addTopMenu(Menu menu){
		
		final ImageButton topButton = new ImageButton(menu_composite, SWT.NONE);
		topButton.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		topButton.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Default icon, replaced by the menu's own icon when one resolves.
		topButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/white/lan.png" ) );
		topButton.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		topButton.setBackgroundImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/main_mydesk.png" ));
		topButton.setActiveBgImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/main_mydesk_on.png" ));
		topButton.setText(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName()));
		topButton.setLeftOffset(20);
		topButton.setRightOffset(20);
		topButton.setLeftMargin(10);
		topButton.setRightMargin(10);
		Image menuImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", menu.getMenuIcon());
		if(menuImage != null){
			topButton.setImage(menuImage,16,16);
		}
		// The first button added is the default start menu; any later menu whose firstMenu param
		// is "01" replaces it, so the last such menu wins.
		if(firstMenuButton == null){
			firstMenuButton = topButton;
		}
		if("01".equals(menu.getParam("firstMenu"))){
			firstMenuButton = topButton;
		}
		if("my_task".equals(menu.getParam("menu_type"))){
			myTaskButton = topButton;
		}
		
		// The action is looked up by menu URL; when none is found the button is still shown but
		// clicking it does nothing.
		final Action action = ActionUtil.getAction(menu.getMenuUrl());
		if(action != null){
			action.setMenu(menu);
			action.setData("menu", menu);
			// Registers this window as the action's listener, through which the action reaches
			// load_composite via onLoad, getParentComposite and loadComposite.
			action.addActionListener(this);
			action.setMenu(menu);
			topButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					action.run();
				}
			});
		}
	}
	
	private void refreshMyTaskButton(){
		if(myTaskButton == null){
			return;
		}
		// Counts the user's tasks in the not-started state; the query runs on the calling thread,
		// which may be the UI thread or an IM notice callback.
		final int taskCount = taskService.getTaskCount(Constants.USER.getId(), TaskEnum.STATE.NOT_STARTED.getKey());
		Display.getDefault().syncExec(() -> {
			if(myTaskButton.isDisposed()){
				return;
			}
			// A count of 0 clears the badge; any other count, for example 3, shows "3" at the
			// button's top-right corner.
			if(taskCount == 0){
				myTaskButton.setSubText(null);
			}else{
				myTaskButton.setSubText(String.valueOf(taskCount));
				myTaskButton.setSubTextHorAlign(SWT.RIGHT);
				myTaskButton.setSubTextVerAlign(SWT.TOP);
			}
		});
	}
	
	/**
	 * 初始化密码
	 */
	private void modifyPassWord(){
		// The dialog opens only when the default-password flag is "01"; the second check reads the
		// flag again after the dialog closes, so the application exits unless the flag is no
		// longer "01".
		if("01".equals(Constants.USER.getDefaultPassword())){
			UpdateInitPasswordDialog dialog = new UpdateInitPasswordDialog(shell, Constants.USER);
			dialog.open();
		}
		if("01".equals(Constants.USER.getDefaultPassword())){
			ManagementApplication.exit();
		}
	}
	
	private void shellResizedAction(){
		// back_size is shown while full-size (clicking restores), max_size while restored
		// (clicking maximizes).
		if(maxSize){
			max_size_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/back_size.png" ) );
		}else{
			max_size_btn.setImage( ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/max_size.png" ) );
		}
	}
	

	@Override
	public void onLoad(Action action) {
		// Disposes the previous action's widgets so the next action's content is the only child of
		// load_composite.
		Control[] children = load_composite.getChildren();
		for(Control control : children){
			control.dispose();
		}
	}


	@Override
	public void loadComposite(Action action , final Composite composite ) {
		// Only lays out load_composite; the composite argument is not used.
		load_composite.layout();
	}

	@Override
	public Composite getParentComposite() {
		return load_composite;
	}

	private void openChatGroupAction(){
		// Pending private messages take priority, then pending group messages; only when neither
		// exists is the contact dialog shown, reusing the open one if it is still alive.
		if(IMClientAdapter.getInstance().hasNewMessage()){
			IMClientAdapter.getInstance().showNewMessage();
			return;
		}
		if(IMClientAdapter.getInstance().hasNewGroupMessage()){
			IMClientAdapter.getInstance().showNewGroupMessage();
			return;
		}
		if(clientDialog == null || clientDialog.isDisposed()){
			clientDialog = new ClientDialog(null);
		}
		clientDialog.open();
	}
	
	private void connectServer(){
		imClientAdapter = IMClientAdapter.getInstance();
		String serverIp = PropertiesUtils.getProperty("obeWebServerUrl", "127.0.0.1");//连接服务器
		int serverPort = Integer.parseInt(PropertiesUtils.getProperty("serverPort", "1987"));
		int serverChatPort = Integer.parseInt(PropertiesUtils.getProperty("chatPort", "1988"));
		imClientAdapter.connectionServer(serverIp, serverPort, serverChatPort, Constants.USER.getId() );
		
		imClientAdapter.addChatWindowListener(new ChatWindowListener() {
			private UserService userService = new UserService();
			private GroupService groupService = new GroupService();
			@Override
			public IChatWindow openWindow(final String serverIp, final int serverChatPort, String receiveId , final List<Message> messageList,final ChatListener chatListener) {
				// The user lookup runs on the calling thread before switching to the UI thread, so
				// only window creation occupies the UI thread.
				final AuthUser user = userService.findById(receiveId);
				// A one-element array lets the Runnable hand the created window back, since
				// syncExec returns nothing and locals captured by the Runnable must be effectively
				// final.
				final IChatWindow[] window = new IChatWindow[1];
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						Employee me = new Employee();
						me.setId(Constants.USER.getId());
						me.setEmployeeName(Constants.USER.getUserName());
						Employee receiveUser = new Employee();
						
						receiveUser.setId(user.getId());
						receiveUser.setEmployeeName(user.getUserName());
						IChatWindow chatWindow = new ChatWindow(serverIp, serverChatPort, me, receiveUser, messageList,chatListener);
						chatWindow.open();
						window[0] = chatWindow;
					}
				});
				return window[0];
			}
			
			@Override
			public IChatWindow openGroupWindow(final String serverIp, final int serverChatPort,
					final String groupId, final List<Message> messageList, final ChatListener chatListener) {
				// As in openWindow, the group is fetched first, then the window is built on the UI
				// thread and returned through the array.
				final Group group = groupService.getById(groupId);
				final IChatWindow[] window = new IChatWindow[1];
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						Employee me = new Employee();
						me.setId(Constants.USER.getId());
						me.setEmployeeName(Constants.USER.getUserName());
						IChatWindow chatWindow = new ChatWindow(serverIp, serverChatPort, me, group, messageList,chatListener);
						chatWindow.open();
						window[0] = chatWindow;
					}
				});
				return window[0];
			}
		});
		//监听任务提醒
		imClientAdapter.addNoticeListener(new NoticeListener("MY_TASK") {
			@Override
			public void refreshNotice(String notice) {
				refreshMyTaskButton();
			}
		});
	}
	
	public void systemClose(){
		// Closing the shell disposes it, which ends the event loop in open and triggers its
		// cleanup.
		shell.close();
	}
	
	private void showConfigMenu(){
		// Builds a new popup with About, edit-user-info, restart and quit entries each time the
		// menu button is released, anchored at that button.
		EMenu gmenu = new EMenu(shell);
		gmenu.addMenuItem(Messages.About, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/about.png" ),true, new EMenu.ClickListener() {
			@Override
			public void click() {
				AboutDialog aboutDialog = new AboutDialog(shell, SWT.NONE);
				aboutDialog.open();
			}
		});
		
		gmenu.addMenuItem(Messages.ModifyUserInfo, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png" ),true, new EMenu.ClickListener() {
			@Override
			public void click() {
				UpdateUserInfoDialog dialog = new UpdateUserInfoDialog(shell, Constants.USER);
				dialog.open();
			}
		});
		gmenu.addMenuItem(Messages.Restart, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/reStart.png" ),true, new  EMenu.ClickListener() {
			@Override
			public void click() {
				ManagementApplication.restart();
			}
		});
		gmenu.addMenuItem(Messages.Quit, ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/exit.png" ),true, new EMenu.ClickListener() {
			@Override
			public void click() {
				ManagementApplication.exit();
			}
		});
		gmenu.open(menu_btn);
	}
}
