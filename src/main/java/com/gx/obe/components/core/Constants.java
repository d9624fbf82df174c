/*
 * Mutable static runtime settings and the logged-in user, shared across the program, plus a helper
 * that builds service URLs from config values.
 */
package com.gx.obe.components.core;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.web.entity.auth.AuthUser;

/**
 * 运行期常量与当前登录信息
 */
public class Constants {

	/** 当前登录用户 */
	public static AuthUser USER;

	/** 本机所在评标室 */
	public static String CUR_EVALUATION_ROOM_ID;

	/** 表格行高 */
	public static int ROW_HIGHT = 30;

	/** 分数保留的小数位数 */
	public static int SCORE_SCALE = 2;

	/** 是否匿名显示投标人 */
	public static boolean SHOW_ANONYMOUS = false;

	/** 评标服务端的地址：obeWebServerUrl 与端口 obeWebServerPort */
	public static String getServiceUrl(String path) {
		return "http://" + PropertiesUtils.getProperty("obeWebServerUrl", "127.0.0.1") + ":"
				+ PropertiesUtils.getProperty("obeWebServerPort", "1986") + "/" + path;
	}
}
