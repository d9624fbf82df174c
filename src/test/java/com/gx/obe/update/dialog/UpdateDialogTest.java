/*
 * Checks UpdateDialog's static download and unzip helpers, and its rule for closing a forced
 * update, against a local HttpServer. Before all tests, an update zip is built in memory and
 * served under /download/. The /version/ path answers with JSON announcing a forced V4.1 update,
 * the download URL, the zip's size and the memo text. The server's port is written to the
 * obeWebServerPort property so that the dialog's version request reaches it. The server stops
 * after all tests.
 */
package com.gx.obe.update.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiTexts;
import com.gx.obe.config.utils.PropertiesUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 版本更新：下载更新包、核对大小、解压到 plugins 目录；必须更新而未更新时退出
 */
public class UpdateDialogTest {

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		startServer();
	}

	private static HttpServer server;

	/** 更新包：一个插件 jar 与一个子目录中的文件 */
	private static byte[] zip;

	/** 测试用的评标服务端：发布必须更新的 V4.1 与它的更新包 */
	private static void startServer() throws Exception {
		// Two entries, one of them under lib/, so unzip must recreate a subdirectory as well as a
		// top-level file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("com.gx.obe.management_4.1.0.jar"));
			out.write("新版本的插件".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("lib/readme.txt"));
			out.write("说明".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		// The bytes are fixed before the server starts, so both handlers can use zip.length for
		// the Content-Length header and for fileSize.
		zip = bytes.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/download/", exchange -> {
			// With a positive length, HttpServer sends a fixed Content-Length, so exactly
			// zip.length bytes must be written.
			exchange.sendResponseHeaders(200, zip.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip);
			}
		});
		server.createContext("/version/", exchange -> {
			// The body is built on each request and calls url(), which reads the bound port.
			// fileSize equals the real zip size, so a correct download passes the size check.
			byte[] body = ("{\"status\":true,\"data\":{\"version\":\"V4.1\",\"forceUpdate\":true,\"downUrl\":\""
					+ url() + "\",\"fileSize\":" + zip.length + ",\"memo\":\"必须更新\"}}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Set only after start, once the bound port is known.
		PropertiesUtils.setPropertyValue("obeWebServerPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	private static String url() {
		// The last path segment, obe-management-V4.1.zip, is the file name that download is
		// expected to save under.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/download/obe-management-V4.1.zip";
	}

	@Test
	void downloadsCheckedPackageAndExtractsIntoPlugins() throws Exception {
		File updateFolder = Files.createTempDirectory("update").toFile();
		File plugins = Files.createTempDirectory("plugins").toFile();
		List<Integer> progress = new ArrayList<Integer>();

		// The arguments are the URL, the expected byte count, the target folder and a callback
		// that receives percentages. progress::add keeps every percentage so the test can check
		// that the last one is 100.
		File file = UpdateDialog.download(url(), zip.length, updateFolder, progress::add);
		UpdateDialog.unzip(file, plugins);

		assertEquals(new File(updateFolder, "obe-management-V4.1.zip"), file);
		assertEquals(100, progress.get(progress.size() - 1));
		// Compares the extracted jar byte for byte with the content written into the zip entry.
		assertArrayEquals("新版本的插件".getBytes(StandardCharsets.UTF_8),
				Files.readAllBytes(new File(plugins, "com.gx.obe.management_4.1.0.jar").toPath()));
		assertTrue(new File(plugins, "lib/readme.txt").isFile());
	}

	@Test
	void packageOfWrongSizeIsRefused() throws Exception {
		File updateFolder = Files.createTempDirectory("update").toFile();

		// The expected size is 10 bytes larger than what the server sends. download must throw an
		// IOException whose message contains "不完整", and must not leave the partial file behind.
		IOException e = assertThrows(IOException.class,
				() -> UpdateDialog.download(url(), zip.length + 10, updateFolder, percent -> {
				}));

		assertTrue(e.getMessage().contains("不完整"), e.getMessage());
		assertFalse(new File(updateFolder, "obe-management-V4.1.zip").exists(), "不完整的更新包不能留下");
	}

	@Test
	void closingForcedUpdateWithoutInstallingExits() throws Exception {
		Display display = Display.getDefault();
		UpdateDialog dialog = new UpdateDialog(new Shell(display));
		// create builds the dialog without opening it modally. The loop below then dispatches
		// events until the label from the server's version appears or 10 s pass, and sleeps 10 ms
		// whenever no event is waiting.
		dialog.create();
		long deadline = System.currentTimeMillis() + 10000;
		while (!UiTexts.labels(dialog.getShell()).contains("发现新版本：V4.1") && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// "必须更新" is the memo sent by the /version/ handler. The label list is passed as the
		// failure message so that a failure shows what was actually displayed.
		assertTrue(UiTexts.labels(dialog.getShell()).contains("必须更新"), UiTexts.labels(dialog.getShell()));

		dialog.close();

		// Closing without installing must leave update type 1, which the assertion message ties to
		// the login window exiting the program.
		assertEquals(1, dialog.getUpdateType(), "必须更新而没有更新时，登录窗口应退出程序");
	}

}
