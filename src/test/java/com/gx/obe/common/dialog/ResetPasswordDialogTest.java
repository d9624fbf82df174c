/*
 * Drives the expert list page through its reset-password context menu for two seeded experts and
 * checks the stored accounts afterwards. The first case keeps the default option and confirms. It
 * expects the MD5 of 123456 with the default-password flag "01", and the second expert stays
 * untouched. The second case switches to the new-password option and first enters two different
 * values to get the mismatch warning. It then makes them match and expects the new hash with the
 * flag "00".
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 专家页面右键“重置密码”：重置为初始密码（登录时须修改），或设置新密码
 */
public class ResetPasswordDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void resetsToTheInitialPasswordOrSetsANewOne() {
		// A fresh project keeps this test's experts apart from other data; the test relies on grid
		// rows 0 and 1 being these two experts in the order they were added.
		String tenderId = ExpertData.newProject("RP-01", null).getId();
		ExpertData.addExpert(tenderId, "rp01a", "覃丽华", "qinlihua", 2, "0");
		ExpertData.addExpert(tenderId, "rp01b", "黄振宇", "huangzhenyu", 4, "0");
		UserService userService = new UserService();
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadExpertAction", tenderId);
			Grid grid = ScreenDriver.find(page, Grid.class).get(0);

			//重置为初始密码
			List<String> messages = new ArrayList<String>();
			// The row is clicked before the menu so the reset acts on it, and the shell handler is
			// registered first because the dialog appears during the menu click.
			ScreenDriver.clickRow(grid, 0, 3);
			ScreenDriver.onNextShell(dialog -> {
				messages.add(dialog.getText());
				// The reply for the confirmation box that follows is queued here; the assertion
				// below expects its text in messages after the dialog title.
				ScreenDriver.answer(messages, "确定");
				ScreenDriver.click(dialog, "确定");
			});
			ScreenDriver.clickMenu("重置密码");
			assertEquals(List.of("重置密码", "已将[覃丽华]的密码重置为初始化密码[123456]！"), messages);
			AuthUser reset = userService.findById("rp01a");
			assertEquals(MD5Utils.getMD5String("123456"), reset.getUserPassword());
			assertEquals("01", reset.getDefaultPassword());
			// Shows that the reset changed only the selected expert.
			assertEquals(MD5Utils.getMD5String(ExpertData.PASSWORD), userService.findById("rp01b").getUserPassword());

			//设置新密码：两次输入须一致
			messages.clear();
			ScreenDriver.clickRow(grid, 1, 3);
			ScreenDriver.onNextShell(dialog -> {
				// Button 1 is the new-password option and button 0 the reset option; setting
				// selection in code fires no event, so Selection is sent by hand for the dialog to
				// react to the switch.
				Button newPassword = ScreenDriver.find(dialog, Button.class).get(1);
				newPassword.setSelection(true);
				ScreenDriver.find(dialog, Button.class).get(0).setSelection(false);
				newPassword.notifyListeners(SWT.Selection, new Event());
				List<Text> texts = ScreenDriver.find(dialog, Text.class);
				texts.get(0).setText("Hzy@2027");
				texts.get(1).setText("Hzy@2028");
				ScreenDriver.click(dialog, "确定");
				// The mismatch warning is a short message, not a dialog, so it is drained here;
				// the dialog stays open, which lets the second field be corrected and saved again.
				messages.addAll(ScreenDriver.takeShortMessages());
				texts.get(1).setText("Hzy@2027");
				ScreenDriver.answer(messages, "确定");
				ScreenDriver.click(dialog, "确定");
			});
			ScreenDriver.clickMenu("重置密码");
			assertEquals(List.of("两次输入的密码不一致！", "已为[黄振宇]设置新密码！"), messages);
			AuthUser changed = userService.findById("rp01b");
			assertEquals(MD5Utils.getMD5String("Hzy@2027"), changed.getUserPassword());
			// "00" marks a chosen password, unlike the "01" written by the reset path above.
			assertEquals("00", changed.getDefaultPassword());
		} finally {
			shell.dispose();
		}
	}
}
