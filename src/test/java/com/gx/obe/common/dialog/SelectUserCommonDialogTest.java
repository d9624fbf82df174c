/*
 * Creates two users who share one name but have different accounts and ID numbers, looks them up
 * by that name, and drives the same-name picker over the result. With no user being edited,
 * nothing is preselected and confirming without a choice is refused with a short message. Once a
 * row is chosen the dialog closes and reports that user. When the first user's id is passed in,
 * that row starts selected, and cancelling leaves no selected user.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 新增工作人员、监督人员时点“检测”：系统中已有同名用户（UserService.getUserListByUserName），选一个使用（EditWorkerDialog.queryUserAction）
 */
public class SelectUserCommonDialogTest {

	private static final UserService userService = new UserService();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Each call stores a new user with a random id under the same display name, so the name lookup
	 * finds both; the accounts and ID numbers differ so the two can be told apart.
	 */
	private static AuthUser createUser(String account, String idCard) {
		AuthUser user = new AuthUser();
		user.setId(UuidUtils.getUUID());
		user.setUserName("王监督");
		user.setUserAccount(account);
		user.setUserIdcard(idCard);
		user.setGender("1");
		user.setUseStatus("01");
		return userService.createUserInfo(user);
	}

	private static SelectUserCommonDialog open(Shell parent, String userId, List<AuthUser> users) {
		SelectUserCommonDialog dialog = new SelectUserCommonDialog(parent, userId, users);
		// Not blocking lets open return at once so the test can drive the shell; the parent shell
		// is disposed by the caller.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	@Test
	void chooseOneOfTheUsersWithTheSameName() {
		AuthUser first = createUser("wangjd", "11010519491231002X");
		AuthUser second = createUser("wangjd2", "110105194912310029");
		List<AuthUser> users = userService.getUserListByUserName(null, "王监督");
		// Exactly two means no other user of that name exists in the test database; a third would
		// break the grid counts below.
		assertEquals(2, users.size());
		Shell parent = new Shell(Display.getDefault());
		try {
			SelectUserCommonDialog dialog = open(parent, null, users);
			Grid grid = DialogDriver.find(dialog.getShell(), Grid.class).get(0);
			assertEquals(2, grid.getItemCount());
			assertEquals(0, grid.getSelectionCount(), "没有正在编辑的用户时不预先选中");
			DialogDriver.click(dialog.getShell(), "确定");
			assertEquals(List.of("请选择一个用户！"), DialogDriver.takeShortMessages());
			assertFalse(dialog.getShell().isDisposed(), "未选就确定：不关闭");

			// The row index is taken from the list rather than assumed, because the test relies on
			// the grid listing users in the order of users.
			int index = users.indexOf(users.stream().filter(u -> u.getId().equals(second.getId())).findFirst().get());
			grid.setSelection(index);
			DialogDriver.click(dialog.getShell(), "确定");
			// JFace drops the shell reference when a window closes, so null is accepted as closed
			// along with disposed.
			assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed());
			assertEquals(second.getId(), dialog.getSelectUser().getId());
			assertEquals("wangjd2", dialog.getSelectUser().getUserAccount());

			SelectUserCommonDialog editing = open(parent, first.getId(), users);
			Grid editingGrid = DialogDriver.find(editing.getShell(), Grid.class).get(0);
			// Each grid item carries its user under the data key "user".
			assertEquals(first.getId(), ((AuthUser) editingGrid.getSelection()[0].getData("user")).getId(), "预先选中正在编辑的用户");
			DialogDriver.click(editing.getShell(), "取消");
			assertNull(editing.getSelectUser());
		} finally {
			// Drains any message left behind by a failed assertion so it does not carry into later
			// tests.
			DialogDriver.takeShortMessages();
			parent.dispose();
		}
	}
}
