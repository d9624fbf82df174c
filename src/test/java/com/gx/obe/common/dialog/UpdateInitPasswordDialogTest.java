/*
 * Opens the forced initial-password change dialog for admin and tries rejected inputs in turn.
 * After each one it checks that neither the stored row nor the in-memory user changed. Quitting
 * closes the dialog and keeps the initial password. A valid matching pair closes the dialog and
 * stores a new hash. It also clears the initial flag to "00" on both the row and the passed user,
 * and leaves other fields such as the name intact.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 首次登录强制修改初始密码（MainDialog.modifyPassWord）
 */
public class UpdateInitPasswordDialogTest {

	/** 初始密码 123456 的 MD5 */
	private static final String DEFAULT_MD5 = "e10adc3949ba59abbe56e057f20f883e";

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Fills both fields, clicks OK and returns the joined short messages, empty when none were
	 * shown.
	 */
	private static String tryPassword(Shell shell, String password, String again) {
		List<Text> texts = DialogDriver.find(shell, Text.class);
		texts.get(0).setText(password);
		texts.get(1).setText(again);
		DialogDriver.click(shell, Messages.Button_ok);
		return String.join("", DialogDriver.takeShortMessages());
	}

	/** 不阻塞地打开对话框，返回它的窗口 */
	private static Shell open(Shell parent, AuthUser user) {
		UpdateInitPasswordDialog dialog = new UpdateInitPasswordDialog(parent, user);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/**
	 * Checks both the database row and the object given to the dialog; "01" marks a user still on
	 * the initial password.
	 */
	private static void assertUnchanged(AuthUser user) {
		AuthUser saved = new UserService().findById("admin");
		assertEquals(DEFAULT_MD5, saved.getUserPassword());
		assertEquals("01", saved.getDefaultPassword());
		assertEquals("01", user.getDefaultPassword());
	}

	@Test
	void refusesEmptyMismatchedOrDefaultPassword() {
		AuthUser user = new UserService().findById("admin");
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(parent, user);

			// Spaces alone count as empty, so input is trimmed before this check.
			assertEquals("新密码不能为空！", tryPassword(shell, "  ", "  "));
			assertUnchanged(user);
			assertEquals(Messages.Tips_matchPassword, tryPassword(shell, "abc123", "abc124"));
			assertUnchanged(user);
			// Matching entries that equal the initial password are still refused.
			assertEquals("新密码不能与初始密码相同，请重新输入！", tryPassword(shell, "123456", "123456"));
			assertUnchanged(user);
			assertFalse(shell.isDisposed());

			//退出而不修改：仍为初始密码，主窗口随后退出系统
			DialogDriver.click(shell, Messages.Quit);
			assertTrue(shell.isDisposed());
			assertUnchanged(user);
		} finally {
			parent.dispose();
		}
	}

	@Test
	void savesMd5AndClearsTheInitialFlag() {
		AuthUser user = new UserService().findById("admin");
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(parent, user);
			// The returned messages are not checked; success is judged by the shell closing and
			// the stored row.
			tryPassword(shell, "abc123", "abc123");
			assertTrue(shell.isDisposed());

			AuthUser saved = new UserService().findById("admin");
			assertEquals("e9a5b934db6905019371cfe0d9a9ede8", saved.getUserPassword());
			assertEquals("00", saved.getDefaultPassword());
			//主窗口看的是登录用户本身
			assertEquals("00", user.getDefaultPassword());
			assertEquals("管理员", saved.getUserName());
		} finally {
			parent.dispose();
		}
	}
}
