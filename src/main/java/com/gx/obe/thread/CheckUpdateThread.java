/*
 * Asks the evaluation server for the newest version and reports to the listener whether or not the
 * check works. run sends the configured client version, V4.0 when unset, to version/ and reads
 * status and data from the JSON reply. On a bad reply or an exception, it falls back to the
 * client's own version, no forced update and an empty download URL. get does the plain HTTP GET
 * with timeouts and returns the body as UTF-8 text.
 */
package com.gx.obe.thread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.common.widget.thread.MyThread;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.CheckUpdateVersionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * 检查新版本：用本客户端的版本（配置 version）询问评标服务端的 version/，把结果交给监听器。
 * 连接失败或应答有误时，以空的下载地址通知监听器，登录照常进行。
 */
public class CheckUpdateThread extends MyThread {

	private static final Logger LOG = Logger.getLogger(CheckUpdateThread.class);

	private CheckUpdateVersionListener listener;

	public CheckUpdateThread(CheckUpdateVersionListener listener) {
		this.listener = listener;
	}

	public void run() {
		String clientVersion = PropertiesUtils.getProperty("version", "V4.0");
		String version = clientVersion;
		boolean forceUpdate = false;
		String downUrl = "";
		long fileSize = 0;
		String memo = "";
		try {
			String url = Constants.getServiceUrl("version/?version="
					+ URLEncoder.encode(clientVersion, "UTF-8"));
			JSONObject result = JSON.parseObject(get(url));
			// All three conditions must hold; a reply with status false only logs its msg and
			// keeps the default values.
			if (result != null && result.getBooleanValue("status") && result.getJSONObject("data") != null) {
				JSONObject data = result.getJSONObject("data");
				version = data.getString("version");
				forceUpdate = data.getBooleanValue("forceUpdate");
				// A null downUrl or memo becomes an empty string, so the listener never receives
				// null for these.
				downUrl = data.getString("downUrl") == null ? "" : data.getString("downUrl");
				fileSize = data.getLongValue("fileSize");
				memo = data.getString("memo") == null ? "" : data.getString("memo");
			} else {
				LOG.warn("检查新版本失败：" + (result == null ? "无应答" : result.getString("msg")));
			}
		} catch (Exception e) {
			LOG.warn("检查新版本失败：" + e.getMessage());
			// Restores the values a partly read reply may already have changed before the
			// exception.
			version = clientVersion;
			forceUpdate = false;
			downUrl = "";
		}
		listener.updateVersion(version, forceUpdate, downUrl, fileSize, memo);
	}

	/** GET 请求，返回应答正文 */
	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 5 seconds to connect and 10 seconds per read limit how long an unreachable server can
		// delay the result.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			int code = conn.getResponseCode();
			// A status other than 200 becomes an IOException, which run turns into the fallback
			// result.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + "：" + url);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			// disconnect runs even when reading the body fails.
			conn.disconnect();
		}
	}
}
