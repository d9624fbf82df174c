/*
 * Keeps the logged-in account's token fresh from one shared instance. startTask creates a daemon
 * Timer and runs a first refresh at once, and each run schedules the next with the delay
 * refreshToken returns. stopTask cancels the timer and clears the token; schedule does nothing
 * once timer is null, so the chain ends there.
 */
package com.gx.utils;

import com.alibaba.fastjson.JSONObject;
import com.gx.obe.components.core.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 登录后定时向评标服务端（token/）刷新当前账号的令牌：令牌过半有效期时刷新，失败时稍后重试
 */
public class RefreshTokenTask {

	private static final Logger LOG = Logger.getLogger(RefreshTokenTask.class);

	/** 刷新失败后重试的间隔（毫秒） */
	private static final long RETRY_DELAY = 30 * 1000;

	private static RefreshTokenTask refreshTokenTask;

	private Timer timer;

	/** 当前令牌 */
	private String token;

	private RefreshTokenTask() {
	}

	public static synchronized RefreshTokenTask getRefreshTokenTask() {
		if (refreshTokenTask == null) {
			refreshTokenTask = new RefreshTokenTask();
		}
		return refreshTokenTask;
	}

	/** 开始定时刷新（已开始时不重复） */
	public synchronized void startTask() {
		if (timer != null) {
			return;
		}
		// A daemon timer thread does not keep the application running at exit.
		timer = new Timer("RefreshToken", true);
		schedule(0);
	}

	/** 停止刷新 */
	public synchronized void stopTask() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		token = null;
	}

	private synchronized void schedule(long delay) {
		if (timer == null) {
			return;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Each run schedules the next one itself, so one timer carries a single chain of
				// refreshes.
				schedule(refreshToken());
			}
		}, delay);
	}

	/** 请求新令牌，返回到下次刷新的毫秒数 */
	private long refreshToken() {
		// Until a user is set, the task polls every 30 seconds instead of stopping.
		if (Constants.USER == null) {
			return RETRY_DELAY;
		}
		String url = Constants.getServiceUrl("token/");
		try {
			JSONObject result = JSONObject.parseObject(post(url, "userAccount="
					+ URLEncoder.encode(Constants.USER.getUserAccount(), "UTF-8")));
			JSONObject data = result == null ? null : result.getJSONObject("data");
			if (result != null && result.getBooleanValue("status") && data != null && data.getString("token") != null) {
				token = data.getString("token");
				long expiresIn = data.getLongValue("expiresIn");
				LOG.info("令牌已刷新，有效期 " + expiresIn + " 秒");
				// Refreshes at half the lifetime: expiresIn 7200 s gives 3,600,000 ms, while a
				// missing or short value such as 40 s gives 20,000 ms, raised to the 30,000 ms
				// floor.
				return Math.max(expiresIn * 1000 / 2, RETRY_DELAY);
			}
			LOG.warn("刷新令牌失败：" + (result == null ? "" : result.getString("msg")));
		} catch (IOException | RuntimeException e) {
			LOG.warn("刷新令牌失败：" + url + "，" + e);
		}
		return RETRY_DELAY;
	}

	private static String post(String url, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// An HTTP error status makes getInputStream throw an IOException, which refreshToken turns
		// into a retry.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
