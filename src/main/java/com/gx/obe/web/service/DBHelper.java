/*
 * Holds one lazily created H2 connection pool shared by all callers and hands out connections from
 * it.
 */
package com.gx.obe.web.service;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * 数据库连接：H2，地址、用户、密码取自 config.properties（jdbc.url 中的 ${PRODUCT_ROOT} 换成产品根目录）；
 * 系统属性 obe.jdbc.url 可另指一个数据库（测试用）。
 */
public class DBHelper {

	/**
	 * Built on the first getConnection call and kept from then on, so URL or credential changes
	 * after that call have no effect.
	 */
	private static JdbcConnectionPool pool;

	/**
	 * synchronized so that two concurrent first calls cannot each create a pool.
	 */
	public static synchronized Connection getConnection() throws SQLException {
		if (pool == null) {
			String url = System.getProperty("obe.jdbc.url", PropertiesUtils.getProperty("jdbc.url",
					"jdbc:h2:${PRODUCT_ROOT}db/obe;AUTO_SERVER=TRUE"));
			// Backslashes in the product root are turned into forward slashes before being
			// substituted into the URL.
			url = url.replace("${PRODUCT_ROOT}", FileConstants.PRODUCT_ROOT.replace('\\', '/'));
			pool = JdbcConnectionPool.create(url, PropertiesUtils.getProperty("jdbc.user", "obe"),
					PropertiesUtils.getProperty("jdbc.password", "obe"));
		}
		return pool.getConnection();
	}
}
