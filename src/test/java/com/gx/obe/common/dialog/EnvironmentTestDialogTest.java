/*
 * Tests the environment-check dialog. A local HTTP server on a free port answers the connection
 * check, and the dialog runs its checks while the test pumps events; each row must then report
 * normal. After closing, the saved config file must hold the flag read on the next login.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiTexts;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 运行环境检测：各项结果，关闭后不再自动打开
 */
public class EnvironmentTestDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 检测项一行：状态：结果 */
	private static String row(Control control, String item) {
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			// A row is three adjacent labels (item, status, result), so a match is only sought
			// where two siblings follow. For example, 数据库, 正常, 可以访问 gives 正常：可以访问.
			for (int i = 0; i < children.length - 2; i++) {
				if (children[i] instanceof Label && item.equals(((Label) children[i]).getText())) {
					return ((Label) children[i + 1]).getText() + "：" + ((Label) children[i + 2]).getText();
				}
			}
			// Otherwise each child is searched in order and the first hit wins; null means no such
			// row anywhere below.
			for (Control child : children) {
				String found = row(child, item);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void showsEachCheckAndIsNotShownAgain() throws Exception {
		// Port 0 lets the system choose a free port, which is then stored as obeWebServerPort.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/connection/", exchange -> {
			// Status 200 with length -1 sends no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		PropertiesUtils.setPropertyValue("obeWebServerPort", String.valueOf(server.getAddress().getPort()));
		try {
			Display display = Display.getDefault();
			EnvironmentTestDialog dialog = new EnvironmentTestDialog(new Shell(display), SWT.NO_TRIM);
			dialog.create();
			long deadline = System.currentTimeMillis() + 15000;
			// Waits until no row says checking and the directory row says read-write, or until 15
			// seconds pass. Sleeping only when no event was pending keeps the loop from spinning.
			while ((UiTexts.labels(dialog.getShell()).contains("检测中")
					|| !UiTexts.labels(dialog.getShell()).contains("可读写")) && System.currentTimeMillis() < deadline) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			assertEquals("正常：已连接 http://127.0.0.1:" + server.getAddress().getPort() + "/connection/",
					row(dialog.getShell(), "评标服务端连接"));
			assertEquals("正常：可以访问", row(dialog.getShell(), "数据库"));
			assertEquals("正常：" + FileConstants.PRODUCT_ROOT + " 可读写", row(dialog.getShell(), "产品目录"));

			dialog.close();
		} finally {
			server.stop(0);
		}

		Properties saved = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(FileConstants.PRODUCT_ROOT + "config.properties"),
				StandardCharsets.UTF_8)) {
			saved.load(in);
		}
		assertEquals("01", saved.getProperty("ENVIRONMENT"), "关闭后登录窗口不再自动打开运行环境检测");
	}
}
