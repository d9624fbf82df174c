/*
 * Shows a full-screen, borderless login window for the management client. It offers
 * account/password login and, when configuration enables it, CA-certificate login, with the two
 * forms switched through a stack layout. Building the window checks the license, then starts a
 * background update check and a server connectivity probe; a successful probe then starts a
 * machine-registration check. Each login thread waits for those background threads in turn,
 * validates the user on the UI thread and closes the shell. getLoginType then reports whether to
 * exit, restart or continue as the user stored in Constants.USER.
 */
package com.gx.obe.management;

import com.gx.obe.AboutDialog;
import com.gx.obe.CertificateValidationDialog;
import com.gx.obe.ConfigDialog;
import com.gx.obe.LoginCaListShell;
import com.gx.obe.LoginCacheListShell;
import com.gx.obe.ProxyConfigDialog;
import com.gx.obe.application.AppApplicationException;
import com.gx.obe.business.UserLogin;
import com.gx.obe.common.dialog.EnvironmentTestDialog;
import com.gx.obe.common.dialog.SelectUserRoleTypeDialog;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.shell.DictionaryValueSelectShell;
import com.gx.obe.common.widget.thread.MyThread;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.enttiytdo.BooleanResultDO;
import com.gx.obe.listener.CheckUpdateVersionListener;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.ApplyMachineThread;
import com.gx.obe.thread.CheckUpdateThread;
import com.gx.obe.thread.LoginCacheThread;
import com.gx.obe.thread.UpoladTerminalInfoThread;
import com.gx.obe.update.dialog.UpdateDialog;
import com.gx.obe.util.utils.NetWorkUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.ScreenUtils;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.MachineService;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.security.Cert;
import com.gx.security.CertEnum;
import com.gx.security.CertUtil;
import com.gx.security.CertValidator;
import com.gx.security.NowTimeUtils;
import com.gx.security.SecurityRuntimeException;
import com.gx.security.SystemTool;
import com.gx.tools.ca.CACert;
import com.gx.tools.ca.CAEngineFactory;
import com.gx.tools.ca.ICAEngine;
import com.gx.utils.RefreshTokenTask;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.KeyEnterListener;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog {

	/**
	 * Borderless shell built in createContents; closing it runs disposite through the shell
	 * listener, and open's event loop ends once it is disposed.
	 */
	protected Shell shell;
	/**
	 * 打开类型：
	 * 登录,退出，重启，更新
	 * */
	private int loginType = IApplication.EXIT_OK;

	/**
	 * Holds the images loaded on demand for the background, toggle icons and menu entries;
	 * disposite releases them when the shell closes.
	 */
	private ImageResolver imageResolver = new ImageResolver();

	/**
	 * Created in init, and created again by either login thread if it is still null before a user
	 * lookup.
	 */
	private UserService userService;
	private UserRoleService userRoleService = new UserRoleService();
	/**
	 * Used by isLogining to find and remove an account's existing login record; isLogining creates
	 * it if init has not.
	 */
	private UserLoginRecordService userLoginRecordService;

	/**
	 * 机子信息
	 * */
	private Label macLabel;
	private Label ipLabel;

	/**
	 * Set by connectionAfterAction on the probe thread. Both login threads return early while it
	 * is false, and configCaAction refuses to open the CA type picker until it is true.
	 */
	private boolean connectSuccess = false;
	/**
	 * Result of ValEvalBidRoomMachine; a login goes on only when it is true after that check has
	 * been joined.
	 */
	private boolean valMachineSuccess = false;

	/**
	 * Started by checkConnection; both login threads join it before they read connectSuccess.
	 */
	private Thread conntectThread;

	/**
	 * Assigned inside connectionAfterAction on the probe thread, and only when the probe succeeds.
	 * It is therefore set by the time a login thread has joined the probe and seen connectSuccess
	 * true.
	 */
	private Thread valEvalBidRoomMachine;

	/**
	 * 表单输入面板
	 * */
	private Composite login_content;

	private Composite centerComposite;
	private Text account_text;
	private Text pwd_text;

	/**
	 * Starts disabled in init and is enabled only after the connection probe succeeds. Its enabled
	 * state also makes loginAction ignore a second submission.
	 */
	private ImageButton login_btn;

	/**
	 * 产品信息
	 * */
	private CLabel product_info;

	/**
	 * Single status line written through showLoginMessage, which any thread may call.
	 */
	private Label messageLabel;

	/**
	 * 更多
	 * */
	private ImageButton loginMenuLabel;

	private CLabel sys_icon;

	/**
	 * Only one history popup exists at a time; a new one is built only after the previous one is
	 * disposed.
	 */
	private LoginCacheListShell userCacheShell;

	/**
	 * Same single-instance rule as the history popup, for the certificate list.
	 */
	private LoginCaListShell caListShell;

	/**
	 * Shows either account_composite or ca_composite; changeLoginType sets topControl and then
	 * lays out the parent again.
	 */
	private StackLayout loginFormStackLayout = new StackLayout();

	private Composite account_form;

	private Composite password_form;

	/**
	 * Composited background rebuilt by fillBgImage at the shell's current size; the previous image
	 * is disposed on each rebuild and in disposite.
	 */
	private Image loginBgImage;

	/**
	 * User being validated, filled by valLoginUser or valCaLoginUser and copied into
	 * Constants.USER only when validation succeeds.
	 */
	private AuthUser tempUser;

	/**
	 * Parent of the two stacked forms; it is laid out again after each topControl change so the
	 * chosen form becomes visible.
	 */
	private Composite loginForm_composite;

	private Composite account_composite;

	/**
	 * 是否使用CA登录
	 * */
	private boolean caLogin = false;

	private Composite ca_composite;

	private Label loginType_label;

	private Composite ca_form;

	/**
	 * Read-only. It is filled only with the selected certificate's author, by the polling timer or
	 * the CA list popup, and while it is blank caLoginAction only moves focus to it.
	 */
	private Text ca_text;

	private Label lblca;

	private ImageButton caLogin_btn;

	private Composite composite_4;

	private Label lblusbkey;

	/**
	 * Created lazily by readCaTimer from CAEngineFactory. It is released and dropped when a
	 * different CA type is picked, and released again in disposite.
	 */
	private ICAEngine expertCaEngin;

	/**
	 * Loaded from config.properties the first time the CA type is changed, then kept and saved
	 * again on each later change.
	 */
	private Properties configProperties;

	private ELink ca_img;

	private CLabel changeLoginType_btn;

	/**
	 * Certificate poller built in init and scheduled by changeLoginType and configCaAction.
	 */
	private Runnable readCaTimer;

	/**
	 * Non-null only when update checking is enabled. connectionAfterAction and both login threads
	 * join it, so they do not go on while the update answer is pending.
	 */
	private MyThread checkUpdateThread;

	private Composite message_composite;

	private Label technicalSupportLabel;

	/**
	 * Set by the update callback once the server has answered; the login threads show the waiting
	 * message only while it is false.
	 */
	private boolean checkVersionComplate = false;

	/**
	 * Set when the user accepts an update or one is forced. A failed connection probe then returns
	 * without showing its own error or closing the shell.
	 */
	private boolean needUpdate = false;

	/**
	 * Hidden when productType is final or HIDE_CONFIG is 01, but the key filter in initListener
	 * can toggle it back.
	 */
	private ImageButton config_btn;
	
	private Logger LOG = Logger.getLogger(LoginDialog.class);

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		// 居中
		SwtUtils.setCenter(shell);

		//全屏最大化
		ScreenUtils util = new ScreenUtils();
		// The window covers the screen minus the taskbar from the top-left corner, replacing the
		// 1176x716 size set during construction.
		int screenHight = util.getScreenHight()
				- util.getTaskBarHight();
		shell.setSize(util.getScreenWight(),screenHight);
		shell.setLocation(0, 0);
		shell.open();
		// Standard SWT event loop that runs until the shell is disposed by cancel, login, update
		// or restart. An AppApplicationException from a handler is logged and the loop keeps
		// running.
		while (!shell.isDisposed()) {
			try {
				if(!display.readAndDispatch()){
					display.sleep();  
				};
			} catch (AppApplicationException e) {
				 LOG.error("终止系统运行异常："+e.toString()); 
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		
		// NO_TRIM removes the native title bar, so closing, moving and maximising come from the
		// close button, the drag listeners and the logo double-click.
		shell = new Shell(SWT.NO_TRIM);

		shell.setSize(1176, 716);
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
		// Every close path, whether cancel, successful login, update or restart, passes through
		// shellClosed, which releases the CA engine and images.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				disposite();
			}
		});
		shell.setText(Messages.Terminal_management);
		shell.setImage(
				ResourceManager.getPluginImage("com.gx.obe.common.icons",
						"icons/evaluation-ico.png"));

		shell.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/bg.jpg"));
		shell.setLayout(new GridLayout(1, false));

		// Centred column holding the logo, the two-column login row and the message area; it also
		// serves as a drag handle for moving the window.
		centerComposite = new Composite(shell, SWT.NONE);
		centerComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, true, 1, 1));
		centerComposite.setLayout(new GridLayout(1, false));

		sys_icon = new CLabel(centerComposite, SWT.NONE);
		sys_icon.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true,
				false, 1, 1));
		sys_icon.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", Messages.LoginDialog_logoIco));
		sys_icon.setText("");

		login_content = new Composite(centerComposite, SWT.NONE);
		// Two equal columns: the illustration on the left and the stacked login forms on the
		// right, each given a 300-pixel width hint.
		GridLayout gl_login_content = new GridLayout(2, true);
		gl_login_content.marginHeight = 0;
		gl_login_content.horizontalSpacing = 0;
		 
		login_content.setLayout(gl_login_content);
		login_content.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 1, 1));

		Composite composite_1 = new Composite(login_content, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1);
		gd_composite_1.widthHint = 300;
		composite_1.setLayoutData(gd_composite_1);
		composite_1.setLayout(new GridLayout(1, false));

		CLabel lblNewLabel = new CLabel(composite_1, SWT.NONE);
		lblNewLabel.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/pc.png"));
		lblNewLabel.setText("");

		Composite loginFormParent_composite = new Composite(login_content,
				SWT.NONE);
		GridData gd_loginFormParent_composite = new GridData(SWT.LEFT,
				SWT.FILL, true, true, 1, 1);
		gd_loginFormParent_composite.widthHint = 300;
		loginFormParent_composite.setLayoutData(gd_loginFormParent_composite);
		GridLayout gl_loginFormParent_composite = new GridLayout(1, false);
		gl_loginFormParent_composite.marginHeight = 0;
		gl_loginFormParent_composite.verticalSpacing = 0;
		gl_loginFormParent_composite.marginWidth = 0;
		loginFormParent_composite.setLayout(gl_loginFormParent_composite);

		// Three columns: an empty 70-pixel spacer that balances the 70-pixel toggle on the right,
		// with the login type caption centred between them.
		Composite loginType_title_composite = new Composite(
				loginFormParent_composite, SWT.NONE);
		GridLayout gl_loginType_title_composite = new GridLayout(3, false);
		gl_loginType_title_composite.marginWidth = 0;
		gl_loginType_title_composite.marginHeight = 0;
		loginType_title_composite.setLayout(gl_loginType_title_composite);
		loginType_title_composite.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false, 1, 1));

		Label label_3 = new Label(loginType_title_composite, SWT.NONE);
		GridData gd_label_3 = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		gd_label_3.widthHint = 70;
		label_3.setLayoutData(gd_label_3);
		label_3.setText("");

		loginType_label = new Label(loginType_title_composite, SWT.NONE);
		loginType_label.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		loginType_label.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		loginType_label.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM,
				true, false, 1, 1));
		loginType_label.setText(Messages.LoginDialog_accountLogin);

		// Toggle between account and CA login. It gets a click handler in init, and fillBgImage
		// draws its icon, only when useCaLogin is 01; otherwise it stays an empty area.
		changeLoginType_btn = new CLabel(loginType_title_composite, SWT.NONE);
		GridData gd_changeLoginType_btn = new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1);
		gd_changeLoginType_btn.heightHint = 50;
		gd_changeLoginType_btn.widthHint = 70;
		changeLoginType_btn.setLayoutData(gd_changeLoginType_btn);
		changeLoginType_btn.setText("");

		// Both forms below are children of this composite; the StackLayout shows only the one set
		// as topControl.
		loginForm_composite = new Composite(loginFormParent_composite,
				SWT.NONE);
		loginForm_composite.setLayout(loginFormStackLayout);
		loginForm_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, true, 1, 1));

		account_composite = new Composite(loginForm_composite, SWT.NONE);
		GridLayout gl_account_composite = new GridLayout(1, false);
		gl_account_composite.verticalSpacing = 10;
		gl_account_composite.horizontalSpacing = 0;
		gl_account_composite.marginWidth = 0;
		gl_account_composite.marginHeight = 0;
		account_composite.setLayout(gl_account_composite);

		account_form = new Composite(account_composite, SWT.NONE);
		account_form.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData gd_composite_username = new GridData(SWT.CENTER, SWT.BOTTOM,
				true, true, 1, 1);
		gd_composite_username.heightHint = 40;
		gd_composite_username.widthHint = 279;
		account_form.setLayoutData(gd_composite_username);
		GridLayout gl_composite_username = new GridLayout(3, false);
		gl_composite_username.horizontalSpacing = 8;
		account_form.setLayout(gl_composite_username);

		CLabel lblNewLabel_1 = new CLabel(account_form, SWT.NONE);
		lblNewLabel_1.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/user.png"));
		lblNewLabel_1.setText("");

		// NO_BACKGROUND lets the composited shell background show through. The paint listener
		// draws the hint text only while the field holds nothing but whitespace.
		account_text = new Text(account_form, SWT.SINGLE | SWT.NO_BACKGROUND);
		account_text.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				if (account_text.getText().trim().length() == 0) {
					e.gc.drawText(Messages.LoginDialog_accountInput, 1, 0, true);
				}
			}
		});
		account_text.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		account_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));
		account_text.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));

		// Drop-down arrow that opens the cached account list under the field.
		CLabel label = new CLabel(account_form, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1,
				1));
		label.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		label.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		label.setFont(SWTResourceManager.getFont("微软雅黑", 18, SWT.BOLD));
		label.setText("∨");
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showLoginHistoryAction();
			}
		});

		password_form = new Composite(account_composite, 4);
		GridData gd_composite_password = new GridData(SWT.CENTER, SWT.CENTER,
				true, false, 1, 1);
		gd_composite_password.heightHint = 40;
		gd_composite_password.widthHint = 279;
		password_form.setLayoutData(gd_composite_password);

		GridLayout gl_composite_5 = new GridLayout(2, false);
		gl_composite_5.horizontalSpacing = 8;
		password_form.setLayout(gl_composite_5);

		CLabel label_9 = new CLabel(password_form, SWT.V_SCROLL);
		label_9.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/password.png"));
		label_9.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true,
				1, 1));

		// Password field with the same whitespace-only placeholder rule as the account field.
		pwd_text = new Text(password_form, SWT.PASSWORD);
		pwd_text.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		pwd_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true,
				1, 1));
		pwd_text.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		pwd_text.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				if (pwd_text.getText().trim().length() == 0) {
					e.gc.drawText(Messages.LoginDialog_passwordInput, 1, 0, true);
				}
			}
		});

		// mouseUp calls loginAction, which ignores the click while the button is disabled.
		login_btn = new ImageButton(account_composite, SWT.NONE);
		login_btn.setText(Messages.LoginDialog_login);
		login_btn.setBackground(SWTResourceManager.getColor(124, 203, 23));
		login_btn.setActiveBgColor(SWTResourceManager.getColor(255, 153, 0));
		login_btn.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		login_btn.setArcWidth(6);
		login_btn.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		login_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				loginAction();
			}
		});
		login_btn.setAlignment(SWT.CENTER);
		login_btn.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		login_btn.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		GridData gd_login_btn = new GridData(SWT.CENTER, SWT.TOP, false, true,
				1, 1);
		gd_login_btn.widthHint = 279;
		gd_login_btn.heightHint = 40;
		login_btn.setLayoutData(gd_login_btn);

		// CA form: tips text, the read-only certificate field with type picker and list arrow, the
		// login button and the driver tips.
		ca_composite = new Composite(loginForm_composite, SWT.NONE);
		GridLayout gl_ca_composite = new GridLayout(1, false);
		ca_composite.setLayout(gl_ca_composite);

		lblca = new Label(ca_composite, SWT.WRAP);
		lblca.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		lblca.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));///white
		GridData gd_lblca = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_lblca.widthHint = 200;
		lblca.setLayoutData(gd_lblca);
		lblca.setText(Messages.LoginDialog_caLoginTips);

		ca_form = new Composite(ca_composite, SWT.NONE);
		ca_form.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData gd_ca_form_username = new GridData(SWT.CENTER, SWT.CENTER,
				true, false, 1, 1);
		gd_ca_form_username.heightHint = 40;
		gd_ca_form_username.widthHint = 279;
		ca_form.setLayoutData(gd_ca_form_username);
		GridLayout gl_ca_form_username = new GridLayout(3, false);
		gl_ca_form_username.horizontalSpacing = 8;
		ca_form.setLayout(gl_ca_form_username);

		// The key icon opens the CA type picker, which does nothing until the connection probe has
		// succeeded.
		ca_img = new ELink(ca_form, SWT.NONE);
		ca_img.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				configCaAction();
			}
		});
		ca_img.setCursor(ResourceManager.getCursor(SWT.CURSOR_HAND));
		ca_img.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/key.png"));
		ca_img.setToolTipText(Messages.LoginDialog_selectCaType);

		// READ_ONLY because a certificate is chosen by the polling timer or the list popup, never
		// typed.
		ca_text = new Text(ca_form, SWT.SINGLE | SWT.READ_ONLY | SWT.NO_BACKGROUND);
		ca_text.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				if (ca_text.getText().trim().length() == 0) {
					e.gc.drawText(Messages.LoginDialog_selectCa, 1, 0, true);
				}
			}
		});
		ca_text.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		ca_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1,
				1));
		ca_text.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));

		CLabel caSelect_label = new CLabel(ca_form, SWT.NONE);
		caSelect_label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				true, 1, 1));
		caSelect_label.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		caSelect_label.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		caSelect_label.setFont(SWTResourceManager.getFont("微软雅黑", 18, SWT.BOLD));
		caSelect_label.setText("∨");
		caSelect_label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showCaListAction();
			}
		});

		// Same guard as the account button: a disabled button ignores both clicks and Enter.
		caLogin_btn = new ImageButton(ca_composite, SWT.NONE);
		caLogin_btn.setText(Messages.LoginDialog_login);
		caLogin_btn.setBackground(SWTResourceManager.getColor(124, 203, 23));
		caLogin_btn.setActiveBgColor(SWTResourceManager.getColor(255, 153, 0));
		caLogin_btn.setActiveForeground(SWTResourceManager.getColor(
				SWT.COLOR_WHITE));
		caLogin_btn.setArcWidth(6);
		caLogin_btn
				.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		caLogin_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				caLoginAction();
			}
		});
		caLogin_btn.setAlignment(SWT.CENTER);
		caLogin_btn.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		caLogin_btn.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		GridData gd_caLogin_btn_btn = new GridData(SWT.CENTER, SWT.TOP, false,
				true, 1, 1);
		gd_caLogin_btn_btn.heightHint = 40; 
		gd_caLogin_btn_btn.widthHint = 279;
		caLogin_btn.setLayoutData(gd_caLogin_btn_btn);

		composite_4 = new Composite(ca_composite, SWT.NONE);
		composite_4.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true,
				1, 1));
		GridLayout gl_composite_4 = new GridLayout(2, false);
		gl_composite_4.horizontalSpacing = 0;
		gl_composite_4.verticalSpacing = 0;
		composite_4.setLayout(gl_composite_4);

		lblusbkey = new Label(composite_4, SWT.WRAP);
		lblusbkey.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));////white
		lblusbkey.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		lblusbkey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		lblusbkey.setText(Messages.LoginDialog_installCaDriverTips);

		new Label(composite_4, SWT.NONE);

		// Footer row of four columns: a 115-pixel spacer, the technical support caption, the close
		// button and the config/more pair.
		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl_composite = new GridLayout(4, false);
		gl_composite.marginBottom = 30;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginRight = 80;
		gl_composite.marginLeft = 80;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,
				1, 1));

		Label label_4 = new Label(composite, SWT.NONE);
		GridData gd_label_4 = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		gd_label_4.widthHint = 115;
		label_4.setLayoutData(gd_label_4);

		technicalSupportLabel = new Label(composite, SWT.NONE);
		technicalSupportLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		technicalSupportLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));//技术支持
		technicalSupportLabel.setLayoutData(new GridData(SWT.CENTER,
				SWT.CENTER, true, false, 1, 1));
		technicalSupportLabel.setText(Messages.TechnicalSupport);

		ImageButton cancel_btn = new ImageButton(composite, SWT.NONE);// 关闭
		cancel_btn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		// The close button ends with EXIT_OK through cancelLogin.
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelLogin();
			}
		});
		cancel_btn.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/close.png"));
		cancel_btn.setActiveBgImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/close-enter.png"));
		cancel_btn.setText("");

		Composite composite_8 = new Composite(composite, SWT.NONE);// 更多 配置
		composite_8
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		GridLayout gl_composite_8 = new GridLayout(2, false);
		gl_composite_8.verticalSpacing = 0;
		gl_composite_8.horizontalSpacing = 0;
		gl_composite_8.marginHeight = 0;
		gl_composite_8.marginWidth = 0;
		composite_8.setLayout(gl_composite_8);

		config_btn = new ImageButton(composite_8, SWT.NONE);
		config_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				configAction();
			}
		});
		config_btn.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/config.png"));
		config_btn.setActiveBgImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/config-enter.png"));
		config_btn.setText("");

		// Opens the menu with about, update, environment test, proxy, certificate import and
		// restart entries.
		loginMenuLabel = new ImageButton(composite_8, SWT.NONE);
		loginMenuLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showMoreMenu();
			}
		});
		loginMenuLabel.setBackgroundImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/more.png"));
		loginMenuLabel.setActiveBgImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/more-enter.png"));
		loginMenuLabel.setText("");

		// Holds the product caption and, when the license is near expiry, the warning label that
		// checkSecurityCert adds. It must exist before init runs that check.
		message_composite = new Composite(centerComposite, SWT.NONE);
		message_composite.setLayout(new GridLayout(1, false));
		GridData gd_composite_2 = new GridData(SWT.CENTER, SWT.CENTER, true,
				true, 1, 1);
		gd_composite_2.heightHint = 59;
		message_composite.setLayoutData(gd_composite_2);

		product_info = new CLabel(message_composite, SWT.NONE);
		product_info.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true,
				true, 1, 1));
		product_info.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		product_info.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Placeholder caption; init replaces it with the configured name and version.
		product_info.setText("电子开评标－项目管理 V4.0");

		//底部 系统提示信息
		Composite composite_9 = new Composite(shell, SWT.NONE);
		composite_9.setLayout(new GridLayout(1, false));
		composite_9.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false, 1, 1));

		// Red status line. Background threads write it only through showLoginMessage.
		messageLabel = new Label(composite_9, SWT.NONE);// 提示
		messageLabel.setAlignment(SWT.CENTER);
		messageLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		GridData gd_label_6 = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		gd_label_6.widthHint = 500;
		messageLabel.setLayoutData(gd_label_6);

		// init uses every widget created above, so it runs last.
		init();
	}

	/**
	 * The order of steps matters: the license check runs first and throws before any background
	 * thread is started. The update check is created before the probe, so a failed probe can join
	 * it.
	 */
	private void init() {
		userService = new UserService();
		userLoginRecordService = new UserLoginRecordService();

		// Caption is the terminal name plus the version property (V4.0 if unset). A non-empty
		// managementTitle replaces it entirely, and a test productType appends a marker.
		product_info.setText(Messages.Terminal_management + " "
				+ PropertiesUtils.getProperty("version", "V4.0"));
		String productTitle = PropertiesUtils.getProperty("managementTitle", "");
		if (productTitle != null && productTitle.length() > 0) {
			product_info.setText(productTitle);
		}

		login_btn.setEnabled(false);

		// The literal value gx clears the support caption, and a value longer than four characters
		// sets the standard text. Anything else keeps the text from createContents.
		String technicalSupport = PropertiesUtils.getProperty("technicalSupport", "");
		technicalSupport = technicalSupport.trim();
		if (technicalSupport.equals("gx")) {
			technicalSupportLabel.setText("");
		} else if (technicalSupport.length() > 4) {
			technicalSupportLabel.setText(Messages.TechnicalSupport);
		}

		String productType = PropertiesUtils.getProperty("productType", "");
		if ("final".equals(productType)) {
			WidgetUtils.setControlVisible(config_btn, false);
		} else if ("test".equals(productType)) {
			product_info.setText(product_info.getText() + "("+Messages.Config_productTest+")");
		}

		if (PropertiesUtils.getProperty("HIDE_CONFIG", "").equals("01")) {
			WidgetUtils.setControlVisible(config_btn, false);
		}

		checkSecurityCert();

		checkNewVersion();

		initListener();

		checkConnection();

		// CA login is offered only when useCaLogin is 01. Then the toggle is wired and the last
		// mode is read back from the caLogin property, which defaults to CA.
		if (PropertiesUtils.getProperty("useCaLogin", "00").equals("01")) {
			changeLoginType_btn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					changeLoginType(!caLogin);
				}
			});
			changeLoginType_btn.setText("");
			changeLoginType_btn.setCursor(SWTResourceManager
					.getCursor(SWT.CURSOR_HAND));

			caLogin = PropertiesUtils.getProperty("caLogin", "01").equals("01");
		}

		// Polls the CA engine. The first certificate found becomes
		// ManagementApplication.EXPERT_CERT, its author fills ca_text and polling stops. While
		// none is present it clears the field and reschedules itself every 1500 ms. If the factory
		// yields no engine or the field is disposed, it stops without rescheduling.
		readCaTimer = new Runnable() {
			public void run() {
				if (expertCaEngin == null) {
					expertCaEngin = CAEngineFactory.getCaIngine(null);
				}
				if (expertCaEngin != null && !ca_text.isDisposed()) {
					List<CACert> caList = expertCaEngin.readCaCertList();
					if (caList != null && caList.size() > 0) {
						ManagementApplication.EXPERT_CERT = caList.get(0);
						ca_text.setText(ManagementApplication.EXPERT_CERT
								.getAuthor());
					} else {
						ManagementApplication.EXPERT_CERT = null;
						if (!"".equals(ca_text.getText())) {
							ca_text.setText("");
						}
						Display.getDefault().timerExec(1500, this);
					}
				}
			}
		};
		/** 根据配置信息设置显示什么登录表单 */
		Runnable timer = new Runnable() {
			public void run() {
				changeLoginType(caLogin);
			}
		};
		// Deferred by 10 ms so it runs from the event loop after open has sized and shown the
		// shell, because fillBgImage reads the shell bounds and the control positions.
		Display.getDefault().timerExec(10, timer);
	}

	/**
	 * 检查电子证书
	 */
	private void checkSecurityCert() {
		// Verifies the license in four steps: signature, expiry, a near-expiry warning, then
		// machine binding. Any failure stops startup with an exception.
		try {
			/** 验证证书 */
			String publicKey = "308201b83082012c06072a8648ce3804013082011f02818100"
					+ "fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d40"
					+ "2251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49"
					+ "f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec302355"
					+ "4135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb"
					+ "292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afb" + "bfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b44916"
					+ "7123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37"
					+ "f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b5"
					+ "52564014c3bfecf492a038185000281810" + "0def368b8757ce205e46b76640e4886cbd1604753a9"
					+ "0cb07527b834a65e83b4f21b97ef443097e882e7c18dea3daea499e31201fa8e4df0f3"
					+ "6b0cc00a64a01ccdd831f2856b7549f0eae5d7150fe5800e40bb3b25e3b2a38c51b3f"
					+ "07edd6c90b6f3db70ac12bc11d480cbcaa23a9f30f4db77c0928f3faf477f5e672f43"
					+ "a42a73";
			// The embedded hex text becomes an X.509 SubjectPublicKeyInfo encoding for the
			// verifying key; the key and signature algorithms come from CertEnum constants.
			byte publicKeyBytes[] = CertUtil.decodeHex(publicKey);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(CertEnum.KEY_INIT_CODE);
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			java.security.Signature sig = java.security.Signature.getInstance(CertEnum.SIGN_RNG_NAME);
			sig.initVerify(pubKey);
			// The license path is the product root plus this machine's sequence plus .cer, so each
			// machine reads the file named after its own sequence.
			File licenseFile = new File(FileConstants.PRODUCT_ROOT
					+ CertValidator.getInstance().getSequence() + ".cer");
			BufferedReader in = new BufferedReader(new FileReader(licenseFile));
			// Only the first line is read; it holds Base64 text that decodes to the certificate
			// XML.
			String certificateXml = CertUtil.decodeBase64(in.readLine());
			in.close();
			Cert certificate = CertUtil.fromXML(certificateXml);
			sig.update(certificate.getSignnatureData());
			// The certificate's hex signature is checked over its signed data with the embedded
			// key; a mismatch rejects the license and names its issuer.
			boolean flag = sig.verify(CertUtil.decodeHex(certificate.getSignature()));
			if (!flag) {
				throw new SecurityRuntimeException(MessageFormat.format( Messages.Cert_invalidTips,certificate.getIssuer()));
			}
			// 验证有效期
			java.util.Date nowTime = NowTimeUtils.getNowDate();
			// An expiry date before the time from NowTimeUtils rejects the license.
			if (certificate.getExpiresDate().before( nowTime)) {
				throw new SecurityRuntimeException(MessageFormat.format(Messages.Cert_expiredTips, certificate.getIssuer()));
			}
			// 计算剩余有效天数
			long times = (certificate.getExpiresDate().getTime() - nowTime.getTime()) / 1000L;
			// Remaining days, rounded up when more than one extra hour is left. Example: 3 days 5
			// hours is 277200 s, so nDay = 3, the remainder of 18000 s gives nHour = 5 and nDay
			// becomes 4; with 3 days 1 hour 30 minutes, nHour = 1 and nDay stays 3.
			long nDay = (times / (24L * 3600L));
			long nHour = (times - nDay * 24L * 3600) / 3600L;
			if (nHour > 1) {
				nDay = nDay + 1;
			}
			// Ten or fewer remaining days add a red warning label under the product caption.
			if (nDay <= 10) {
				Label label = new Label(message_composite, SWT.CENTER);
				label.setForeground(SWTResourceManager
						.getColor(255, 0, 0));
				label.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true,
						true, 1, 1));
				label.setFont(SWTResourceManager
						.getFont("微软雅黑", 11, SWT.NORMAL));
				label.setText(MessageFormat.format(Messages.Cert_expiredTips, nDay));
			}
		
			// 验证机器
			boolean valMac = true;
			// Trial certificates skip the machine binding checks.
			if(certificate.getCertType().getType().equals(Cert.CertType.TRIAL.getType())){
				valMac = false;
			}
			// The binding uses contains, so the certificate field may list several serials or
			// addresses; a null field skips that check. The MAC check below follows the same rule.
			if (valMac&&certificate.getMotherBoardSN() != null && !certificate.getMotherBoardSN().contains(CertValidator.getInstance().getMotherBoardSN())) {
				throw new SecurityRuntimeException(MessageFormat.format(Messages.Cert_unauthorizedMachine, certificate.getMotherBoardSN(), certificate.getIssuer()));
			}
			if (valMac&&certificate.getMac() != null && !certificate.getMac().contains(CertValidator.getInstance().getMac())) {
				throw new SecurityRuntimeException(MessageFormat.format(
						Messages.Cert_unauthorizedMachine, certificate.getMac(), certificate.getIssuer()));
			}
		} catch (Exception e) {
			// Every failure, including file and key errors, is rethrown as
			// SecurityRuntimeException and propagates out of init and createContents. The
			// certificate-import menu entry runs this check again.
			throw new SecurityRuntimeException(e);
		}
	}

	private void checkNewVersion() {// 检查版本更新
		// Update checking runs unless checkNewVersion is set to something other than 01.
		if (PropertiesUtils.getProperty("checkNewVersion", "01").equals("01")) {
			showLoginMessage(Messages.LoginDialog_newVersionChecking);
			checkUpdateThread = new CheckUpdateThread(
					new CheckUpdateVersionListener() {
						@Override
						public void updateVersion(String version,
								final boolean forceUpdate, String downUrl,
								long fileSize, String memo) {
							// Marks the check as complete whether or not a version was found; only
							// a non-empty download URL leads to a prompt.
							checkVersionComplate = true;
							if (downUrl != null && downUrl.length() > 0) {
								showLoginMessage(Messages.LoginDialog_checkedNewVersion);

								// syncExec makes the caller of this callback wait until the prompt
								// and any update dialog have finished.
								Display.getDefault().syncExec(new Runnable() {
									public void run() {
										// A forced update only informs the user and then opens the
										// update dialog. An optional one asks first and leaves
										// needUpdate false if declined.
										if (forceUpdate) {
											needUpdate = true;
											MessageDialog
													.openInformation(
															shell,
															Messages.LoginDialog_checkedNewVersionTips);
											updateAction();
										} else {
											if (MessageDialog
													.openConfirm(
															shell,
															Messages.LoginDialog_updateTitle,
															Messages.LoginDialog_updateTips,
															new String[] {
																	Messages.LoginDialog_btn_update,
																	Messages.LoginDialog_btn_notUpdate })) {
												needUpdate = true;
												updateAction();
											}
										}
									}
								});
							}
						}
					});
			checkUpdateThread.start();
		}
	}

	private void checkConnection() {
		showLoginMessage(Messages.LoginDialog_serverChecking);

		// Reset before probing. The probe of the connection/ service URL runs on its own thread
		// and reports through connectionAfterAction.
		connectSuccess = false;
		conntectThread = new Thread(new Runnable() {
			public void run() {
				boolean connect = NetWorkUtils.isConnNet(Constants
						.getServiceUrl("connection/"));
				connectionAfterAction(connect);
			}
		});
		conntectThread.start();
	}

	/**
	 * 切换登录表单类型
	 * 
	 * @param caLogin
	 *            切换为CA登录如果为真
	 */
	private void changeLoginType(boolean caLogin) {
		// The chosen mode is saved at once as 01 or 00, and init reads it back on the next start.
		this.caLogin = caLogin;
		PropertiesUtils.saveProperty("caLogin", caLogin ? "01" : "00");
		if (caLogin) {
			loginFormStackLayout.topControl = ca_composite;
			loginType_label.setText(Messages.LoginDialog_caLogin);

			// Starts certificate polling now. The account branch passes -1, which in SWT cancels a
			// pending run, and it also clears the selected certificate.
			Display.getDefault().timerExec(0, readCaTimer);
		} else {
			ManagementApplication.EXPERT_CERT = null;
			ca_text.setText("");
			Display.getDefault().timerExec(-1, readCaTimer);

			loginFormStackLayout.topControl = account_composite;
			loginType_label.setText(Messages.LoginDialog_accountLogin);

		}
		// Lays the stack out again before fillBgImage maps the positions of the form now shown.
		loginForm_composite.layout();

		fillBgImage();
	}

	/**
	 * 填充窗体背景图片
	 */
	private void fillBgImage() {
		// The previous background is disposed before a new one of the shell's size is built, so
		// resizes and mode switches keep only one image alive.
		if (loginBgImage != null && !loginBgImage.isDisposed()) {
			loginBgImage.dispose();
		}
		// Layers are drawn in order: bg.jpg scaled over the whole shell, the centre panel
		// horizontally centred at the login row's top, an input background behind each visible
		// field, then the toggle icon.
		loginBgImage = new Image(null, shell.getBounds().width, shell
				.getBounds().height);
		GC gc = new GC(loginBgImage);

		Image bgCenterImage = imageResolver.loadImage(
				"com.gx.obe.common.icons", "icons/login/bgCenter.png");

		// Positions are mapped into shell coordinates because the result becomes the shell's
		// background image.
		Point loginFormPoint = Display.getDefault().map(login_content, shell, 0, 0);

		Image _image = ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/login/bg.jpg");
		gc.drawImage(_image, 0, 0, _image.getBounds().width, _image.getBounds().height, 0, 0, shell.getBounds().width, shell.getBounds().height);

		gc.drawImage(bgCenterImage, (shell.getBounds().width - bgCenterImage.getBounds().width) / 2, loginFormPoint.y);

		Image formBgImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/login/input_bg.png");
		// The toggle shows the mode the user can switch to: the CA icon in account mode and the
		// account icon in CA mode.
		Image changeImage = imageResolver.loadImage("com.gx.obe.common.icons","icons/login/ca-login.png");
		if (caLogin) {
			Point accountFormPoint = Display.getDefault().map(ca_form, shell, 0, 0);

			gc.drawImage(formBgImage, accountFormPoint.x, accountFormPoint.y);

			changeImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/login/account-login.png");
		} else {
			Point accountFormPoint = Display.getDefault().map(account_form, shell, 0, 0);
			Point passwordFormPoint = Display.getDefault().map(password_form, shell, 0, 0);
			gc.drawImage(formBgImage, accountFormPoint.x, accountFormPoint.y);
			gc.drawImage(formBgImage, passwordFormPoint.x, passwordFormPoint.y);

			// Account mode also moves keyboard focus to the account field.
			account_text.forceFocus();
		}
		// The toggle icon is drawn under the same useCaLogin condition that wires its click
		// handler in init.
		if (PropertiesUtils.getProperty("useCaLogin", "00").equals("01")) {
			Point changeLoginTypePoint = Display.getDefault().map(changeLoginType_btn, shell, 0, 0);
			gc.drawImage(changeImage, changeLoginTypePoint.x, changeLoginTypePoint.y);
		}

		// Only the GC is disposed here; the image stays alive as the background until the next
		// rebuild or disposite.
		shell.setBackgroundImage(loginBgImage);
		gc.dispose();
	}

	private void initListener() {

		// Enter submits whichever form is currently shown.
		new KeyEnterListener(shell, new CallBack() {
			@Override
			public void callBack() {
				if (caLogin) {
					caLoginAction();
				} else {
					loginAction();
				}
			}
		});

		// With no title bar, the logo and the centre panel act as drag handles, and a double-click
		// on the logo toggles maximised state.
		SwtUtils.setMouseDragListener(sys_icon);
		SwtUtils.setMouseDragListener(centerComposite);
		sys_icon.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				shell.setMaximized(!shell.getMaximized());
			}
		});

		// Each resize adds a one-shot paint listener that removes itself and rebuilds the
		// background on the next paint, so the image matches the new size.
		shell.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				shell.addPaintListener(new PaintListener() {
					@Override
					public void paintControl(PaintEvent arg0) {
						shell.removePaintListener(this);
						fillBgImage();
					}
				});
			}
		});

		// Registered on the whole display so the shortcut works whichever control has focus.
		// Laying out two ancestor levels closes or reopens the space of the toggled button.
		Listener keyListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.stateMask == SWT.CTRL && e.keyCode == 103) {//CTRL + G显示\隐藏系统设置
					WidgetUtils.setControlVisible(config_btn, !config_btn.getVisible());
					config_btn.getParent().layout();
					config_btn.getParent().getParent().layout();
				}
			}
		};
		config_btn.getDisplay().addFilter(SWT.KeyDown, keyListener);
		// The display filter would outlive the shell, so it is removed when the shell is disposed.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				config_btn.getDisplay().removeFilter(SWT.KeyDown, keyListener);
			}
		});
	}

	/** 登录事件 */
	private void loginAction() {
		// The button is disabled until the probe succeeds and while a login runs; clicks or Enter
		// in those states return silently.
		if (!login_btn.getEnabled()) {
			return;
		}
		// 判断账号密码不能为空
		if (account_text.getText().trim().equals("")) {
			account_text.setFocus();
		} else if (pwd_text.getText().trim().equals("")) {
			pwd_text.setFocus();
		} else {
			// Disabled before the thread starts, so later clicks or Enter do nothing until
			// LoginThread enables it again after a failed attempt.
			login_btn.setEnabled(false);

			new LoginThread().start();
		}

	}

	/** CA登录 */
	private void caLoginAction() {
		if (!caLogin_btn.getEnabled()) {// 保证只能登录一次
			return;
		}
		// 判断CA证书不能为空
		if (ca_text.getText().trim().equals("")) {
			ca_text.setFocus();
		} else {
			// Same single-submission rule as loginAction, enabled again by CALoginThread on
			// failure.
			caLogin_btn.setEnabled(false);

			new CALoginThread().start();
		}
	}

	/**
	 * Checks for an existing login record of this account with type 00. No record returns true. A
	 * record 24 or more hours old is deleted without asking. A newer record brings up a prompt
	 * with its time and IP: confirming deletes it and returns true, cancelling returns false.
	 * Example: a record 30 hours old gives 30.0 and is cleared silently, while one 2.5 hours old
	 * shows the prompt.
	 */
	private boolean isLogining() {
		if (userLoginRecordService == null)
			userLoginRecordService = new UserLoginRecordService();
		AuthLoginRecordEntity loginRecord = userLoginRecordService
				.getAccountByLoginInfo(tempUser.getUserAccount(), "00");
		SimpleDateFormat famat = new SimpleDateFormat(Messages.Format_dateTimeStr);
		if (loginRecord != null) {// 账号已存在登录信息
			String msg = MessageFormat.format(Messages.LoginDialog_alreadyLogged,
					famat.format(loginRecord.getLoginTime()), loginRecord.getIp());
			long useTimes = com.gx.utils.NowTimeUtils.getNowDate().getTime()
					- loginRecord.getLoginTime().getTime();
			// Age in hours is milliseconds divided by 3,600,000; for example 5,400,000 ms gives
			// 1.5.
			double result = useTimes * 1.0 / (1 * 3600 * 1000);
			if (result >= 24d) {// 超过24小时重置登录状态
				userLoginRecordService.deleteAccountByLoginInfo(
						tempUser.getUserAccount(), "00");
			} else {
				if (!MessageDialog
						.openConfirm(
								Display.getDefault().getActiveShell(),
								Messages.Dialog_warmTips,
								msg,
								new String[] { Messages.Button_confirm, Messages.Button_cancel })) {
					return false;
				}
				userLoginRecordService.deleteAccountByLoginInfo(
						tempUser.getUserAccount(), "00");
			}
		}
		return true;
	}

	/**
	 * 选择角色
	 */
	private AuthRole getUserType(List<AuthRole> roleList) {
		// Modal chooser: open returns once the user has chosen or closed it, and whatever
		// getAuthRole then returns becomes the role.
		SelectUserRoleTypeDialog userRoleTypeDialog = new SelectUserRoleTypeDialog(shell,roleList);
		userRoleTypeDialog.open();
		return userRoleTypeDialog.getAuthRole();
	}

	/**
	 * 登陆用户权限检测
	 */
	private AuthRole getAuthRole() {
		// initUserRole runs first with EVALUATION_MANAGER, then system roles of type 00 under
		// SYSTEM_MANAGER are fetched. No roles gives null, one is taken directly and several open
		// the chooser. The result is stored on tempUser even when null, and both validators treat
		// null as no authority.
		AuthRole selectAuthRole = null;
		userRoleService.initUserRole(tempUser.getId(),
				"EVALUATION_MANAGER");
		//获取 类型为机构的系统角色
		List<AuthRole> roleList = userService.getUserRoleList("00", tempUser.getId(), "SYSTEM_MANAGER");
		if (roleList != null && roleList.size() > 0) {
			if (roleList.size() > 1) {
				selectAuthRole = getUserType(roleList);
			} else {
				selectAuthRole = roleList.get(0);
			}
		}
		tempUser.setAuthRole(selectAuthRole);
		return selectAuthRole;
	}

	/**
	 * 登陆验证
	 */
	private boolean valLoginUser(String account, String pwd) {
		
		// Runs on the UI thread inside LoginThread's syncExec, so it can open dialogs. It returns
		// true only when the server accepts the credentials, a role is found, the account status
		// is 01 and isLogining allows it. Every other path shows a message and returns false.
		UserLogin userLogin = new UserLogin();
		
		BooleanResultDO booleanResultDO = userLogin.loginUser(account,pwd);
		
		if(booleanResultDO==null){
			MessageDialog.openShortMessage("登录异常！");
			return false;
		}
		
		if(booleanResultDO.isStatus()){
			// After a successful loginUser the user is read from Constants.USER, not from the
			// result object.
			tempUser = Constants.USER;
			
			AuthRole authRole = getAuthRole();
			if (authRole != null) {
				if (ObjectUtils.equals(tempUser.getUseStatus(), "01")) {
					return isLogining();
				} else {
					MessageDialog.openShortMessage(Messages.LoginDialog_accountCanceled);
				}
			} else {
				account_text.setFocus();
				MessageDialog.openShortMessage(Messages.LoginDialog_noAuthority);
			}
		}else{
			account_text.setFocus();
			MessageDialog.openShortMessage(ObjectUtils.getObjString(booleanResultDO.getStrMessage()));
		}

		return false;
	}

	/**
	 * CA login validate
	 */
	private boolean valCaLoginUser() {
		// Requires an engine and a successful loginCa with the selected certificate; failing there
		// returns false without a message. The user is then looked up by the certificate's author
		// and id, and must have login authority 00, a role, status 01 and pass isLogining.
		if (expertCaEngin != null) {
			if (expertCaEngin.loginCa(ManagementApplication.EXPERT_CERT)) {
				tempUser = userService.caLogin(
						ManagementApplication.EXPERT_CERT.getAuthor(),
						ManagementApplication.EXPERT_CERT.getCertId());
				if (tempUser != null) {
					boolean hasAuthority = userService.valLoginAuthority(
							tempUser.getId(), "00");
					if (hasAuthority && getAuthRole() != null) {
						if (ObjectUtils.equals(tempUser.getUseStatus(), "01")) {
							return isLogining();
						} else {
							MessageDialog.openShortMessage(Messages.LoginDialog_userCanceled);
						}
					} else {
						account_text.setFocus();
						MessageDialog.openShortMessage(Messages.LoginDialog_noAuthority);
					}
				} else {
					MessageDialog.openShortMessage(Messages.LoginDialog_notExistUser);
				}
			}
		}
		return false;
	}

	/**
	 * 取消登录事件
	 * */
	private void cancelLogin() {
		// EXIT_OK tells the caller to end the application; close also runs disposite through the
		// shell listener.
		loginType = IApplication.EXIT_OK;
		shell.close();
	}

	/**
	 * 显示登录提示信息
	 * 
	 * @param msg
	 */
	private void showLoginMessage(final String msg) {
		// syncExec lets background threads call this, and on the UI thread it runs directly. A
		// null message keeps the current text, an empty one clears it, and nothing happens once
		// the label is disposed.
		Display.getDefault().syncExec(
			new Runnable() {
				public void run() {
					if (!messageLabel.isDisposed()) {
						if (msg != null) {
							messageLabel.setText(msg);
						}
					}
				}
			});
	}

	/**
	 * 菜单功能选择
	 */

	private void showMoreMenu() {
		// The menu is rebuilt on every click and opened at the more button.
		EMenu gmenu = new EMenu(shell);
		gmenu.addMenuItem(Messages.About, imageResolver.loadImage(
				"com.gx.obe.common.icons", "icons/btn/blue/about.png"), true,
				new EMenu.ClickListener() {
					public void click() {
						AboutDialog aboutDialog = new AboutDialog(shell,
								SWT.NONE);
						aboutDialog.open();
					}
				});
		gmenu.addMenuItem(Messages.LoginDialog_updateTitle, imageResolver.loadImage(
				"com.gx.obe.common.icons", "icons/btn/blue/update.png"), true,
				new EMenu.ClickListener() {
					public void click() {
						updateAction();
					}
				});
		gmenu.addMenuItem(Messages.LoginDialog_environment, imageResolver.loadImage(
				"com.gx.obe.common.icons", "icons/btn/blue/lan.png"), true,
				new EMenu.ClickListener() {
					public void click() {
						environmentalMonitoringAction();
					}
				});
		gmenu.addMenuItem(Messages.Config_setProxy, imageResolver.loadImage(
				"com.gx.obe.common.icons", "icons/btn/blue/config.png"), true,
				new EMenu.ClickListener() {
					public void click() {
						proxyConfigAction();
					}
				});
		gmenu.addMenuItem(Messages.Cert_importCert, imageResolver.loadImage(
				"com.gx.obe.common.icons", "icons/btn/blue/import.png"), true,
				new EMenu.ClickListener() {
					public void click() {
						CertificateValidationDialog licenseValidationDialog = new CertificateValidationDialog(shell);
						licenseValidationDialog.open();
						// Runs the license check again after import; a license that is still
						// invalid throws SecurityRuntimeException as at startup.
						checkSecurityCert();
					}
				});
		gmenu.addMenuItem(Messages.Restart, imageResolver.loadImage("com.gx.obe.common.icons",
						"icons/btn/blue/reStart.png"),
						true, new EMenu.ClickListener() {
							public void click() {
								// loginType is set after close, but this handler finishes before
								// open's loop checks isDisposed, so the caller still reads
								// EXIT_RESTART.
								shell.close();
								loginType = IApplication.EXIT_RESTART;
							}
						});
		 
		gmenu.open(loginMenuLabel);
	}

	/** 获取登录类型 */
	public int getLoginType() {
		// EXIT_OK by default, after cancel, a failed connection or update type 1; EXIT_RESTART
		// after a restart, a saved configuration or update type 2; 32 after a successful login.
		return loginType;
	}

	/** 释放资源 */
	private void disposite() {
		// Called from shellClosed. It releases the CA engine, the resolver's images and the
		// composited background.
		if (expertCaEngin != null) {
			expertCaEngin.releaseCa();
		}

		imageResolver.disposite();
		if (loginBgImage != null && !loginBgImage.isDisposed()) {
			loginBgImage.dispose();
			loginBgImage = null;
		}
	}

	/**
	 * Modal update dialog: update type 1 ends the application, 2 restarts it, and any other value
	 * leaves the login window open.
	 */
	private void updateAction() {
		UpdateDialog dialog = new UpdateDialog(shell);
		dialog.open();

		if (dialog.getUpdateType() == 1) {
			loginType = IApplication.EXIT_OK;
			shell.close();
		}
		if (dialog.getUpdateType() == 2) {
			loginType = IApplication.EXIT_RESTART;
			shell.close();
		}
	}

	private void environmentalMonitoringAction() {
		EnvironmentTestDialog dialog = new EnvironmentTestDialog(shell, SWT.NO_TRIM);
		dialog.open();
	}

	/**
	 * 系统配置
	 */
	private void configAction() {
		// A saved configuration closes the window with EXIT_RESTART; cancelling the dialog leaves
		// it open.
		ConfigDialog configDialog = new ConfigDialog(shell);
		configDialog.open();
		if (configDialog.isSaveSuccess()) {
			loginType = IApplication.EXIT_RESTART;
			shell.close();
		}
	}

	/**
	 * Same rule as configAction, for the proxy settings.
	 */
	private void proxyConfigAction() {
		ProxyConfigDialog configDialog = new ProxyConfigDialog(shell);
		configDialog.open();
		if (configDialog.isSaveSuccess()) {
			loginType = IApplication.EXIT_RESTART;
			shell.close();
		}
	}

	/**
	 * Runs on the probe thread, so widget work is posted to the UI thread.
	 */
	private void connectionAfterAction(boolean connectonSuccess) {
		connectSuccess = connectonSuccess;

		if (connectonSuccess) {
			// Touches widgets only if the window still exists. An empty ENVIRONMENT property opens
			// the environment test dialog once the server is reachable.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (login_btn != null && !login_btn.isDisposed()) {
						login_btn.setEnabled(true);
						showLoginMessage("");

						if (StringUtils.isEmpty(PropertiesUtils.getProperty(
								"ENVIRONMENT", ""))) {
							environmentalMonitoringAction();
						}
					}
				}
			});

			// The machine check starts here, on the probe thread before it ends, so a login thread
			// that joins the probe finds this field set.
			valEvalBidRoomMachine = new Thread(new ValEvalBidRoomMachine());
			valEvalBidRoomMachine.start();
		} else {
			// On failure, waits for the update check first. If that led to an update, the update
			// flow owns the shell and no connection error is shown.
			if (checkUpdateThread != null) {
				checkUpdateThread.join();
			}
			if (needUpdate) {
				return;
			}

			// Otherwise warns and closes the window, leaving loginType at EXIT_OK.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (messageLabel != null && !messageLabel.isDisposed()) {
						showLoginMessage(Messages.LoginDialog_connectionFail);
						MessageDialog.openWarning(shell, Messages.Dialog_warmTips,
								Messages.LoginDialog_connectionFail);

						shell.close();
					}
				}
			});

		}
	}

	/**
	 * Decides whether this machine may log in. With verifyEvalMachineManager 01, the machine
	 * sequence must map to at least one room with status 01, and the first room id becomes
	 * Constants.CUR_EVALUATION_ROOM_ID. If it maps to none and useMachineLock is 01 (the default),
	 * the login is refused and an application is offered. Otherwise, or when verification is off,
	 * the check succeeds.
	 */
	private class ValEvalBidRoomMachine implements Runnable {
		public void run() {
			// Reset first, so a login thread that joins a new run never sees an earlier run's
			// result.
			valMachineSuccess = false;
			final String machineSequence = CertValidator.getInstance().getSequence();

			final String ipAddress = SystemTool.getIp();
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (null != macLabel && !macLabel.isDisposed()) {
						macLabel.setText(Messages.LoginDialog_machineCode + "："
								+ machineSequence);
						ipLabel.setText(Messages.LoginDialog_machineIP + "："
								+ ipAddress);
					}
				}
			});

			boolean needValMach = PropertiesUtils.getProperty(
					"verifyEvalMachineManager", "00").equals("01");
			if (needValMach) {
				MachineService machineService = new MachineService();
				List<String> machineList = machineService
						.getEvalRoomIdByMachineMacAndUseStatus(machineSequence,
								"01");
				if (machineList != null && machineList.size() > 0) {
					valMachineSuccess = true;
					Constants.CUR_EVALUATION_ROOM_ID = machineList.get(0);
				} else {
					if (PropertiesUtils.getProperty("useMachineLock", "01")
							.equals("01")) {
						valMachineSuccess = false;
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								if (messageLabel != null
										&& !messageLabel.isDisposed()) {
									// Machine code and IP go to the clipboard before the dialog
									// opens; the clipboard object is disposed right after its
									// contents are set.
									Clipboard clipboard = new Clipboard(
											Display.getDefault());
									TextTransfer textTransfer = TextTransfer
											.getInstance();
									clipboard
											.setContents(
													new String[] { Messages.LoginDialog_machineCode
															+ "："
															+ machineSequence
															+ "\r\n"
															+ Messages.LoginDialog_machineIP
															+ "："
															+ ipAddress },
													new Transfer[] { textTransfer });
									clipboard.dispose();

									StringBuilder macInfo = new StringBuilder();
									macInfo.append(Messages.LoginDialog_machineCode
											+ "：");// 硬件识别码
									macInfo.append(machineSequence);
									macInfo.append("\r\n"
											+ Messages.LoginDialog_machineIP
											+ "：");
									macInfo.append(ipAddress);

									macInfo.append("\r\n\r\n "
											+ Messages.LoginDialog_notAllowed);
									// Choosing apply starts ApplyMachineThread with the same code
									// and IP. Either choice leaves valMachineSuccess false, so the
									// current login attempt fails.
									if (MessageDialog.openConfirm(shell,
											Messages.Dialog_warmTips,
											macInfo.toString(), new String[] {
													// 申请
													// 关闭
													Messages.Cert_applyCert,
													Messages.Dialog_close })) {
										new ApplyMachineThread(machineSequence,
												ipAddress).start();
									}
								}
							}
						});
					} else {
						valMachineSuccess = true;
					}
				}
			} else {
				valMachineSuccess = true;
			}
		}
	}

	/**
	 * Waits in order for the connection probe, the update check and the machine check, runs the
	 * machine check a second time if it failed, then validates on the UI thread. This order keeps
	 * credentials from being checked before the server is known to be reachable or before a
	 * pending update decision.
	 */
	private class LoginThread extends Thread {

		public void run() {
			try {
				conntectThread.join();
			} catch (InterruptedException e) {
			}

			// Without a connection, connectionAfterAction closes the window or leaves it to the
			// update flow, so the button is not enabled again here.
			if (!connectSuccess) {
				return;
			}

			// Shows the checking message and waits only while the update answer has not yet
			// arrived.
			if (checkUpdateThread != null && !checkVersionComplate) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (!messageLabel.isDisposed()) {
							showLoginMessage(Messages.LoginDialog_newVersionChecking);
						}
					}
				});

				checkUpdateThread.join();
			}

			try {
				valEvalBidRoomMachine.join();
			} catch (InterruptedException e) {
			}
			// A second run queries the server again; the login goes on only if that run succeeds.
			if (!valMachineSuccess) {
				valEvalBidRoomMachine = null;
				valEvalBidRoomMachine = new Thread(new ValEvalBidRoomMachine());
				valEvalBidRoomMachine.start();
				try {
					valEvalBidRoomMachine.join();
				} catch (InterruptedException e) {
				}
			}
			if (valMachineSuccess) {
				if (userService == null)
					userService = new UserService();
				// Validation runs through syncExec because it reads the text fields and may open
				// dialogs; this thread waits for the outcome.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (!login_btn.isDisposed()) {
							login_btn.setEnabled(false);
							// 登录验证
							if (!valLoginUser(account_text.getText().trim(),
									pwd_text.getText().trim())) {
								login_btn.setEnabled(true);
								return;
							}
							// On success the validated user becomes the global user, an encoded
							// form of the trimmed password is stored on it, and the window closes.
							Constants.USER = tempUser;
							// 获取加密后的密码设置到登录的用户中
							Constants.USER.setEncodePassWord(StringUtil
									.encodeString(pwd_text.getText().trim()));
							loginType = 32;// 登录成功
							shell.close();
						}
					}
				});

				// Read after syncExec returns, so it already reflects the outcome. Only a
				// successful password login starts the token refresh task and the cache and
				// terminal-info threads.
				if (loginType == 32) {
					RefreshTokenTask.getRefreshTokenTask().startTask();
					new LoginCacheThread(tempUser, true).start();
					new UpoladTerminalInfoThread().start();
				}
			} else {
				// The machine check failed: the button is enabled again so the user can retry.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!login_btn.isDisposed()) {
							login_btn.setEnabled(true);
						}
					}
				});
			}
		}

	}

	/**
	 * Follows the same waiting sequence as LoginThread but validates with valCaLoginUser. On
	 * success it stores no encoded password and starts the cache and terminal-info threads without
	 * the token refresh task.
	 */
	private class CALoginThread extends Thread {

		public void run() {
			try {
				conntectThread.join();
			} catch (InterruptedException e) {
			}

			if (!connectSuccess) {
				return;
			}

			if (checkUpdateThread != null && !checkVersionComplate) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (!messageLabel.isDisposed()) {
							showLoginMessage(Messages.LoginDialog_newVersionChecking);
						}
					}
				});

				checkUpdateThread.join();
			}

			try {
				valEvalBidRoomMachine.join();
			} catch (InterruptedException e) {
			}
			if (!valMachineSuccess) {
				valEvalBidRoomMachine = null;
				valEvalBidRoomMachine = new Thread(new ValEvalBidRoomMachine());
				valEvalBidRoomMachine.start();
				try {
					valEvalBidRoomMachine.join();
				} catch (InterruptedException e) {
				}
			}
			if (valMachineSuccess) {
				if (userService == null)
					userService = new UserService();
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (!caLogin_btn.isDisposed()) {
							caLogin_btn.setEnabled(false);
							// 登录验证
							if (!valCaLoginUser()) {
								caLogin_btn.setEnabled(true);
								return;
							}
							Constants.USER = tempUser;// 保存到内存中
							loginType = 32;// 登录成功
							shell.close();
						}
					}
				});

				if (loginType == 32) {
					new LoginCacheThread(tempUser, true).start();
					new UpoladTerminalInfoThread().start();
				}
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!caLogin_btn.isDisposed()) {
							caLogin_btn.setEnabled(true);
						}
					}
				});
			}
		}

	}

	private void showLoginHistoryAction() {
		// Positions come from the field's parent row, so the popup sits under the whole row: one
		// pixel to the left, two pixels wider, alpha 220 and at least 50 pixels high.
		Point userNamePoint = account_text.getParent().toDisplay(new Point(0, 0));
		Rectangle parentRectangle = account_text.getParent().getBounds();
		if (userCacheShell != null && !userCacheShell.isDisposed())//当前有弹窗已存在
			return;

		// Picking an entry fills the account field and moves focus to the password.
		userCacheShell = new LoginCacheListShell(shell, new CallBack() {
			@Override
			public void callBackString(String msg) {
				account_text.setText(msg);
				pwd_text.setFocus();
			}
		});

		// The popup's background is made from the current shell background, sized to the row width
		// and 200 pixels high, so it matches the composited look.
		userCacheShell.setBackgroundImage(imageResolver.getImage(
				shell.getBackgroundImage(), parentRectangle.width, 200));
		userCacheShell.listUserCache();

		userCacheShell.setLocation(userNamePoint.x - 1, userNamePoint.y
				+ parentRectangle.height);
		userCacheShell.setAlpha(220);
		int height = userCacheShell.computeSize(parentRectangle.width, -1).y;

		userCacheShell.setSize(parentRectangle.width + 2, Math.max(height, 50));
		userCacheShell.open();
	}

	private void showCaListAction() {
		// Same placement as the history popup but without a minimum height; with no engine the
		// list receives null.
		Point userNamePoint = ca_text.getParent().toDisplay(new Point(0, 0));
		Rectangle parentRectangle = ca_text.getParent().getBounds();
		if (caListShell != null && !caListShell.isDisposed())// 当前有弹窗已存在
			return;

		caListShell = new LoginCaListShell(shell, new CallBack() {

			@Override
			public void callBackObject(Object caObj) {
				// A pick replaces the global certificate. A null pick clears it but leaves ca_text
				// as it was.
				ManagementApplication.EXPERT_CERT = null;
				if (caObj != null) {
					ManagementApplication.EXPERT_CERT = (CACert) caObj;
					ca_text.setText(ManagementApplication.EXPERT_CERT
							.getAuthor());
				}
			}
		});
		caListShell.setBackgroundImage(imageResolver.getImage(
				shell.getBackgroundImage(), parentRectangle.width, 200));
		List<CACert> caCertList = null;
		if (expertCaEngin != null) {
		    caCertList = expertCaEngin.readCaCertList();
		}
		caListShell.listCACert(caCertList);

		caListShell.setLocation(userNamePoint.x - 1, userNamePoint.y
				+ parentRectangle.height);
		caListShell.setAlpha(220);
		int height = caListShell.computeSize(parentRectangle.width, -1).y;

		caListShell.setSize(parentRectangle.width + 2, height);
		caListShell.open();
	}

	private void configCaAction() {
		// CA type selection is blocked until the server is reachable.
		if (!connectSuccess) {
			return;
		}
		// caType is captured before the picker opens, and picking the same code changes nothing.
		final String caType = PropertiesUtils.getProperty("caEngine", "");
		DictionaryValueSelectShell dicShell = new DictionaryValueSelectShell(shell, new DictionaryValueSelectShell.DictionaryValueSelected() {
			public void selected(DictionaryValue dictionaryValue) {
				if (dictionaryValue != null) {
					if (configProperties == null) {
						configProperties = PropertiesUtils.getProperties("config.properties");
					}
					// A different type releases the old engine and clears the field, and
					// readCaTimer then builds a new engine from the factory and polls again. The
					// new code is written both through PropertiesUtils and to config.properties.
					if (!caType.equals(dictionaryValue.getDictValueCode())) {
						if (expertCaEngin != null) {
							expertCaEngin.releaseCa();
							expertCaEngin = null;
						}
						ca_text.setText("");
						Display.getDefault().timerExec(0, readCaTimer);
						PropertiesUtils.setPropertyValue("caEngine", dictionaryValue.getDictValueCode());
						configProperties.setProperty("caEngine",dictionaryValue.getDictValueCode());
						PropertiesUtils.saveProperties(configProperties);
					}
				}
			}
		});
		dicShell.listDicValue("CA_TYPE", caType);
		dicShell.setTitle(Messages.LoginDialog_selectCaType);
		// The picker opens just under the key icon, moved by getFittingPoint to fit its size.
		dicShell.setLocation(SwtUtils.getFittingPoint(
				ca_img.toDisplay(-5, ca_img.getBounds().height + 5),
				dicShell.getSize()));
		dicShell.open();
	}

}
