/*
 * Lets the user pick a transaction-platform server, enter an account and password, and have the
 * platform check them before handing the result on. createDialogArea builds the form and then
 * calls init, which fills the server combo from the service and decides where focus starts. The
 * login button and the Enter key in the form both run loginAction. loginAction validates the
 * input, encodes the password, posts it while a busy cursor shows, and on success closes the shell
 * before passing the chosen server, trimmed account and encoded password to the listener.
 * serverList links combo positions to servers and is shared by init and loginAction.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.AuthenticationListener;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.service.TransactionServerService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.KeyEnterListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 登录交易平台：选择交易平台服务器，输入平台账号和密码，由交易平台验证（userLogin）。
 * 验证通过后关闭窗口，再通知 AuthenticationListener（如打开下载项目窗口）。
 */
public class ServerAuthenticationDialog extends EDialog {

	private final TransactionServerService transactionServerService = new TransactionServerService();

	/** 预先选中的服务器，为空时选第一个 */
	private final TransactionServer transactionServer;

	private final String userName;

	private final AuthenticationListener authenticationListener;

	/**
	 * Item i of serverCombo is serverList.get(i), so loginAction indexes this list directly with
	 * the combo's selection index.
	 */
	private List<TransactionServer> serverList;

	private Combo serverCombo;

	private Text userNameText;

	private Text passwordText;

	/**
	 * Enabled only when at least one server was loaded; loginAction checks this flag as well, so
	 * the Enter key cannot log in against an empty server list.
	 */
	private EButton login_btn;

	/**
	 * @param transactionServer 预先选中的交易平台服务器，为 null 时选第一个启用的
	 * @param userName 默认的账号
	 * @param authenticationListener 验证通过后的处理
	 */
	public ServerAuthenticationDialog(Shell parentShell, TransactionServer transactionServer, String userName,
			AuthenticationListener authenticationListener) {
		super(parentShell);
		LogUtils.logClass(ServerAuthenticationDialog.class);
		this.transactionServer = transactionServer;
		this.userName = userName;
		this.authenticationListener = authenticationListener;
		setTitle("登录交易平台");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container);

		Composite tipsComposite = DialogParts.createTipsComposite(container, 1);

		Label tipsLabel = new Label(tipsComposite, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tipsLabel.widthHint = 320;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setText("请使用交易平台的账号登录，登录后可下载您在平台上的项目。");

		DialogParts.createLineSeparator(container);

		Composite formComposite = new Composite(container, SWT.NONE);
		GridLayout gl_formComposite = new GridLayout(2, false);
		gl_formComposite.marginWidth = 20;
		gl_formComposite.marginHeight = 15;
		gl_formComposite.verticalSpacing = 10;
		formComposite.setLayout(gl_formComposite);
		formComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		CLabel serverLabel = new CLabel(formComposite, SWT.NONE);
		serverLabel.setText("交易平台：");
		serverCombo = new Combo(formComposite, SWT.READ_ONLY);
		serverCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		CLabel userNameLabel = new CLabel(formComposite, SWT.NONE);
		userNameLabel.setText("账    号：");
		userNameText = createFormText(formComposite, SWT.BORDER, SWT.DEFAULT);

		CLabel passwordLabel = new CLabel(formComposite, SWT.NONE);
		passwordLabel.setText("密    码：");
		passwordText = createFormText(formComposite, SWT.BORDER | SWT.PASSWORD, SWT.DEFAULT);

		login_btn = DialogParts.createOperateBar(container, "登录", "icons/btn/blue/key.png", this::loginAction);

		// Enter in the form runs the same action as the button; the enabled check at the top of
		// loginAction guards this path too.
		new KeyEnterListener(formComposite, new CallBack() {
			@Override
			public void callBack() {
				loginAction();
			}
		});

		// Runs after every control exists, because it fills serverCombo and moves focus between
		// the text fields.
		init();
		return container;
	}

	private void init() {
		serverList = transactionServerService.getStatusServerOrderBySortNo("01");
		for (int i = 0; i < serverList.size(); i++) {
			serverCombo.add(ObjectUtils.getObjString(serverList.get(i).getServerName()), i);
			// Stores each server's id under the item's index as a string key, e.g. key "0" for the
			// first server.
			serverCombo.setData(String.valueOf(i), serverList.get(i).getId());
		}
		if (!serverList.isEmpty()) {
			// Item 0 is the default; a preset server given to the constructor is then selected by
			// its id.
			serverCombo.select(0);
		}
		if (transactionServer != null) {
			WidgetUtils.setComboSelection(serverCombo, transactionServer.getId());
		}
		login_btn.setEnabled(!serverList.isEmpty());
		userNameText.setText(ObjectUtils.getObjString(userName));
		// Focus goes to the first field the user still has to fill: the account when no default
		// name was given, otherwise the password.
		if (userNameText.getText().isEmpty()) {
			userNameText.setFocus();
		} else {
			passwordText.setFocus();
		}
	}

	/** 向交易平台验证账号和密码，通过后关闭窗口并通知监听 */
	private void loginAction() {
		if (!login_btn.getEnabled()) {
			return;
		}
		// Only the account is trimmed; spaces in the password are kept and sent.
		final String account = userNameText.getText().trim();
		String password = passwordText.getText();
		if (account.isEmpty()) {
			MessageDialog.openShortMessage("请输入账号！");
			userNameText.setFocus();
			return;
		}
		if (password.isEmpty()) {
			MessageDialog.openShortMessage("请输入密码！");
			passwordText.setFocus();
			return;
		}
		// A selection always exists here: the list is non-empty, otherwise the enabled check
		// returned early, and init selected item 0 of the read-only combo.
		final TransactionServer server = serverList.get(serverCombo.getSelectionIndex());
		final String encodePassword = StringUtil.encodeString(password);
		// The login path comes from the webservice property "userLogin", falling back to the given
		// default path, and is resolved against the chosen server.
		final HttpUrl httpUrl = new HttpUrl(HttpUtils.getMethodUrl(server,
				PropertiesUtils.getWebserviceProperty("userLogin", "tenderProjectInfoHS.do?userLogin")));
		httpUrl.setName("登录交易平台");
		httpUrl.setAttribute("userName", account);
		httpUrl.setAttribute("passWord", encodePassword);
		// A one-element array lets the lambda store the response, since locals captured by a
		// lambda must be effectively final.
		final HttpResponse[] response = new HttpResponse[1];
		// BusyIndicator.showWhile runs the request on the calling UI thread with a busy cursor, so
		// the dialog is blocked until doPost returns.
		BusyIndicator.showWhile(getShell().getDisplay(), () -> response[0] = HttpUtils.doPost(httpUrl));
		// On failure the platform's message is shown and the password is selected for retyping;
		// the dialog stays open.
		if (!response[0].getStatus()) {
			MessageDialog.openShortMessage(ObjectUtils.getObjString(response[0].getMsg()));
			passwordText.setFocus();
			passwordText.selectAll();
			return;
		}
		// The shell closes before the listener is notified, so whatever the listener opens appears
		// without this dialog still on screen.
		getShell().close();
		if (authenticationListener != null) {
			authenticationListener.login(server, account, encodePassword);
		}
	}

	@Override
	protected Point getInitialSize() {
		return new Point(380, 260);
	}
}
