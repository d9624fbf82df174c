/*
 * Builds a read-only About dialog with a product heading, label/value rows and a centered close
 * button. The rows show the version, this machine's sequence from CertValidator, and either the
 * details of a currently valid license certificate or a single unlicensed notice. createDialogArea
 * lays everything into a two-column grid, and each addRow call fills one label cell and one
 * read-only text cell. getVersion combines the configured "version" property with the running
 * plugin bundle's version when the platform is up.
 */
package com.gx.obe;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.security.Cert;
import com.gx.security.CertValidator;
import com.swtdesigner.SWTResourceManager;

import java.text.SimpleDateFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

/**
 * 关于：产品名称、版本、本机序列号、授权信息
 */
public class AboutDialog extends EDialog {

	public AboutDialog(Shell parentShell, int style) {
		super(parentShell);
		setShellStyle(getShellStyle() | style);
		setTitle(Messages.About);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.marginWidth = 25;
		gl_container.marginHeight = 20;
		gl_container.verticalSpacing = 10;
		container.setLayout(gl_container);

		Label productLabel = new Label(container, SWT.NONE);
		// Spans both columns so the heading sits on its own row above the label/value pairs.
		productLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		productLabel.setFont(SWTResourceManager.getFont("微软雅黑", 16, SWT.BOLD));
		productLabel.setForeground(ColorConstants.SKIN_BG);
		productLabel.setText(Messages.Terminal_management);

		addRow(container, "版本：", getVersion());
		addRow(container, "本机序列号：", CertValidator.getInstance().getSequence());

		// loadValidCert runs the full validation again and turns any CertificateException into
		// null, so an expired or mismatched certificate shows the unlicensed row rather than its
		// details.
		Cert cert = CertificateValidationDialog.loadValidCert();
		if (cert != null) {
			addRow(container, "授权类型：", cert.getCertType().getName());
			addRow(container, "颁发单位：", cert.getIssuer());
			addRow(container, "有效期至：", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cert.getExpiresDate()));
		} else {
			addRow(container, "授权：", "未授权或授权证书无效");
		}

		EButton closeBtn = createOperateButton(container, Messages.Button_close, 100, () -> getShell().close());
		// 居中放在底部
		GridData gd_closeBtn = new GridData(SWT.CENTER, SWT.BOTTOM, true, true, 2, 1);
		gd_closeBtn.widthHint = 100;
		closeBtn.setLayoutData(gd_closeBtn);
		return container;
	}

	private void addRow(Composite container, String name, String value) {
		Label nameLabel = createFormLabel(container, name);
		nameLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);

		// 只读文本框，便于复制（如本机序列号）
		Text valueText = createFormText(container, SWT.READ_ONLY, SWT.DEFAULT);
		valueText.setForeground(ColorConstants.FONT_BLACK_COLOR);
		// A null value is shown as empty text, so every row keeps both of its cells.
		valueText.setText(value == null ? "" : value);
	}

	/** 配置的版本；在宿主中运行时附上程序插件的版本 */
	private static String getVersion() {
		String version = PropertiesUtils.getProperty("version", "V4.0");
		// The bundle suffix is added only inside a running platform after OnStartInit.initPluginId
		// has set an id. For example, property "V4.0" with bundle version 4.0.1 gives
		// "V4.0（4.0.1）". With no property and no platform, the result is the default "V4.0".
		if (Platform.isRunning() && OnStartInit.PLUGIN_ID != null) {
			Bundle bundle = Platform.getBundle(OnStartInit.PLUGIN_ID);
			if (bundle != null) {
				version = version + "（" + bundle.getVersion() + "）";
			}
		}
		return version;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(460, 300);
	}
}
