/*
 * Writes one info line to the class's own log4j logger, naming the screen class that was opened.
 */
package com.gx.obe.util.utils;

import org.apache.log4j.Logger;

/**
 * 日志工具
 */
public class LogUtils {

	/** 记录打开了哪个界面（类） */
	public static void logClass(Class<?> clazz) {
		Logger.getLogger(clazz).info("打开：" + clazz.getName());
	}
}
