/*
 * Lets the logged-in user edit their own profile and, optionally, their password. createDialogArea
 * builds a two-column form, and init copies the user's current values into it and syncs the
 * password boxes with the check box. saveAction validates the input, writes only the named columns
 * through UserService and copies the saved values back onto the passed-in AuthUser. Changing the
 * password requires the old one, which is checked against the hash read fresh from the database.
 * The new password is validated by UpdateInitPasswordDialog.checkNewPassword.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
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
 * 修改个人信息：登录用户修改自己的姓名、性别、联系电话、工作单位、身份证号，可同时修改密码（须输入原密码）
 */
public class UpdateUserInfoDialog extends EDialog {

	/**
	 * The user being edited; its fields change only after a successful save.
	 */
	private AuthUser user;

	private UserService userService = new UserService();

	private Text userNameText;
	/**
	 * Parent of the two gender radio buttons; WidgetUtils reads and sets the selection through
	 * this composite.
	 */
	private Composite genderComposite;
	private Text phoneText;
	private Text companyText;
	private Text IDCardText;
	private Button modifyPasswordButton;
	private Text oldPasswordText;
	private Text passwordText;
	private Text passwordAgainText;

	public UpdateUserInfoDialog(Shell parentShell, AuthUser user) {
		super(parentShell);
		this.user = user;
		setTitle(Messages.ModifyUserInfo);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);
		Composite compContent = DialogLayoutUtils.createFormComposite(content, 2, 20, 8);
		compContent.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));

		DialogParts.createFormCLabel(compContent, Messages.Account);
		Label accountLabel = new Label(compContent, SWT.NONE);
		accountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The account is shown as a read-only label and is never sent on save.
		accountLabel.setText(ObjectUtils.getObjString(user.getUserAccount()));

		DialogParts.createFormCLabel(compContent, Messages.FullName);
		userNameText = newText(compContent, 20);

		DialogParts.createFormCLabel(compContent, Messages.Gender);
		genderComposite = new Composite(compContent, SWT.NONE);
		genderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_genderComposite = new GridLayout(2, false);
		gl_genderComposite.marginHeight = 0;
		gl_genderComposite.marginWidth = 0;
		genderComposite.setLayout(gl_genderComposite);

		Button maleButton = new Button(genderComposite, SWT.RADIO);
		maleButton.setText(Messages.Male);
		// The data strings "1" and "0" are the gender values this form exchanges with WidgetUtils
		// when setting and reading the selection.
		maleButton.setData("1");

		Button femaleButton = new Button(genderComposite, SWT.RADIO);
		femaleButton.setText(Messages.Female);
		femaleButton.setData("0");

		DialogParts.createFormCLabel(compContent, Messages.LinkerTel);
		phoneText = newText(compContent, 20);

		DialogParts.createFormCLabel(compContent, Messages.WorkCompany);
		companyText = newText(compContent, 100);

		DialogParts.createFormCLabel(compContent, Messages.IDCard);
		IDCardText = newText(compContent, 18);

		// The empty label fills the left column, so the check box lines up under the input fields.
		new Label(compContent, SWT.NONE);
		modifyPasswordButton = new Button(compContent, SWT.CHECK);
		modifyPasswordButton.setText(Messages.PasswordModify);
		modifyPasswordButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				modifyPasswordSelectedAction();
			}
		});

		DialogParts.createFormCLabel(compContent, "原" + Messages.Password);
		oldPasswordText = newPasswordText(compContent);

		DialogParts.createFormCLabel(compContent, "新" + Messages.Password);
		passwordText = newPasswordText(compContent);

		DialogParts.createFormCLabel(compContent, Messages.PasswordConfirm);
		passwordAgainText = newPasswordText(compContent);

		createBottomBar(content, Messages.Button_save, "icons/btn/blue/save.png", this::saveAction, Messages.Button_close,
				"icons/btn/blue/close.png");

		// init runs last because it fills the widgets created above and calls
		// modifyPasswordSelectedAction, which needs all three password boxes.
		init();
		return content;
	}

	/**
	 * Plain single-line field 220 pixels wide; the limits used are 20 for name and phone, 100 for
	 * company and 18 for the ID card number.
	 */
	private Text newText(Composite parent, int limit) {
		Text text = createFormText(parent, SWT.BORDER | SWT.SINGLE, 220);
		text.setTextLimit(limit);
		return text;
	}

	private Text newPasswordText(Composite parent) {
		Text text = createFormText(parent, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE, SWT.DEFAULT);
		text.setTextLimit(32);
		return text;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(440, 440);
	}

	private void init() {
		userNameText.setText(ObjectUtils.getObjString(user.getUserName()));
		WidgetUtils.setRadioChecked(genderComposite, user.getGender());
		phoneText.setText(ObjectUtils.getObjString(user.getPhone()));
		companyText.setText(ObjectUtils.getObjString(user.getCompany()));
		IDCardText.setText(ObjectUtils.getObjString(user.getUserIdcard()));
		modifyPasswordSelectedAction();
	}

	/** 勾选“修改密码”时才能输入密码 */
	private void modifyPasswordSelectedAction() {
		boolean modifyPassword = modifyPasswordButton.getSelection();
		oldPasswordText.setEnabled(modifyPassword);
		passwordText.setEnabled(modifyPassword);
		passwordAgainText.setEnabled(modifyPassword);
		// Unticking clears all three boxes, so a password that was typed and then abandoned is
		// never saved. init also runs this once; a new SWT check box is unselected, so the boxes
		// start disabled and empty.
		if (!modifyPassword) {
			oldPasswordText.setText("");
			passwordText.setText("");
			passwordAgainText.setText("");
		}
	}

	/**
	 * Only the full name is required; phone, company and ID card may be saved as empty strings.
	 */
	private void saveAction() {
		String userName = userNameText.getText().trim();
		if (userName.isEmpty()) {
			MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, Messages.FullName));
			userNameText.setFocus();
			return;
		}
		AuthUser updateUser = new AuthUser();
		updateUser.setId(user.getId());
		updateUser.setUserName(userName);
		updateUser.setGender(ObjectUtils.getObjString(WidgetUtils.getRadioVal(genderComposite)));
		updateUser.setPhone(phoneText.getText().trim());
		updateUser.setCompany(companyText.getText().trim());
		updateUser.setUserIdcard(IDCardText.getText().trim());
		// Column list without the password; it is replaced by the six-name list below only when
		// the password is being changed.
		String[] properties = { "userName", "gender", "phone", "company", "userIdcard" };

		boolean modifyPassword = modifyPasswordButton.getSelection();
		if (modifyPassword) {
			// The stored hash is re-read by id rather than taken from the in-memory user; a
			// missing record is reported the same way as a wrong old password.
			AuthUser savedUser = userService.findById(user.getId());
			if (savedUser == null || !MD5Utils.getMD5String(oldPasswordText.getText().trim()).equals(savedUser.getUserPassword())) {
				MessageDialog.openShortMessage("原密码不正确！");
				oldPasswordText.setFocus();
				return;
			}
			// The new password is validated only after the old one passes, so an empty new box is
			// reported only once the old password is correct.
			String password = UpdateInitPasswordDialog.checkNewPassword(passwordText, passwordAgainText);
			if (password == null) {
				return;
			}
			updateUser.setUserPassword(MD5Utils.getMD5String(password));
			properties = new String[] { "userName", "gender", "phone", "company", "userIdcard", "userPassword" };
		}

		// A failed write leaves the dialog open and the in-memory user untouched.
		if (!userService.updateAssignProperty(updateUser, properties)) {
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
			return;
		}
		// These mirror what was written, including the new hash only when the password changed.
		user.setUserName(updateUser.getUserName());
		user.setGender(updateUser.getGender());
		user.setPhone(updateUser.getPhone());
		user.setCompany(updateUser.getCompany());
		user.setUserIdcard(updateUser.getUserIdcard());
		if (modifyPassword) {
			user.setUserPassword(updateUser.getUserPassword());
		}
		MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
		getShell().close();
	}
}
