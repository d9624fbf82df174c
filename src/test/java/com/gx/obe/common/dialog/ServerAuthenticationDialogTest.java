/*
 * Opens the platform login dialog against the test platform extension, with the account prefilled
 * and a callback that records what it receives. A wrong password keeps the dialog open with a
 * short error and never calls back. The right password closes the dialog and passes the server,
 * user name and encoded password to the callback.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.web.entity.TransactionServer;

import java.util.Base64;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 登录交易平台（我的项目 → 下载项目）：平台验证账号密码，通过后才去下载项目
 */
public class ServerAuthenticationDialogTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@Test
	void wrongPasswordStaysRightPasswordGoesOnToDownload() {
		// Holds server, user name and password from the callback; an array is used because a
		// lambda can only write through an effectively final holder.
		final Object[] login = new Object[3];
		Shell parent = new Shell(Display.getDefault());
		try {
			ServerAuthenticationDialog dialog = new ServerAuthenticationDialog(parent, null, "admin",
					(TransactionServer server, String userName, String password) -> {
						login[0] = server;
						login[1] = userName;
						login[2] = password;
					});
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			List<Text> texts = DialogDriver.find(shell, Text.class);
			assertEquals("admin", texts.get(0).getText());

			texts.get(1).setText("12345");
			DialogDriver.click(shell, "登录");
			assertEquals(List.of("用户名或密码错误！"), DialogDriver.takeShortMessages());
			assertFalse(shell.isDisposed());
			assertNull(login[0]);

			texts.get(1).setText("123456");
			DialogDriver.click(shell, "登录");
			assertTrue(shell.isDisposed());
			assertEquals("GX_PLATFORM", ((TransactionServer) login[0]).getId());
			assertEquals("admin", login[1]);
			// The callback gets the password Base64 encoded from its default-charset bytes, not as
			// typed.
			assertEquals(Base64.getEncoder().encodeToString("123456".getBytes()), login[2]);
		} finally {
			parent.dispose();
		}
	}
}
