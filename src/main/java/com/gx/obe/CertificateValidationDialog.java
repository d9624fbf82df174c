/*
 * Shows this machine's sequence with a copy link, lets the user pick a vendor certificate file,
 * installs it as PRODUCT_ROOT + sequence + ".cer", and reports whether it validates. validate() is
 * the only check path: it points the shared CertValidator at the license public key and that path,
 * checks PRODUCT and VERSION, then parses the file into a Cert. loadValidCert and valAuthorization
 * wrap it as null or boolean for other classes such as AboutDialog. importCert saves the previous
 * file's bytes before overwriting, and on a validation failure it writes them back or deletes the
 * new file. showStatus writes each outcome into the status label once the dialog area exists.
 */
package com.gx.obe;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.message.Messages;
import com.gx.security.Cert;
import com.gx.security.CertUtil;
import com.gx.security.CertValidator;
import com.gx.security.CertificateException;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 导入授权证书：显示本机序列号（发给厂商申请授权证书），选择厂商发来的授权证书（.cer），
 * 导入为 产品根目录/本机序列号.cer 并校验，显示校验结果。
 */
public class CertificateValidationDialog extends EDialog {

	private static final Logger LOG = Logger.getLogger(CertificateValidationDialog.class);

	/** 授权证书适用的产品与版本 */
	private static final String PRODUCT = "OBE";
	private static final String VERSION = "V7.0";

	/**
	 * Set by setShellOnTop and read by getShellStyle, which adds SWT.ON_TOP when it is true.
	 */
	private boolean shellOnTop = false;

	private Label statusLabel;

	public CertificateValidationDialog(Shell parentShell) {
		super(parentShell);
		setTitle(Messages.Cert_importCert);
	}

	/** 窗口总在最前（启动时没有授权证书，闪屏之上要看得到它） */
	public void setShellOnTop() {
		shellOnTop = true;
	}

	@Override
	protected int getShellStyle() {
		return shellOnTop ? super.getShellStyle() | SWT.ON_TOP : super.getShellStyle();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(3, false);
		gl_container.marginWidth = 20;
		gl_container.marginHeight = 15;
		gl_container.verticalSpacing = 12;
		container.setLayout(gl_container);

		Label sequenceLabel = new Label(container, SWT.NONE);
		sequenceLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		sequenceLabel.setText("本机序列号：");

		final Text sequenceText = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		GridData gd_sequenceText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_sequenceText.widthHint = 220;
		sequenceText.setLayoutData(gd_sequenceText);
		sequenceText.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		sequenceText.setText(CertValidator.getInstance().getSequence());

		ELink copyLink = new ELink(container, SWT.NONE);
		copyLink.setText("复制");
		copyLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A new clipboard is made for each click and disposed right after its contents are
				// set, because an SWT Clipboard holds native resources.
				Clipboard clipboard = new Clipboard(getShell().getDisplay());
				clipboard.setContents(new Object[] { sequenceText.getText() },
						new Transfer[] { TextTransfer.getInstance() });
				clipboard.dispose();
				MessageDialog.openShortMessage("本机序列号已复制");
			}
		});

		Label tipsLabel = new Label(container, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_tipsLabel.widthHint = 400;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("请把本机序列号发给软件供应商申请授权证书，收到授权证书文件（.cer）后点击“"
				+ Messages.Cert_importCert + "”。");

		statusLabel = new Label(container, SWT.WRAP);
		GridData gd_statusLabel = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_statusLabel.widthHint = 400;
		statusLabel.setLayoutData(gd_statusLabel);
		statusLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		Composite operateComposite = createOperateComposite(container, 2, 0, 0);
		// 按钮栏居中，横跨三列
		operateComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));
		EButton importBtn = createOperateButton(operateComposite, Messages.Cert_importCert, 120, this::importAction);
		ColorConstants.setSkinColors(importBtn);
		createOperateButton(operateComposite, Messages.Button_close, 120, () -> getShell().close());

		// Shows the state of the certificate already installed as soon as the dialog opens. On
		// failure the CertificateException message becomes the status text.
		try {
			showStatus(true, validMessage(validate()));
		} catch (CertificateException e) {
			showStatus(false, e.getMessage());
		}
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(520, 300);
	}

	/** 选择授权证书文件并导入 */
	private void importAction() {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		fileDialog.setText(Messages.Cert_importCert);
		fileDialog.setFilterExtensions(new String[] { "*.cer", "*.*" });
		fileDialog.setFilterNames(new String[] { "授权证书（*.cer）", "所有文件" });
		String path = fileDialog.open();
		// FileDialog.open returns null when the user cancels, so nothing is imported then.
		if (path != null) {
			importCert(new File(path));
		}
	}

	/**
	 * 导入授权证书：复制为 产品根目录/本机序列号.cer 后校验，显示结果。校验不通过时恢复原来的证书文件。
	 * 
	 * @return 导入的证书是否有效
	 */
	boolean importCert(File file) {
		File certFile = new File(getCertPath());
		// Holds the existing certificate's bytes so a failed validation can put them back. It
		// stays null when no file exists yet, which later means deleting the imported file
		// instead.
		byte[] oldCert = null;
		try {
			if (certFile.isFile()) {
				oldCert = Files.readAllBytes(certFile.toPath());
			}
			// Creates the product root if it is missing, since Files.copy does not create parent
			// directories.
			certFile.getParentFile().mkdirs();
			// REPLACE_EXISTING lets a new certificate overwrite an installed one; without it, the
			// copy throws FileAlreadyExistsException.
			Files.copy(file.toPath(), certFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOG.error("导入授权证书失败", e);
			showStatus(false, "导入授权证书失败：" + e.getMessage());
			return false;
		}
		// Validation reads the file just written at getCertPath, not the file the user chose, so
		// the installed copy is what gets checked.
		try {
			showStatus(true, validMessage(validate()));
			return true;
		} catch (CertificateException e) {
			try {
				if (oldCert != null) {
					Files.write(certFile.toPath(), oldCert);
				} else {
					Files.delete(certFile.toPath());
				}
			} catch (IOException ex) {
				// A failed restore is only logged, and the status still reports the validation
				// failure.
				LOG.error("恢复原授权证书失败", ex);
			}
			showStatus(false, "导入的授权证书校验未通过：" + e.getMessage());
			return false;
		}
	}

	/** 本机安装的授权证书是否有效 */
	public boolean valAuthorization() {
		return loadValidCert() != null;
	}

	private void showStatus(boolean valid, String status) {
		// importCert can run before createDialogArea has built the label or after the dialog is
		// disposed; in that case the result is reported only through its return value.
		if (statusLabel == null || statusLabel.isDisposed()) {
			return;
		}
		statusLabel.setForeground(valid ? SWTResourceManager.getColor(0, 150, 60) : ColorConstants.FONT_RED_COLOR);
		statusLabel.setText(status);
		statusLabel.requestLayout();
	}

	private static String validMessage(Cert cert) {
		return "授权证书有效，有效期至 " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cert.getExpiresDate()) + "（"
				+ cert.getCertType().getName() + "，颁发单位：" + cert.getIssuer() + "）。";
	}

	/** 本机有效的授权证书；没有或无效时为 null */
	static Cert loadValidCert() {
		try {
			return validate();
		} catch (CertificateException e) {
			return null;
		}
	}

	/** 用厂商公钥校验本机的授权证书（签名、有效期、产品与版本、机器），通过时返回证书 */
	private static Cert validate() throws CertificateException {
		String certPath = getCertPath();
		CertValidator validator = CertValidator.getInstance();
		// The singleton's key and certificate paths are set on every call, and reloadCert runs
		// before the check, so the file just written by importCert is the one that is judged.
		validator.setPubKeyPath(FileConstants.LICENSE_PUBKEY_PATH);
		validator.setCertPath(certPath);
		validator.reloadCert();
		// A false result is reported with the expected path in the message, so the user can see
		// which file name the sequence requires.
		if (!validator.validateAuthorization(PRODUCT, VERSION)) {
			throw new CertificateException("找不到本机的授权证书文件：" + certPath);
		}
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(certPath), StandardCharsets.UTF_8))) {
			// Only the first line is read; it is Base64-decoded and parsed as XML into the Cert
			// whose expiry, type and issuer the dialogs show.
			return CertUtil.fromXML(CertUtil.decodeBase64(in.readLine()));
		} catch (IOException e) {
			throw new CertificateException("无法读取授权证书文件：" + certPath, e);
		}
	}

	/** 本机的授权证书文件：产品根目录/本机序列号.cer */
	private static String getCertPath() {
		// The path is plain concatenation, so it relies on PRODUCT_ROOT ending with a separator.
		return FileConstants.PRODUCT_ROOT + CertValidator.getInstance().getSequence() + ".cer";
	}
}
