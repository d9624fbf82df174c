/*
 * Eclipse application entry point for the management client. start creates the display and
 * initialises configuration, then gates everything on a license check. On success it starts an FTP
 * share for project files, shows the login dialog and, unless login asks to exit or restart, opens
 * the main dialog. Whatever path start takes, the finally block runs disposite and disposes the
 * display, which logs the user out, stops the FTP server and releases cached SWT resources.
 */
package com.gx.obe.management;

import com.gx.obe.CertificateValidationDialog;
import com.gx.obe.OnStartInit;
import com.gx.obe.application.AppApplication;
import com.gx.obe.application.HttpStatusMonitorStateProces;
import com.gx.obe.application.SysetmStatus;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.security.CertValidator;
import com.gx.security.CertificateException;
import com.gx.tools.ca.CACert;
import com.gx.tools.ftp.ApacheFtpServer;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import common.Logger;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class ManagementApplication implements IApplication {
	private Logger LOG = Logger.getLogger(ManagementApplication.class);
	/**
	 * Created in start only after the license passes, and stays null if construction throws;
	 * disposite checks for null before stopping it.
	 */
	private ApacheFtpServer apacheFtpServer;
	
	public static CACert EXPERT_CERT;
	
	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			OnStartInit.initSystemConfig("00");
			OnStartInit.initPluginId("com.gx.obe.management");
			// Without a valid license start returns EXIT_OK at once, skipping driver install, FTP
			// and login.
			if (valLicense()) {
				OnStartInit.installDriver();
				try {
					// Port comes from the ftpPort property, default 21; a non-numeric value throws
					// NumberFormatException, which the catch below logs so the application carries
					// on without FTP.
					apacheFtpServer = new ApacheFtpServer(Integer.parseInt(PropertiesUtils.getProperty("ftpPort", "21")), FileConstants.PROJECT_FILE_FOLDER);
				} catch (Exception e) {
					LOG.error("本机共享投标文件的 FTP 服务启动失败！", e);
				}
				// Close the splash screen before the login dialog is shown.
				Platform.endSplash();
				SysetmStatus.USER_LOGINS_TATUS = false;
				HttpStatusMonitorStateProces.addHttpStatusMonitor();
				LoginDialog loginDialog = new LoginDialog();
				loginDialog.open();
				// The login result decides the exit code: EXIT_OK ends with
				// AppApplication.EXIT_TYPE, EXIT_RESTART is returned so the platform restarts, and
				// any other value goes on to the main dialog.
				int loginType = loginDialog.getLoginType();
				if(loginType==IApplication.EXIT_OK.intValue()){
					return AppApplication.EXIT_TYPE;
				}
				if(loginType==IApplication.EXIT_RESTART.intValue()){
					return IApplication.EXIT_RESTART;
				}
				// productType defaults to final when it is unset or empty, so later reads get a
				// value.
				if (PropertiesUtils.getProperty("productType", "").length() == 0) {
					PropertiesUtils.saveProperty("productType", "final");
				}
				MainDialog mainDialog = new MainDialog();
				mainDialog.open();
				// Once the main dialog returns, the exit code comes from AppApplication.EXIT_TYPE.
				return AppApplication.EXIT_TYPE;
			} else {
				return IApplication.EXIT_OK;
			}
		} catch (Exception e) {
			// Any exception is logged and start falls through to EXIT_OK after cleanup.
			LOG.error("评标管理打开失败！", e);
		} finally {
			disposite();
			display.dispose();
		}
		return IApplication.EXIT_OK;
	}
	
	public static void exit() {
		AppApplication.exit();
	}
	
	public static void restart() {
		AppApplication.restart();
	}

	/**
	 * Called by the platform to end the application; closes the workbench on the UI thread through
	 * syncExec, and does nothing if no workbench is running or the display is already disposed.
	 */
	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
	
	/**
	 * Returns true for a valid license. It validates the certificate named after the validator's
	 * sequence, and if that fails it copies a fixed-name certificate over that file, reloads and
	 * validates again. If both fail, or CertificateException is thrown, the validation dialog lets
	 * the user supply a license and its result is returned.
	 */
	private boolean valLicense() {
		boolean valLicenseSuccess = false;
		File certificteFile = null;
		CertValidator certValidator = null;
		try {
			certValidator = CertValidator.getInstance();
			// Path is PRODUCT_ROOT plus the validator's sequence plus .cer.
			certificteFile = new File(FileConstants.PRODUCT_ROOT.concat(certValidator.getSequence()).concat(".cer"));
			certValidator.setPubKeyPath(FileConstants.LICENSE_PUBKEY_PATH);
			certValidator.setCertPath(certificteFile.getAbsolutePath());
			valLicenseSuccess = certValidator.validateAuthorization("OBE", "V7.0");
			if(!valLicenseSuccess){
				File productCertFile = new File(FileConstants.PRODUCT_ROOT.concat(
						"00-00-00-00-00-00").concat(".cer"));
				if(productCertFile.exists()){
					// Overwrites the sequence-named file so reloadCert reads the fallback
					// certificate from the path already set.
					FileUtils.copy(productCertFile.getAbsolutePath(), certificteFile.getAbsolutePath());
					certValidator.reloadCert();
					valLicenseSuccess = certValidator.validateAuthorization("OBE", "V7.0");
				}
			}
		} catch (CertificateException e) {
			valLicenseSuccess=false;
		} finally {
			if (!valLicenseSuccess) {
				CertificateValidationDialog licenseValidationDialog = new CertificateValidationDialog(new Shell());
				licenseValidationDialog.setShellOnTop();
				// The splash is closed here as well, because this runs before start reaches its
				// own endSplash.
				Platform.endSplash();
				licenseValidationDialog.open();
				valLicenseSuccess =licenseValidationDialog.valAuthorization();
			}
		}
		return valLicenseSuccess;
	}
	
	/**
	 * Logs out only when Constants.USER and its account are non-null, then stops FTP if it was
	 * started and disposes both resource managers.
	 */
	private void disposite() {
		if (Constants.USER != null && Constants.USER.getUserAccount() != null) {
			UserLoginRecordService loginRecordService = new UserLoginRecordService();
			loginRecordService.logout (Constants.USER.getUserAccount(), "00", Constants.USER.getLoginRecordId(),Constants.USER.getId());
		}
		if(apacheFtpServer !=null){
			apacheFtpServer.stop();
		}
		ResourceManager.dispose();
		SWTResourceManager.dispose();
	}
}
