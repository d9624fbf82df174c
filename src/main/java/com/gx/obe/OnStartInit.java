/*
 * Static startup hooks. initSystemConfig records the system type, applies the proxy settings and
 * creates the temp folder. It also writes the bundled license public key if none exists and builds
 * the database. initPluginId stores the id that AboutDialog uses to look up the bundle version.
 * Both values live in public static fields that other classes read.
 */
package com.gx.obe;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.web.service.DBHelper;
import com.gx.tools.ca.CAEngineFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 启动时的初始化：产品目录、授权公钥、数据库结构与初始数据、插件标识、驱动
 */
public class OnStartInit {

	private static final Logger LOG = Logger.getLogger(OnStartInit.class);

	/** 正在运行的插件 */
	public static String PLUGIN_ID;

	/** 当前系统：00 评标管理，01 专家评标 */
	public static String SYSTEM_TYPE;

	public static void initSystemConfig(String systemType) {
		SYSTEM_TYPE = systemType;
		// Applies the saved proxy settings before the rest of this method runs.
		ProxyConfigDialog.applyProxyConfig();
		new File(FileConstants.TEMP_FOLDER).mkdirs();
		File pubKey = new File(FileConstants.LICENSE_PUBKEY_PATH);
		// The key is copied from the classpath only when the file is absent, so an existing key
		// file is kept as is.
		if (!pubKey.exists()) {
			pubKey.getParentFile().mkdirs();
			try (InputStream in = OnStartInit.class.getResourceAsStream("/license.pub")) {
				Files.copy(in, pubKey.toPath());
			} catch (IOException e) {
				LOG.error("写入授权公钥失败", e);
			}
		}
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// schema.sql runs on every start, while data.sql runs only when auth_role has no rows,
			// so seed data is loaded once. A SQLException at any step is logged, and startup
			// continues.
			st.execute("runscript from 'classpath:/db/schema.sql' charset 'UTF-8'");
			try (ResultSet rs = st.executeQuery("select count(*) from auth_role")) {
				if (rs.next() && rs.getInt(1) == 0) {
					st.execute("runscript from 'classpath:/db/data.sql' charset 'UTF-8'");
				}
			}
		} catch (SQLException e) {
			LOG.error("初始化数据库失败", e);
		}
	}

	public static void initPluginId(String pluginId) {
		PLUGIN_ID = pluginId;
	}

	/** 安装所选 CA 的驱动 */
	public static void installDriver() {
		CAEngineFactory.installDriver();
	}
}
