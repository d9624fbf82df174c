/*
 * Loads the admin account's roles and opens the role picker twice without blocking. Clicking the
 * evaluation manager label closes the dialog with that role chosen. Closing the window instead
 * leaves the role null, which callers can read as no choice made.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.service.UserService;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 登录时账号有多个角色：选择本次登录的角色（LoginDialog.getUserType）
 */
public class SelectUserRoleTypeDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void chooseRoleOrCloseWithoutChoosing() {
		// The admin account is expected to have more than one role here, one of them with code
		// EVALUATION_MANAGER.
		List<AuthRole> roles = new UserService().getUserRoleList("00", "admin", "SYSTEM_MANAGER");
		Shell parent = new Shell(Display.getDefault());
		try {
			SelectUserRoleTypeDialog dialog = new SelectUserRoleTypeDialog(parent, roles);
			dialog.setBlockOnOpen(false);
			dialog.open();
			DialogDriver.click(dialog.getShell(), "评标管理员");
			assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());
			assertEquals("EVALUATION_MANAGER", dialog.getAuthRole().getRoleCode());

			SelectUserRoleTypeDialog closed = new SelectUserRoleTypeDialog(parent, roles);
			closed.setBlockOnOpen(false);
			closed.open();
			closed.getShell().close();
			assertNull(closed.getAuthRole());
		} finally {
			parent.dispose();
		}
	}
}
