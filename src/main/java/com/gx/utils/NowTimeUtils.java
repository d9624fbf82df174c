/*
 * Takes the current time from com.gx.security.NowTimeUtils and derives a timestamp text and the
 * weekday name from it.
 */
package com.gx.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具。当前时间只有一个来源：{@link com.gx.security.NowTimeUtils}。
 */
public final class NowTimeUtils {

	private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private NowTimeUtils() {
	}

	/** 当前时间，与授权校验所用的时间相同。 */
	public static Date getNowDate() {
		return com.gx.security.NowTimeUtils.getNowDate();
	}

	/** 当前时间的文字：yyyy-MM-dd HH:mm:ss */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getNowDate());
	}

	/** 今天是星期几，如“星期一” */
	public static String getWeakDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getNowDate());
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives the index:
		// Monday, 2, gives index 1, 星期一.
		return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
