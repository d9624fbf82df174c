/*
 * Opens the personal-info dialog for admin without blocking and edits it through its text fields
 * and buttons. One case saves a new name, phone, company, ID number and gender with the
 * change-password box left off. It then checks the stored row, the unchanged password and the
 * updated in-memory user. The other case ticks that box and gets an error for a wrong old password
 * with nothing stored, then saves with the right one.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 主窗口“修改个人信息”
 */
public class UpdateUserInfoDialogTest {

	/** 初始密码 123456 的 MD5 */
	private static final String DEFAULT_MD5 = "e10adc3949ba59abbe56e057f20f883e";

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private static UpdateUserInfoDialog open(Shell parent, AuthUser user) {
		UpdateUserInfoDialog dialog = new UpdateUserInfoDialog(parent, user);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Setting selection in code fires no event, so Selection is sent by hand for the dialog's
	 * listener to run.
	 */
	private static void select(Button button) {
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}

	/**
	 * Drains leftover short messages after each test so one test's messages do not show up in the
	 * next.
	 */
	@AfterEach
	void closeShortMessages() {
		DialogDriver.takeShortMessages();
	}

	@Test
	void savesOwnInfo() {
		AuthUser user = new UserService().findById("admin");
		String password = user.getUserPassword();
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(parent, user).getShell();
			//姓名、联系电话、工作单位、身份证号、原密码、新密码、确认密码
			List<Text> texts = DialogDriver.find(shell, Text.class);
			assertEquals("管理员", texts.get(0).getText());
			texts.get(0).setText("张三");
			texts.get(1).setText("13800000000");
			texts.get(2).setText("广西政府采购中心");
			texts.get(3).setText("450100199001011234");
			// Buttons 0 and 1 are the gender pair, and with 1 selected the stored gender is "0";
			// button 2 is the change-password box used in the other test.
			List<Button> buttons = DialogDriver.find(shell, Button.class);
			buttons.get(0).setSelection(false);
			buttons.get(1).setSelection(true);
			DialogDriver.click(shell, Messages.Button_save);
			assertTrue(shell.isDisposed());
			//“保存成功！”不随关闭的对话框消失
			assertEquals(List.of(Messages.Tips_saveSuccess), DialogDriver.takeShortMessages());

			AuthUser saved = new UserService().findById("admin");
			assertEquals("张三", saved.getUserName());
			assertEquals("0", saved.getGender());
			assertEquals("13800000000", saved.getPhone());
			assertEquals("广西政府采购中心", saved.getCompany());
			assertEquals("450100199001011234", saved.getUserIdcard());
			//不勾选“修改密码”时不动密码
			assertEquals(password, saved.getUserPassword());
			// The dialog also writes the new name onto the user object it was given.
			assertEquals("张三", user.getUserName());
		} finally {
			parent.dispose();
		}
	}

	@Test
	void changesPasswordOnlyWithTheRightOldOne() {
		AuthUser user = new UserService().findById("admin");
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(parent, user).getShell();
			List<Text> texts = DialogDriver.find(shell, Text.class);
			// Ticking the box with its event is what makes the save check the three password
			// fields.
			select(DialogDriver.find(shell, Button.class).get(2));
			texts.get(4).setText("654321");
			texts.get(5).setText("abc123");
			texts.get(6).setText("abc123");
			DialogDriver.click(shell, Messages.Button_save);
			assertEquals(List.of("原密码不正确！"), DialogDriver.takeShortMessages());
			assertFalse(shell.isDisposed());
			// A wrong old password stores nothing, so the stored hash is still the initial one.
			assertEquals(DEFAULT_MD5, new UserService().findById("admin").getUserPassword());

			// Only the old-password field is corrected; the new entries typed earlier are kept.
			texts.get(4).setText("123456");
			DialogDriver.click(shell, Messages.Button_save);
			assertTrue(shell.isDisposed());
			assertEquals("e9a5b934db6905019371cfe0d9a9ede8", new UserService().findById("admin").getUserPassword());
		} finally {
			parent.dispose();
		}
	}
}
