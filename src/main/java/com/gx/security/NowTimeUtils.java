/*
 * Single clock source for license expiry checks; each call returns a fresh Date from the system
 * clock.
 */
package com.gx.security;

import java.util.Date;

/**
 * 当前时间。授权证书的有效期按这里的时间判断；{@link com.gx.utils.NowTimeUtils#getNowDate()} 委托到这里。
 */
public final class NowTimeUtils {

	private NowTimeUtils() {
	}

	/** 当前时间（本机时钟）。 */
	public static Date getNowDate() {
		return new Date();
	}
}
