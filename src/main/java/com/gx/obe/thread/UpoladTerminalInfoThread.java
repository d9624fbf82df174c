/*
 * Creates a login record for the current user in Constants.USER with this terminal's system type,
 * IP, certificate sequence, evaluation room and time, through UserLoginRecordService.login. On
 * success the record id is stored on the user and the global login status flag is set. On failure
 * only an error is logged.
 */
package com.gx.obe.thread;

import com.gx.obe.OnStartInit;
import com.gx.obe.application.SysetmStatus;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.security.CertValidator;
import com.gx.security.SystemTool;
import com.gx.utils.NowTimeUtils;

import org.apache.log4j.Logger;

/**
 * 登记本终端的登录信息：写入登录记录，退出时按该记录注销
 */
public class UpoladTerminalInfoThread extends Thread {

	private static final Logger LOG = Logger.getLogger(UpoladTerminalInfoThread.class);

	@Override
	public void run() {
		AuthUser user = Constants.USER;
		// Without a logged-in user there is nothing to record.
		if (user == null) {
			return;
		}
		AuthLoginRecordEntity loginRecord = new AuthLoginRecordEntity();
		loginRecord.setUserId(user.getId());
		loginRecord.setUserAccount(user.getUserAccount());
		loginRecord.setSystemType(OnStartInit.SYSTEM_TYPE);
		loginRecord.setIp(SystemTool.getIp());
		loginRecord.setMac(CertValidator.getInstance().getSequence());
		loginRecord.setEvaluationRoomId(Constants.CUR_EVALUATION_ROOM_ID);
		loginRecord.setLoginTime(NowTimeUtils.getNowDate());
		if (new UserLoginRecordService().login(loginRecord)) {
			// getId is read after login returns, so it carries whatever id the service set on the
			// record.
			user.setLoginRecordId(loginRecord.getId());
			SysetmStatus.USER_LOGINS_TATUS = true;
		} else {
			LOG.error("写入登录记录失败：" + user.getUserAccount());
		}
	}
}
