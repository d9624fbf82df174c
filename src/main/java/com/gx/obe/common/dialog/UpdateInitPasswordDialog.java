/*
 * Makes a user who still has the initial password choose a new one. The dialog shows a notice and
 * two password rows. saveAction validates the input and rejects a value equal to the configured
 * default password. It then stores the MD5 hash with the default-password flag set to "00", copies
 * both values onto the passed-in user and closes. createPasswordRow and checkNewPassword are
 * package-level statics that UpdateUserInfoDialog reuses for its own password rows. The Quit
 * button's behaviour comes from createBottomBar in EDialog.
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
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 修改初始密码：首次登录（用户仍为初始密码）时必须修改密码，不修改则退出系统
 */
public class UpdateInitPasswordDialog extends EDialog {

	/**
	 * The user being changed; its password and flag are written here only after the database
	 * update succeeds.
	 */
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
		DialogLayoutUtils.layoutContent(content);

		DialogParts.createTipsLabel(content, "您的账号（" + user.getUserAccount() + "）仍在使用初始密码，请修改密码后再使用系统。", 400, 20, 15);

		Composite compContent = new Composite(content, SWT.NONE);
		GridLayout gl_compContent = new GridLayout(2, false);
		gl_compContent.marginWidth = 20;
		gl_compContent.marginHeight = 15;
		gl_compContent.verticalSpacing = 10;
		compContent.setLayout(gl_compContent);
		compContent.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));

		// The first row fixes the column width at 200 and the confirm row passes SWT.DEFAULT to
		// follow it; both rows cap input at 32 characters.
		passwordText = createPasswordRow(compContent, "新" + Messages.Password, 200, 32);
		passwordAgainText = createPasswordRow(compContent, Messages.PasswordConfirm, SWT.DEFAULT, 32);

		createBottomBar(content, Messages.Button_ok, "icons/btn/blue/save.png", this::saveAction,
				Messages.Quit, "icons/btn/blue/exit.png");

		// Focus is set after the bottom bar is built, so the cursor starts in the new-password
		// box.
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
		String password = checkNewPassword(passwordText, passwordAgainText);
		if (password == null) {
			return;
		}
		// The trimmed plain text is compared with the "defaultPassword" property before hashing,
		// falling back to "123456", so "  123456 " is also rejected.
		if (password.equals(PropertiesUtils.getProperty("defaultPassword", "123456"))) {
			MessageDialog.openShortMessage("新密码不能与初始密码相同，请重新输入！");
			passwordText.setFocus();
			return;
		}
		// Only the id and the two changed fields are set, and the property-name array limits the
		// update to those two columns.
		AuthUser updateUser = new AuthUser();
		updateUser.setId(user.getId());
		updateUser.setUserPassword(MD5Utils.getMD5String(password));
		updateUser.setDefaultPassword("00");
		if (!userService.updateAssignProperty(updateUser, new String[] { "userPassword", "defaultPassword" })) {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			return;
		}
		// On failure the method has already returned, so the dialog stays open with the input and
		// the in-memory user is unchanged.
		user.setUserPassword(updateUser.getUserPassword());
		user.setDefaultPassword("00");
		getShell().close();
	}

	/**
	 * 表单中输入密码的一行：名称和宽 width（SWT.DEFAULT 时按列宽）、最多 limit 位的密码框
	 * @return 密码框
	 */
	static Text createPasswordRow(Composite form, String name, int width, int limit) {
		DialogParts.createFormCLabel(form, name);
		Text passwordText = createFormText(form, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE, width);
		passwordText.setTextLimit(limit);
		passwordText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		return passwordText;
	}

	/**
	 * 校验新输入的密码：不能为空，两次输入须一致；不通过时提示并把焦点放到该输入框
	 * 
	 * @return 新密码（已去掉首尾空白），不通过时为 null
	 */
	static String checkNewPassword(Text passwordText, Text passwordAgainText) {
		// Both boxes are trimmed before comparing, so "abc " and "abc" match; input of spaces only
		// counts as empty.
		String password = passwordText.getText().trim();
		if (password.isEmpty()) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, "新" + Messages.Password));
			passwordText.setFocus();
			return null;
		}
		if (!password.equals(passwordAgainText.getText().trim())) {
			MessageDialog.openShortMessage(Messages.Tips_matchPassword);
			passwordAgainText.setFocus();
			return null;
		}
		return password;
	}
}
