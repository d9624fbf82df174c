/*
 * Checks the login record that UpoladTerminalInfoThread writes after a successful login, read back
 * through UserLoginRecordService. The record's id must equal the login record id held on
 * Constants.USER. It must also carry the IP, the certificate sequence as mac, the room from
 * Constants.CUR_EVALUATION_ROOM_ID and the login time. Logout must remove the record only when it
 * is given that same record id. A second test deletes the record, logs in again and expects a new
 * record with a different id.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.UserLogin;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.security.CertValidator;
import com.gx.utils.NowTimeUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpoladTerminalInfoThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final UserLoginRecordService recordService = new UserLoginRecordService();

	/**
	 * The room id is set before the thread starts because the record stores it. join makes the
	 * record exist before any assertion reads it.
	 */
	private void loginAdmin() throws InterruptedException {
		assertTrue(new UserLogin().loginUser("admin", "123456").isStatus());
		Constants.CUR_EVALUATION_ROOM_ID = "ROOM_1";
		Thread thread = new UpoladTerminalInfoThread();
		thread.start();
		thread.join();
	}

	@Test
	void loginRecordIsWrittenAndLogoutRemovesIt() throws InterruptedException {
		// Taken before the login. The check at the end allows 1000 ms of slack between this clock
		// reading and the stored login time.
		long before = NowTimeUtils.getNowDate().getTime();
		loginAdmin();
		String recordId = Constants.USER.getLoginRecordId();
		assertNotNull(recordId);

		// LoginDialog.isLogining 读这条记录：登录时间（24 小时规则）与 IP
		AuthLoginRecordEntity record = recordService.getAccountByLoginInfo("admin", "00");
		assertEquals(recordId, record.getId());
		assertEquals("admin", record.getUserId());
		assertNotNull(record.getIp());
		assertEquals(CertValidator.getInstance().getSequence(), record.getMac());
		assertEquals("ROOM_1", record.getEvaluationRoomId());
		assertTrue(record.getLoginTime().getTime() >= before - 1000);
		// The same user under the second key "01" has no record, so lookups depend on both
		// arguments.
		assertNull(recordService.getAccountByLoginInfo("admin", "01"));

		// ManagementApplication 退出时按本次的记录注销；别的记录号注销不掉
		assertFalse(recordService.logout("admin", "00", "other", "admin"));
		assertNotNull(recordService.getAccountByLoginInfo("admin", "00"));
		assertTrue(recordService.logout("admin", "00", recordId, "admin"));
		assertNull(recordService.getAccountByLoginInfo("admin", "00"));
	}

	@Test
	void takingOverDeletesTheOldSessionRecord() throws InterruptedException {
		loginAdmin();
		String oldRecordId = Constants.USER.getLoginRecordId();
		// 另一处登录时，LoginDialog 确认后删除旧记录，再写入新记录
		assertTrue(recordService.deleteAccountByLoginInfo("admin", "00"));
		assertNull(recordService.getAccountByLoginInfo("admin", "00"));
		loginAdmin();
		AuthLoginRecordEntity record = recordService.getAccountByLoginInfo("admin", "00");
		assertEquals(Constants.USER.getLoginRecordId(), record.getId());
		assertFalse(oldRecordId.equals(record.getId()));
		// Logging out at the end leaves no record under this key.
		assertTrue(recordService.logout("admin", "00", record.getId(), "admin"));
	}
}
