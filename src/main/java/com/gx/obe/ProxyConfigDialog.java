/*
 * Edits the HTTP proxy settings in the CONFIG properties and applies them to the JVM.
 * applyProxyConfig, called by OnStartInit.initSystemConfig, sets or clears the http and https
 * proxy system properties and installs a default Authenticator when a user is configured. The
 * dialog loads the same keys in init, enables the inputs to match the checkbox, and validates and
 * saves in saveAction. isSaveSuccess reports the outcome, and a saved change takes effect only
 * when applyProxyConfig next runs. The password is stored via StringUtil.encodeString and read
 * back with a Base64 decoder.
 */
package com.gx.obe;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.StringUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 代理设置：HTTP 代理服务器的地址、端口、用户名与密码，保存到 config.properties，
 * 程序启动时由 {@link #applyProxyConfig()} 设置到 Java 的网络属性中。保存后须重新启动。
 */
public class ProxyConfigDialog extends EDialog {

	/**
	 * Becomes true only after saveAction has written the properties successfully.
	 */
	private boolean saveSuccess = false;

	private Button enableButton;
	private Text hostText;
	private Text portText;
	private Text userText;
	private Text passwordText;

	public ProxyConfigDialog(Shell parentShell) {
		super(parentShell);
		setTitle(Messages.Config_setProxy);
	}

	/** 按配置设置（或取消）HTTP/HTTPS 代理；启动时读取配置后调用 */
	public static void applyProxyConfig() {
		String host = PropertiesUtils.getProperty("proxyHost", "").trim();
		String port = PropertiesUtils.getProperty("proxyPort", "").trim();
		final String user = PropertiesUtils.getProperty("proxyUser", "").trim();
		String password = PropertiesUtils.getProperty("proxyPassword", "");
		// The proxy is used only when the flag is "01" and a host is set. An enabled flag with a
		// blank host takes the else branch and clears the properties, just as a disabled flag
		// does.
		if ("01".equals(PropertiesUtils.getProperty("proxyEnable", "00")) && host.length() > 0) {
			for (String scheme : new String[] { "http", "https" }) {
				System.setProperty(scheme + ".proxyHost", host);
				// A blank port falls back to 80; for example, a host with an empty port sets both
				// http.proxyPort and https.proxyPort to "80".
				System.setProperty(scheme + ".proxyPort", port.length() > 0 ? port : "80");
			}
			if (user.length() > 0) {
				// The password is decoded once here and captured by the authenticator. A value
				// that is not valid Base64 makes the decoder throw IllegalArgumentException out of
				// applyProxyConfig.
				final char[] plainPassword = new String(Base64.getDecoder().decode(password),
						StandardCharsets.UTF_8).toCharArray();
				// HTTPS 经代理时也允许用 Basic 认证
				System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// Credentials are supplied only for proxy challenges; server challenges
						// get null from this authenticator, so the proxy user and password are not
						// sent to target sites.
						if (getRequestorType() == RequestorType.PROXY) {
							return new PasswordAuthentication(user, plainPassword);
						}
						return null;
					}
				});
			}
		} else {
			for (String scheme : new String[] { "http", "https" }) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container, 5);
		Composite form = DialogLayoutUtils.createFormComposite(container, 2, 25, 10);

		new Label(form, SWT.NONE);
		enableButton = new Button(form, SWT.CHECK);
		enableButton.setText("使用代理服务器");
		enableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEnabled();
			}
		});

		hostText = addText(form, "代理服务器地址：", SWT.NONE);
		portText = addText(form, "端口：", SWT.NONE);
		// Reuses ConfigDialog's filter, which allows only digits and at most five characters.
		ConfigDialog.setPortInput(portText);
		userText = addText(form, "用户名：", SWT.NONE);
		passwordText = addText(form, "密码：", SWT.PASSWORD);

		Label tipsLabel = new Label(form, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_tipsLabel.widthHint = 300;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("代理服务器不需要认证时，用户名和密码留空。保存后程序将重新启动。");

		DialogLayoutUtils.createSeparator(container);
		Composite operateComposite = createOperateComposite(container, 2, 15, 5);
		EButton saveBtn = createOperateButton(operateComposite, Messages.Button_save, 90, this::saveAction);
		ColorConstants.setSkinColors(saveBtn);
		createOperateButton(operateComposite, Messages.Button_close, 90, () -> getShell().close());

		init();
		return container;
	}

	private Text addText(Composite form, String name, int style) {
		createFormLabel(form, name);
		return createFormText(form, SWT.BORDER | SWT.SINGLE | style, 220);
	}

	private void init() {
		enableButton.setSelection("01".equals(PropertiesUtils.getProperty("proxyEnable", "00")));
		hostText.setText(PropertiesUtils.getProperty("proxyHost", ""));
		portText.setText(PropertiesUtils.getProperty("proxyPort", ""));
		userText.setText(PropertiesUtils.getProperty("proxyUser", ""));
		// Reverses the Base64 form read from the properties, so the field shows the plain
		// password.
		passwordText.setText(new String(Base64.getDecoder().decode(PropertiesUtils.getProperty("proxyPassword", "")),
				StandardCharsets.UTF_8));
		// Runs after the checkbox is set, so the inputs start enabled or disabled to match the
		// loaded flag.
		updateEnabled();
	}

	private void updateEnabled() {
		boolean enabled = enableButton.getSelection();
		hostText.setEnabled(enabled);
		portText.setEnabled(enabled);
		userText.setEnabled(enabled);
		passwordText.setEnabled(enabled);
	}

	private void saveAction() {
		boolean enabled = enableButton.getSelection();
		String host = hostText.getText().trim();
		String port = portText.getText().trim();
		// Host and port are required only when the proxy is enabled; when it is disabled, whatever
		// was typed is still saved.
		if (enabled && host.length() == 0) {
			MessageDialog.openShortMessage("请输入代理服务器地址！");
			return;
		}
		if (enabled && !ConfigDialog.checkPort(port)) {
			return;
		}
		Properties properties = PropertiesUtils.getProperties(PropertiesUtils.CONFIG);
		properties.setProperty("proxyEnable", enabled ? "01" : "00");
		properties.setProperty("proxyHost", host);
		properties.setProperty("proxyPort", port);
		properties.setProperty("proxyUser", userText.getText().trim());
		// The password is not trimmed, unlike the other fields, so leading or trailing spaces in
		// it are kept.
		properties.setProperty("proxyPassword", StringUtil.encodeString(passwordText.getText()));
		// On failure the dialog stays open with an error instead of closing.
		saveSuccess = PropertiesUtils.saveProperties(properties);
		if (saveSuccess) {
			getShell().close();
		} else {
			MessageDialog.openError(getShell(), Messages.Tips_saveFail);
		}
	}

	/** 是否保存成功（保存后调用方重新启动程序） */
	public boolean isSaveSuccess() {
		return saveSuccess;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(440, 340);
	}
}
