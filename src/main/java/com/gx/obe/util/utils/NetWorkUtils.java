/*
 * Reports whether a URL answers an HTTP request with a 2xx status within 5-second connect and read
 * limits. A malformed URL or any other I/O failure counts as unreachable.
 */
package com.gx.obe.util.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具
 */
public class NetWorkUtils {

	/** 地址能否连通：HTTP 请求得到 2xx 应答 */
	public static boolean isConnNet(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			conn.disconnect();
			return code >= 200 && code < 300;
		} catch (IOException e) {
			return false;
		}
	}
}
