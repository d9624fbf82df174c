/*
 * Resets one user's password, either to the configured default password or to a new password typed
 * twice. The default radio starts selected, so the new-password fields start disabled, and the
 * new-password radio's listener enables or disables them. saveAction picks the password according
 * to the default radio, validates input only in the new-password case, stores the MD5 hash
 * together with a default-password flag, and closes the dialog on success. Building the password
 * rows and checking that the two entries match are handed to static helpers on
 * UpdateInitPasswordDialog.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyPasswordListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 重置用户密码：重置为初始密码（配置项 defaultPassword），或设置新密码
 */
public class ResetPasswordDialog extends EDialog {

	/**
	 * Used only in the prompt and the result messages; userId is the key sent with the update.
	 */
	private String userName;

	private String userId;

	private UserService userService = new UserService();

	/** 重置为初始密码 */
	private Button defaultButton;

	private Text passwordText;

	private Text passwordAgainText;

	/** 新密码的输入表单 */
	private Composite passwordForm;

	public ResetPasswordDialog(Shell parentShell, String userName, String userId) {
		super(parentShell);
		this.userName = userName;
		this.userId = userId;
		setTitle(Messages.PasswordReset);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);

		DialogParts.createTipsLabel(content, "重置[" + userName + "]的密码：", 370, 20, 15);

		Composite compContent = new Composite(content, SWT.NONE);
		GridLayout gl_compContent = new GridLayout(1, false);
		gl_compContent.marginWidth = 20;
		gl_compContent.marginHeight = 10;
		gl_compContent.verticalSpacing = 8;
		compContent.setLayout(gl_compContent);
		compContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Read again in saveAction with the same built-in fallback, so the text shown here and the
		// value saved come from the same property.
		String defaultPassword = PropertiesUtils.getProperty("defaultPassword", "123456");
		defaultButton = new Button(compContent, SWT.RADIO);
		defaultButton.setText("重置为" + Messages.Initialize_password + "[" + defaultPassword + "]，用户登录时须修改密码");
		defaultButton.setSelection(true);

		Button newButton = new Button(compContent, SWT.RADIO);
		newButton.setText("设置新密码");
		// SWT also sends this event when the radio loses its selection, so reading defaultButton's
		// state covers switching in both directions.
		newButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setPasswordFormEnabled(!defaultButton.getSelection());
			}
		});

		passwordForm = new Composite(compContent, SWT.NONE);
		GridLayout gl_passwordForm = new GridLayout(2, false);
		gl_passwordForm.marginWidth = 0;
		gl_passwordForm.marginLeft = 20;
		gl_passwordForm.verticalSpacing = 8;
		passwordForm.setLayout(gl_passwordForm);
		passwordForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		passwordText = UpdateInitPasswordDialog.createPasswordRow(passwordForm, "新" + Messages.Password, 200, 20);
		passwordText.addVerifyListener(new VerifyRequiredListener(passwordText, MessageFormat.format(Messages.Tips_required, "新" + Messages.Password)));
		passwordText.addVerifyListener(new VerifyPasswordListener());

		// The confirm row gets no verify listeners of its own; it is compared with the first field
		// inside checkNewPassword.
		passwordAgainText = UpdateInitPasswordDialog.createPasswordRow(passwordForm, Messages.PasswordConfirm, SWT.DEFAULT, 20);

		Label passwordTips = new Label(compContent, SWT.WRAP);
		GridData gd_passwordTips = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_passwordTips.horizontalIndent = 20;
		passwordTips.setLayoutData(gd_passwordTips);
		passwordTips.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		passwordTips.setText(VerifyPasswordListener.PASSWOR_TIPS);
		// Called after both Text fields exist, because the default radio starts selected and the
		// fields must start disabled.
		setPasswordFormEnabled(false);

		createBottomBar(content, Messages.Button_ok, "icons/btn/blue/save.png", this::saveAction);
		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(430, 300);
	}

	private void setPasswordFormEnabled(boolean enabled) {
		passwordText.setEnabled(enabled);
		passwordAgainText.setEnabled(enabled);
		// Focus moves to the new-password field only when the fields are enabled.
		if (enabled) {
			passwordText.setFocus();
		}
	}

	/**
	 * 保存密码（MD5）；仍为初始密码时标记用户登录时须修改密码
	 */
	private void saveAction() {
		// The chosen password is compared with this value, so a new password typed equal to the
		// default gets the same flag as a reset to the default.
		String defaultPassword = PropertiesUtils.getProperty("defaultPassword", "123456");
		String password;
		if (defaultButton.getSelection()) {
			password = defaultPassword;
		} else {
			// A null result from checkNewPassword means the pair was rejected, and the dialog
			// stays open for correction.
			if (!ValidateUtils.checkInput(passwordForm)) {
				return;
			}
			password = UpdateInitPasswordDialog.checkNewPassword(passwordText, passwordAgainText);
			if (password == null) {
				return;
			}
		}
		// A fresh AuthUser carrying only the ID and the two changed fields, with both property
		// names listed for the update.
		AuthUser user = new AuthUser();
		user.setId(userId);
		user.setUserPassword(MD5Utils.getMD5String(password));
		// Flag is "01" when the saved password equals the configured default and "00" otherwise.
		user.setDefaultPassword(password.equals(defaultPassword) ? "01" : "00");
		if (userService.updateAssignProperty(user, new String[] { "userPassword", "defaultPassword" })) {
			// The message depends on which radio is selected; on a failed save the dialog stays
			// open.
			if (defaultButton.getSelection()) {
				MessageDialog.openInformation(getShell(), "已将[" + userName + "]的密码重置为初始化密码[" + password + "]！");
			} else {
				MessageDialog.openInformation(getShell(), "已为[" + userName + "]设置新密码！");
			}
			getShell().close();
		} else {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
		}
	}
}
