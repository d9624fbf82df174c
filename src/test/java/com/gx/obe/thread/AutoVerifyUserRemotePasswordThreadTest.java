/*
 * Checks that verifying the current user against a project's platform shows a short message only
 * when the password is refused. A helper starts the verification thread and pumps SWT events until
 * the thread ends and the queue is empty. It then collects the labels of every tool-style shell.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.components.core.Constants;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 进入项目时验证当前用户能否登录项目的交易平台，不能时提示
 */
public class AutoVerifyUserRemotePasswordThreadTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		Constants.USER = new UserService().findById("admin");
	}

	/** 验证后显示的短消息（处理完界面事件后读出并关闭） */
	private static List<String> verify(String password) throws InterruptedException {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("GXTP2026120002");
		tenderProject.setTransactionServerId("GX_PLATFORM");
		// The password is passed encoded with StringUtil.encodeString, not as plain text.
		Thread thread = new AutoVerifyUserRemotePasswordThread(tenderProject, StringUtil.encodeString(password));
		thread.start();
		Display display = Display.getDefault();
		// Events are dispatched while the thread runs, so anything it posts to the UI thread gets
		// executed.
		while (thread.isAlive()) {
			display.readAndDispatch();
		}
		// Drains events still queued after the thread ends.
		while (display.readAndDispatch()) {
		}
		List<String> messages = new ArrayList<String>();
		for (Shell shell : display.getShells()) {
			// Only SWT.TOOL shells count as messages. Each child is read as a Label, and the shell
			// is disposed so the next call starts clean.
			if ((shell.getStyle() & SWT.TOOL) != 0) {
				for (org.eclipse.swt.widgets.Control control : shell.getChildren()) {
					messages.add(((Label) control).getText());
				}
				shell.dispose();
			}
		}
		return messages;
	}

	@Test
	void warnsOnlyWhenThePlatformRefusesThePassword() throws InterruptedException {
		// The accepted password produces no message at all.
		assertTrue(verify("123456").isEmpty());
		assertEquals(List.of("您的账号未通过交易平台[广西公共资源电子交易平台]的验证：用户名或密码错误！"), verify("654321"));
	}
}
