/*
 * Checks the login-time version check. Each test starts an HTTP server on a free local port that
 * serves /version/. It points the client's obeWebServerUrl and obeWebServerPort properties at that
 * server. The test sets the client "version" property, runs CheckUpdateThread to completion and
 * inspects what the listener received. The handler records each version it was asked about, and
 * the listener stores its five arguments in `answer`. The last test points the port at a closed
 * socket to show the listener is still called.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.CheckUpdateVersionListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 登录时检查新版本：CheckUpdateThread 询问评标服务端的 version/，把结果交给监听器
 */
public class CheckUpdateThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Created per test by startServer and stopped after each test.
	 */
	private HttpServer server;

	/** 服务端收到的客户端版本 */
	private final List<String> askedVersions = new ArrayList<String>();

	/** 结果：version, forceUpdate, downUrl, fileSize, memo */
	private Object[] answer;

	/** 发布 V4.1 的服务端：客户端版本不同于 V4.1 时给出下载地址 */
	private void startServer() throws Exception {
		// Port 0 makes the OS choose a free port, which is read back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version/", exchange -> {
			// Takes the client version by removing "version=" from the query, so "version=V4.0"
			// yields "V4.0".
			String version = exchange.getRequestURI().getQuery().replace("version=", "");
			askedVersions.add(version);
			// The download URL is empty only for a client already on V4.1.
			String downUrl = "V4.1".equals(version) ? ""
					: "http://127.0.0.1:" + server.getAddress().getPort() + "/download/obe-V4.1.zip";
			byte[] body = ("{\"status\":true,\"data\":{\"version\":\"V4.1\",\"forceUpdate\":true,\"downUrl\":\""
					+ downUrl + "\",\"fileSize\":2048,\"memo\":\"修正评标报告\"}}").getBytes(StandardCharsets.UTF_8);
			// The content length is the exact byte count of the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Sends the client's requests to this server instead of a configured one.
		PropertiesUtils.setPropertyValue("obeWebServerUrl", "127.0.0.1");
		PropertiesUtils.setPropertyValue("obeWebServerPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** 像登录窗口那样启动并等待检查结束 */
	private void check() {
		// fileSize arrives as a long and is boxed to Long, which is why the tests compare it with
		// 2048L.
		CheckUpdateThread thread = new CheckUpdateThread(new CheckUpdateVersionListener() {
			@Override
			public void updateVersion(String version, boolean forceUpdate, String downUrl, long fileSize, String memo) {
				answer = new Object[] { version, forceUpdate, downUrl, fileSize, memo };
			}
		});
		thread.start();
		thread.join();
	}

	@Test
	void olderClientGetsDownloadUrl() throws Exception {
		startServer();
		PropertiesUtils.setPropertyValue("version", "V4.0");

		check();

		assertEquals(List.of("V4.0"), askedVersions);
		assertEquals("V4.1", answer[0]);
		assertEquals(true, answer[1]);
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/download/obe-V4.1.zip", answer[2]);
		assertEquals(2048L, answer[3]);
		assertEquals("修正评标报告", answer[4]);
	}

	@Test
	void sameVersionGetsEmptyUrl() throws Exception {
		startServer();
		PropertiesUtils.setPropertyValue("version", "V4.1");

		check();

		assertEquals(List.of("V4.1"), askedVersions);
		assertEquals("", answer[2]);
	}

	@Test
	void serverDownStillCallsListenerWithoutUrl() throws Exception {
		// Opening and then closing a socket on port 0 leaves a port with nothing listening, so the
		// connection is refused.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		PropertiesUtils.setPropertyValue("obeWebServerPort", String.valueOf(freePort));
		PropertiesUtils.setPropertyValue("version", "V4.0");

		check();

		assertTrue(answer != null, "连接失败时也要通知监听器，登录才能继续");
		assertEquals("V4.0", answer[0]);
		// On failure, forceUpdate is false and the URL is empty, while the version is the client's
		// own.
		assertFalse((Boolean) answer[1]);
		assertEquals("", answer[2]);
	}
}
