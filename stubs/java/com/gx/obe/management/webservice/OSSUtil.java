/*
 * Joins the ossUrl base and percent-encoded key segments; contacts no storage service.
 */
package com.gx.obe.management.webservice;

import com.gx.obe.config.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 替身：对象存储（OSS）SDK 的工具类。真正的 SDK 为对象生成带签名的下载地址；
 * 这里不连对象存储，只把对象键接在配置项 ossUrl（默认 http://127.0.0.1:1990/oss/）之后。
 */
public class OSSUtil {

	/** 对象（键如 result/项目主键/文件名）的下载地址 */
	public static URL fileDownload(String key) throws IOException {
		String baseUrl = PropertiesUtils.getProperty("ossUrl", "http://127.0.0.1:1990/oss/");
		StringBuilder url = new StringBuilder(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
		for (String part : key.replace(File.separatorChar, '/').split("/")) {
			if (!part.isEmpty()) {
				url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		return new URL(url.toString());
	}
}
