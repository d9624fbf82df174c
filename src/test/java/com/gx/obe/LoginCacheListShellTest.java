/*
 * Exercises the login history: LoginCacheThread adds or removes an account, getUserCacheList
 * returns the stored accounts newest first, and LoginCacheListShell shows them as CLabel rows
 * whose click sends the account to callBackString and closes the popup. Every cache write runs its
 * thread to completion with join, so the stored list is settled before anything reads it.
 */
package com.gx.obe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.thread.LoginCacheThread;
import com.gx.obe.web.entity.auth.AuthUser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 登录历史：登录成功后记下账号（LoginCacheThread），登录框的“∨”列出历史（LoginCacheListShell），点一项回填账号
 */
class LoginCacheListShellTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private static void login(String account) throws InterruptedException {
		cache(account, true);
	}

	/**
	 * true records the account and false removes it; join makes the write finish before the caller
	 * continues.
	 */
	private static void cache(String account, boolean login) throws InterruptedException {
		AuthUser user = new AuthUser();
		user.setUserAccount(account);
		Thread thread = new LoginCacheThread(user, login);
		thread.start();
		thread.join();
	}

	/**
	 * Casts every child to CLabel, so it assumes the shell holds nothing but label rows.
	 */
	private static List<String> texts(Shell shell) {
		List<String> texts = new ArrayList<String>();
		for (Control control : shell.getChildren()) {
			texts.add(((CLabel) control).getText());
		}
		return texts;
	}

	@Test
	void historyListsRecentAccountsFirstAndClickFillsTheAccount() throws InterruptedException {
		// Removes every cached account so the empty-history row can be checked; the list is
		// fetched once before the removals start.
		for (String account : LoginCacheThread.getUserCacheList()) {
			cache(account, false);
		}
		Shell parent = new Shell(Display.getDefault());
		LoginCacheListShell emptyShell = new LoginCacheListShell(parent, new CallBack());
		emptyShell.listUserCache();
		assertEquals(List.of("暂无登录记录"), texts(emptyShell));
		emptyShell.dispose();

		login("admin");
		login("张三");
		// Logging in again as an account already cached moves it to the front without a duplicate:
		// admin, second account, admin gives [admin, second account].
		login("admin");

		final List<String> filled = new ArrayList<String>();
		LoginCacheListShell shell = new LoginCacheListShell(parent, new CallBack() {
			@Override
			public void callBackString(String msg) {
				filled.add(msg);
			}
		});
		shell.listUserCache();
		assertEquals(List.of("admin", "张三"), texts(shell));
		shell.setSize(300, shell.computeSize(300, SWT.DEFAULT).y);
		shell.open();

		// A MouseUp on the second row fills in that account through callBackString and disposes
		// the shell.
		shell.getChildren()[1].notifyListeners(SWT.MouseUp, new Event());
		assertEquals(List.of("张三"), filled);
		assertTrue(shell.isDisposed());
		parent.dispose();
	}

	@Test
	void historyKeepsOnlyTheTenMostRecentAccounts() throws InterruptedException {
		// Twelve logins against a limit of ten: the two oldest, user1 and user2, are dropped,
		// leaving user12 first and user3 last.
		for (int i = 1; i <= 12; i++) {
			login("user" + i);
		}
		List<String> accounts = LoginCacheThread.getUserCacheList();
		assertEquals(10, accounts.size());
		assertEquals("user12", accounts.get(0));
		assertEquals("user3", accounts.get(9));
		assertTrue(accounts.stream().noneMatch(a -> a.equals("user1") || a.equals("user2")));
	}
}
