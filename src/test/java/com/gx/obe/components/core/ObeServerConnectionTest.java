/*
 * Runs the ObeServer stub on a temporary data directory and points the client's obeWebServerPort
 * property at it. It then checks the URLs built by Constants.getServiceUrl. connection/ answers
 * only while the server runs, and version/ offers a download only to an older client, and only
 * once the advertised package file exists. Both tests share the one directory made in env, so a
 * file written there stays for any later test.
 */
package com.gx.obe.components.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.NetWorkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.obe.ObeServer;

/**
 * 评标服务端的 HTTP 地址（Constants.getServiceUrl）：登录窗口的连接检查与新版本检查，对 OBE 服务端替身
 */
public class ObeServerConnectionTest {

	private static File data;

	@BeforeAll
	static void env() throws IOException {
		com.gx.obe.TestEnv.init();
		data = Files.createTempDirectory("obe-server").toFile();
		// version.properties advertises V4.1 with the package update-V4.1.zip, which is not
		// created yet.
		new File(data, "update").mkdirs();
		Files.writeString(new File(data, "update/version.properties").toPath(),
				"version=V4.1\nforceUpdate=false\nfile=update-V4.1.zip\nmemo=修正若干问题\n", StandardCharsets.UTF_8);
	}

	private static ObeServer start() throws IOException {
		ObeServer server = new ObeServer(data, 0, 0, 0);
		server.start();
		// The port the server actually got is read back after start and stored, so every service
		// URL built afterwards goes to this instance.
		PropertiesUtils.setPropertyValue("obeWebServerPort", String.valueOf(server.getHttpPort()));
		return server;
	}

	/** 服务端在时 connection/ 连通，停掉后不通 */
	@Test
	void connectionCheck() throws IOException {
		ObeServer server = start();
		String url = Constants.getServiceUrl("connection/");
		assertTrue(NetWorkUtils.isConnNet(url));
		server.stop();
		assertFalse(NetWorkUtils.isConnNet(url));
	}

	/** 同一版本没有下载地址；较旧的版本在更新包放进去之后才有，且地址能下载到它 */
	@Test
	void versionGivesDownUrlOnlyForOlderClientWithPackage() throws IOException {
		ObeServer server = start();
		try {
			JSONObject same = version("V4.1");
			assertEquals("V4.1", same.getString("version"));
			assertEquals("", same.getString("downUrl"));
			// Before the package file exists, even an older client gets an empty downUrl.
			assertEquals("", version("V4.0").getString("downUrl"), "更新包不在时不给下载地址");

			byte[] zip = "PK-update".getBytes(StandardCharsets.UTF_8);
			Files.write(new File(data, "update/update-V4.1.zip").toPath(), zip);
			assertEquals("", version("V4.1").getString("downUrl"));
			// V4.10 is newer than V4.1 when the parts compare as numbers (10 > 1), so it gets no
			// download. V4.0.9 is older and gets the file's size and a URL serving the same bytes.
			assertEquals("", version("V4.10").getString("downUrl"), "版本按数字比较");
			JSONObject older = version("V4.0.9");
			assertEquals(zip.length, older.getIntValue("fileSize"));
			try (InputStream in = new URL(older.getString("downUrl")).openStream()) {
				assertArrayEquals(zip, in.readAllBytes());
			}
		} finally {
			server.stop();
		}
	}

	private static JSONObject version(String version) throws IOException {
		try (InputStream in = new URL(Constants.getServiceUrl("version/?version=" + version)).openStream()) {
			JSONObject answer = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// Every answer must carry status true; callers read only its data object.
			assertTrue(answer.getBooleanValue("status"));
			return answer.getJSONObject("data");
		}
	}
}
