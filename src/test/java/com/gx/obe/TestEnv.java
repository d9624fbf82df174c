/*
 * init runs once per JVM under a lock: it points obe.productRoot at a new temporary directory and
 * then runs OnStartInit.initSystemConfig, so later calls from test classes or TestPlatform do
 * nothing.
 */
package com.gx.obe;

import java.io.IOException;
import java.nio.file.Files;

/**
 * 测试环境：每个测试类（各在自己的 JVM 中）用一个新的产品根目录，其中有新建的数据库与初始数据。
 * 须在任何程序类读取 FileConstants 之前调用。
 */
public class TestEnv {

	private static boolean ready;

	public static synchronized void init() {
		if (!ready) {
			try {
				System.setProperty("obe.productRoot", Files.createTempDirectory("obe-test").toString());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			OnStartInit.initSystemConfig("00");
			ready = true;
		}
	}
}
