/*
 * Polls in a daemon thread whether this session's login record still exists, and tells the
 * listener once when it is gone. start launches at most one live thread. stop clears running and
 * wakes the wait, so the loop ends without an interrupt. run waits INTERVAL milliseconds on this
 * object's monitor, then counts the record; a count of 0 ends the loop and calls loginout.
 */
package com.gx.obe.thread;

import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserLoginRecordService;

import org.apache.log4j.Logger;

/**
 * 检测登出：每隔几秒查一次本次登录的记录（登录时写入 auth_login_record），
 * 同一账号在别处登录时会删除这条记录，这时通知一次监听并结束
 */
public class CheckLogoutThread implements Runnable {

	private static final Logger LOG = Logger.getLogger(CheckLogoutThread.class);

	/** 检测的间隔（毫秒） */
	private static final long INTERVAL = 3000;

	private final AuthUser user;

	/** 登录的系统：00 评标管理 */
	private final String systemType;

	private final LogoutListener listener;

	private final UserLoginRecordService userLoginRecordService = new UserLoginRecordService();

	private volatile boolean running;

	private Thread thread;

	public CheckLogoutThread(AuthUser user, String systemType, LogoutListener listener) {
		this.user = user;
		this.systemType = systemType;
		this.listener = listener;
	}

	public synchronized void start() {
		// A second start while the thread is alive does nothing; after the loop has ended, start
		// creates a fresh thread.
		if (thread != null && thread.isAlive()) {
			return;
		}
		running = true;
		thread = new Thread(this, "CheckLogoutThread");
		thread.setDaemon(true);
		thread.start();
	}

	/** 停止检测（不中断线程：中断会关掉 H2 正在读写的文件通道） */
	public synchronized void stop() {
		running = false;
		notifyAll();
	}

	@Override
	public void run() {
		while (running) {
			synchronized (this) {
				try {
					// wait needs this object's monitor, and it lets stop's notifyAll cut the 3000
					// ms pause short.
					wait(INTERVAL);
				} catch (InterruptedException e) {
					break;
				}
			}
			//查询失败（-1）时不算登出，下次再查
			if (running && user.getLoginRecordId() != null && userLoginRecordService.getLoginRecordCount(user.getLoginRecordId(), systemType) == 0) {
				running = false;
				LOG.info("账号 " + user.getUserAccount() + " 已在别处登录，本次登录被注销");
				listener.loginout();
			}
		}
	}

	/** 登出的监听 */
	public interface LogoutListener {
		void loginout();
	}
}
