/*
 * JUnit extension that starts a local PlatformServer on a free port before a test class's own
 * setup and stops it after the class, serving data from stubs/platform and writing uploads to a
 * new temporary directory. Once the server is running, its address is written to
 * transactionServerUrl so code reading that property reaches it; TestEnv.init runs first so the
 * property lands under the test product root.
 */
package com.gx.obe;

import com.gx.obe.config.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import stub.platform.PlatformServer;

/**
 * 测试用的交易平台：测试类开始前（在它的 @BeforeAll 之前）准备测试环境（TestEnv.init），在空闲端口上启动替身
 * （数据来自 stubs/platform，上传的文件放到临时目录），程序的交易平台地址（transactionServerUrl）指向它；测试类结束后停止。
 * 用法：{@code @RegisterExtension static final TestPlatform platform = new TestPlatform();}
 */
public class TestPlatform implements BeforeAllCallback, AfterAllCallback {

	private PlatformServer server;

	@Override
	public void beforeAll(ExtensionContext context) throws IOException {
		TestEnv.init();
		server = new PlatformServer(new File("stubs/platform"), 0, Files.createTempDirectory("platform-upload").toFile());
		server.start();
		// The port is only known after start, because 0 asks for any free port.
		PropertiesUtils.setPropertyValue("transactionServerUrl", "http://127.0.0.1:" + server.getPort() + "/");
	}

	@Override
	public void afterAll(ExtensionContext context) {
		server.stop();
	}

	/** 替身监听的端口 */
	public int getPort() {
		return server.getPort();
	}
}
