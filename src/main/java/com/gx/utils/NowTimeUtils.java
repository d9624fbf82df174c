package com.gx.utils;

import java.util.Date;

/**
 * 时间工具。当前时间只有一个来源：{@link com.gx.security.NowTimeUtils}。
 */
public final class NowTimeUtils {

	private NowTimeUtils() {
	}

	/** 当前时间，与授权校验所用的时间相同。 */
	public static Date getNowDate() {
		return com.gx.security.NowTimeUtils.getNowDate();
	}
}
