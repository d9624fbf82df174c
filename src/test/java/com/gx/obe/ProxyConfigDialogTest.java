/*
 * Tests that ProxyConfigDialog saves proxy settings and that applyProxyConfig turns them into JVM
 * system properties that HttpURLConnection then uses. save fills the dialog through the
 * caption-based helpers of ConfigDialogTest and clicks save; applyProxyConfig must be called
 * separately afterwards before new connections see the change. One test runs a local HttpServer
 * acting as a proxy that demands Basic credentials; the other checks that the http and https proxy
 * host properties are set and then removed.
 */
package com.gx.obe;

import static com.gx.obe.ConfigDialogTest.click;
import static com.gx.obe.ConfigDialogTest.find;
import static com.gx.obe.ConfigDialogTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 代理设置：保存后，启动时按配置经代理服务器（带认证）访问网络；关闭代理后直接访问
 */
public class ProxyConfigDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private static ProxyConfigDialog save(boolean enable, String host, String port, String user, String password) {
		ProxyConfigDialog dialog = new ProxyConfigDialog(new Shell(Display.getDefault()));
		dialog.create();
		Shell shell = dialog.getShell();
		((Button) find(shell, "使用代理服务器")).setSelection(enable);
		text(shell, "代理服务器地址：").setText(host);
		text(shell, "端口：").setText(port);
		text(shell, "用户名：").setText(user);
		text(shell, "密码：").setText(password);
		click(find(shell, "保存"));
		return dialog;
	}

	@Test
	void savedProxyIsUsedWithItsAccount() throws Exception {
		// 要求认证的代理服务器：记下收到的请求地址
		final List<String> requests = new ArrayList<String>();
		// Basic followed by Base64 of user:password encoded as UTF-8, so the non-ASCII password
		// only matches if the client encodes its credentials in UTF-8.
		final String expected = "Basic " + Base64.getEncoder().encodeToString("proxyuser:代理密码".getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the OS pick a free port, read back with getAddress().getPort() when the
		// settings are saved.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// Without the right Proxy-Authorization header the server answers 407 with a Basic
			// challenge declaring charset UTF-8, and records nothing; the client must retry with
			// credentials to get through.
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\", charset=\"UTF-8\"");
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
				return;
			}
			requests.add(exchange.getRequestURI().toString());
			byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		proxy.start();
		try {
			ProxyConfigDialog dialog = save(true, "127.0.0.1", String.valueOf(proxy.getAddress().getPort()), "proxyuser",
					"代理密码");
			assertTrue(dialog.isSaveSuccess());

			ProxyConfigDialog.applyProxyConfig();

			// The host name need not resolve: a request sent through an HTTP proxy carries the
			// full absolute URL in its request line, which is what the server records.
			HttpURLConnection conn = (HttpURLConnection) new URL("http://platform.obe.test/ping").openConnection();
			assertEquals(200, conn.getResponseCode());
			try (InputStream in = conn.getInputStream()) {
				assertEquals("ok", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// Exactly one recorded request: the authenticated request got through once and any 407
			// attempt left no entry.
			assertEquals(List.of("http://platform.obe.test/ping"), requests);
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	void turningProxyOffClearsIt() {
		// Empty user name and password: the proxy host is still applied, without credentials.
		save(true, "10.0.0.1", "3128", "", "");
		ProxyConfigDialog.applyProxyConfig();
		assertEquals("10.0.0.1", System.getProperty("http.proxyHost"));

		ProxyConfigDialog dialog = save(false, "10.0.0.1", "3128", "", "");
		ProxyConfigDialog.applyProxyConfig();

		assertTrue(dialog.isSaveSuccess());
		// Turning the proxy off must remove both the http and https host properties, not merely
		// stop setting them.
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("https.proxyHost"));
	}
}
