/*
 * Formats dates, shifts a date by one of six units, and computes the start and end instants of
 * days, weeks and months relative to NowTimeUtils' current time. Each range method gets a fresh
 * Calendar from today() and moves it by whole days, weeks or months. It then sets the time of day
 * with begin or end, so no calendar state is shared between calls. timeSpan renders a millisecond
 * duration as text.
 */
package com.gx.obe.util.utils;

import com.gx.utils.NowTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：格式化、加减，及“今天、本周、本月”等查询区间的起止时间（以 NowTimeUtils 的当前时间为准，一周从星期一开始）
 */
public class DateUtils {

	/** 时间戳格式 */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** add 的类型：年 */
	private static final int YEAR = 1;
	/** add 的类型：月 */
	private static final int MONTH = 2;
	/** add 的类型：日 */
	private static final int DAY = 3;
	/** add 的类型：时 */
	private static final int HOUR = 4;
	/** add 的类型：分 */
	private static final int MINUTE = 5;
	/** add 的类型：秒 */
	private static final int SECOND = 6;

	/**
	 * 按格式输出日期，日期为空时返回 null
	 */
	public static String getFormat(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat is built per call because instances are not thread-safe; an
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按 yyyy-MM-dd HH:mm:ss 输出，日期为空时返回 null
	 */
	public static String getTimestampFormat(Date date) {
		return getFormat(date, TIMESTAMP_FORMAT);
	}

	/**
	 * 日期加减
	 * @param date 日期
	 * @param type 1 年，2 月，3 日，4 时，5 分，6 秒
	 * @param amount 加的数量，负数为减
	 */
	public static Date add(Date date, int type, int amount) {
		int field;
		// The type codes 1 to 6 map to Calendar fields; any other code throws, for example add(d,
		// 7, 1).
		switch (type) {
		case YEAR:
			field = Calendar.YEAR;
			break;
		case MONTH:
			field = Calendar.MONTH;
			break;
		case DAY:
			field = Calendar.DAY_OF_MONTH;
			break;
		case HOUR:
			field = Calendar.HOUR_OF_DAY;
			break;
		case MINUTE:
			field = Calendar.MINUTE;
			break;
		case SECOND:
			field = Calendar.SECOND;
			break;
		default:
			throw new IllegalArgumentException("不支持的日期类型：" + type);
		}
		Calendar calendar = Calendar.getInstance();
		// The input Date is left unchanged and a new Date is returned.
		calendar.setTime(date);
		// Calendar.add carries into larger fields and clamps the day, so adding 1 month to January
		// 31 gives the last day of February.
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/** 今天的开始 00:00:00.000 */
	public static Date getDayBegin() {
		return getDayBegin(0);
	}

	/** 今天前后第 days 天的开始 */
	public static Date getDayBegin(int days) {
		Calendar calendar = today();
		// A negative days value moves backwards; -1 gives yesterday.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return begin(calendar);
	}

	/** 今天的结束 23:59:59.999 */
	public static Date getDayEnd() {
		return getDayEnd(0);
	}

	/** 今天前后第 days 天的结束 */
	public static Date getDayEnd(int days) {
		Calendar calendar = today();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return end(calendar);
	}

	/** 本周一的开始 */
	public static Date getBeginDayOfWeek() {
		return getBeginDayOfWeek(0);
	}

	/** 本周前后第 weeks 周的周一的开始 */
	public static Date getBeginDayOfWeek(int weeks) {
		Calendar calendar = monday(weeks);
		return begin(calendar);
	}

	/** 本周日的结束 */
	public static Date getEndDayOfWeek() {
		return getEndDayOfWeek(0);
	}

	/** 本周前后第 weeks 周的周日的结束 */
	public static Date getEndDayOfWeek(int weeks) {
		Calendar calendar = monday(weeks);
		// Sunday is Monday plus 6 days.
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		return end(calendar);
	}

	/** 本月 1 日的开始 */
	public static Date getBeginDayOfMonth() {
		return getBeginDayOfMonth(0);
	}

	/** 本月前后第 months 月的 1 日的开始 */
	public static Date getBeginDayOfMonth(int months) {
		Calendar calendar = today();
		// Moving to day 1 before shifting months avoids day clamping. From March 31 with months =
		// -1, this lands on February 1 of the right month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, months);
		return begin(calendar);
	}

	/** 本月最后一天的结束 */
	public static Date getEndDayOfMonth() {
		return getEndDayOfMonth(0);
	}

	/** 本月前后第 months 月的最后一天的结束 */
	public static Date getEndDayOfMonth(int months) {
		Calendar calendar = today();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, months);
		// The maximum is read after the month shift, so it is 28, 29, 30 or 31 for the target
		// month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return end(calendar);
	}

	/**
	 * 用时的文字，如 1分5秒20毫秒
	 * @param millis 毫秒数
	 */
	public static String timeSpan(long millis) {
		// Worked example with 65020 ms: hours = 0, minutes = 65020 % 3600000 / 60000 = 1, seconds
		// = 65020 % 60000 / 1000 = 5, and the remainder is 20. The result is 1分5秒20毫秒.
		long hours = millis / 3600000;
		long minutes = millis % 3600000 / 60000;
		long seconds = millis % 60000 / 1000;
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append("小时");
		}
		// Once hours appear, minutes are shown even when zero, so 3600500 ms gives 1小时0分0秒500毫秒.
		if (hours > 0 || minutes > 0) {
			sb.append(minutes).append("分");
		}
		if (sb.length() > 0 || seconds > 0) {
			sb.append(seconds).append("秒");
		}
		// Milliseconds are always appended, so 0 gives 0毫秒.
		return sb.append(millis % 1000).append("毫秒").toString();
	}

	private static Calendar today() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(NowTimeUtils.getNowDate());
		return calendar;
	}

	/** 本周前后第 weeks 周的周一 */
	private static Calendar monday(int weeks) {
		Calendar calendar = today();
		// 星期日算作一周的最后一天
		int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Steps back to this week's Monday, then moves by whole weeks. On a Sunday with weeks = 1,
		// -6 + 7 = +1, which is the next Monday.
		calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek + weeks * 7);
		return calendar;
	}

	private static Date begin(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Ending at .999 makes a begin-to-end range cover every millisecond of the day. The date part
	 * of the calendar is kept.
	 */
	private static Date end(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
}
