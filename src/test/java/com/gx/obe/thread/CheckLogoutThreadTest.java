/*
 * Checks the logout watcher that polls a user's login record. A helper writes a login record and
 * returns an AuthUser carrying that record's id. The thread watches that id and increments a
 * counter through its callback. The first test deletes the account's records and logs in again,
 * expecting exactly one notification. The second renames the table so queries fail, expecting
 * none.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.UserLoginRecordService;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 强制下线：同一账号在别处登录（LoginDialog.isLogining 删除旧的登录记录）时通知主窗口一次
 */
public class CheckLogoutThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Account and user id are both set to the given account, and the returned user holds the id of
	 * the record just written.
	 */
	private static AuthUser login(String account) {
		AuthLoginRecordEntity record = new AuthLoginRecordEntity();
		record.setUserId(account);
		record.setUserAccount(account);
		record.setSystemType("00");
		record.setIp("127.0.0.1");
		record.setLoginTime(new Date());
		new UserLoginRecordService().login(record);
		AuthUser user = new AuthUser();
		user.setId(account);
		user.setUserAccount(account);
		user.setLoginRecordId(record.getId());
		return user;
	}

	@Test
	void firesOnceWhenAnotherLoginDeletesTheRecord() throws Exception {
		AuthUser user = login("admin");
		AtomicInteger count = new AtomicInteger();
		CheckLogoutThread thread = new CheckLogoutThread(user, "00", count::incrementAndGet);
		thread.start();
		try {
			// Gives the thread time to poll while its record still exists.
			Thread.sleep(4000);
			assertEquals(0, count.get(), "登录记录还在时不应下线");
			//另一处登录同一账号：删除旧记录后写入新记录
			new UserLoginRecordService().deleteAccountByLoginInfo("admin", "00");
			login("admin");
			// Polls up to 80 × 100 ms, i.e. 8 seconds, and stops at the first notification.
			for (int i = 0; i < 80 && count.get() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, count.get());
			// Waits again with a new record present, to prove the count stays at one.
			Thread.sleep(4000);
			assertEquals(1, count.get(), "只通知一次");
		} finally {
			// Stopped in finally, so the watcher does not outlive a failed assertion.
			thread.stop();
		}
	}

	@Test
	void queryFailureIsNotALogout() throws Exception {
		AuthUser user = login("worker");
		AtomicInteger count = new AtomicInteger();
		CheckLogoutThread thread = new CheckLogoutThread(user, "00", count::incrementAndGet);
		thread.start();
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// Renaming the table makes every query on it fail without deleting the record.
			st.execute("alter table auth_login_record rename to auth_login_record_away");
			try {
				Thread.sleep(4000);
				assertEquals(0, count.get(), "查不到表（数据库出错）不算被别处登录");
			} finally {
				// The table is renamed back in finally, so later tests find it.
				st.execute("alter table auth_login_record_away rename to auth_login_record");
			}
		} finally {
			thread.stop();
		}
	}
}
