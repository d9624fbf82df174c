package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 修改初始密码：首次登录（用户仍为初始密码）时必须修改密码，不修改则退出系统
 */
public class UpdateInitPasswordDialog extends EDialog {

	private AuthUser user;

	private UserService userService = new UserService();

	private Text passwordText;

	private Text passwordAgainText;

	public UpdateInitPasswordDialog(Shell parentShell, AuthUser user) {
		super(parentShell);
		this.user = user;
		setTitle("修改初始密码");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.verticalSpacing = 0;
		gl_content.marginHeight = 0;
		gl_content.marginWidth = 0;
		content.setLayout(gl_content);

		Label tipsLabel = new Label(content, SWT.WRAP);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tipsLabel.horizontalIndent = 20;
		gd_tipsLabel.verticalIndent = 15;
		gd_tipsLabel.widthHint = 370;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("您的账号（" + user.getUserAccount() + "）仍在使用初始密码，请修改密码后再使用系统。");

		Composite compContent = new Composite(content, SWT.NONE);
		GridLayout gl_compContent = new GridLayout(2, false);
		gl_compContent.marginWidth = 20;
		gl_compContent.marginHeight = 15;
		gl_compContent.verticalSpacing = 10;
		compContent.setLayout(gl_compContent);
		compContent.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));

		CLabel passwordLabel = new CLabel(compContent, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText("新" + Messages.Password + "：");

		passwordText = new Text(compContent, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		GridData gd_passwordText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_passwordText.widthHint = 200;
		passwordText.setLayoutData(gd_passwordText);
		passwordText.setTextLimit(32);
		passwordText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		CLabel passwordAgainLabel = new CLabel(compContent, SWT.NONE);
		passwordAgainLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		passwordAgainLabel.setText(Messages.PasswordConfirm + "：");

		passwordAgainText = new Text(compContent, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		passwordAgainText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		passwordAgainText.setTextLimit(32);
		passwordAgainText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));

		ESepator separator = new ESepator(content, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		separator.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setLayout(new GridLayout(2, false));
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		EButton saveButton = new EButton(operateComposite, SWT.NONE);
		saveButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		GridData gd_saveButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_saveButton.widthHint = 90;
		saveButton.setLayoutData(gd_saveButton);
		saveButton.setText(Messages.Button_ok);
		saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				saveAction();
			}
		});

		EButton quitButton = new EButton(operateComposite, SWT.NONE);
		quitButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/exit.png"));
		GridData gd_quitButton = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_quitButton.widthHint = 90;
		quitButton.setLayoutData(gd_quitButton);
		quitButton.setText(Messages.Quit);
		quitButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});

		passwordText.setFocus();
		return content;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(430, 230);
	}

	/**
	 * 保存新密码（MD5），并标记为已修改初始密码
	 */
	private void saveAction() {
		String password = passwordText.getText().trim();
		if (password.isEmpty()) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, "新" + Messages.Password));
			passwordText.setFocus();
			return;
		}
		if (!password.equals(passwordAgainText.getText().trim())) {
			MessageDialog.openShortMessage(Messages.Tips_matchPassword);
			passwordAgainText.setFocus();
			return;
		}
		if (password.equals(PropertiesUtils.getProperty("defaultPassword", "123456"))) {
			MessageDialog.openShortMessage("新密码不能与初始密码相同，请重新输入！");
			passwordText.setFocus();
			return;
		}
		AuthUser updateUser = new AuthUser();
		updateUser.setId(user.getId());
		updateUser.setUserPassword(MD5Utils.getMD5String(password));
		updateUser.setDefaultPassword("00");
		if (!userService.updateAssignProperty(updateUser, new String[] { "userPassword", "defaultPassword" })) {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			return;
		}
		user.setUserPassword(updateUser.getUserPassword());
		user.setDefaultPassword("00");
		getShell().close();
	}
}
