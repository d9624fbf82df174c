/*
 * Random UUID text with its four hyphens removed, which leaves 32 hex characters.
 */
package com.gx.obe.util.utils;

import java.util.UUID;

/**
 * 主键生成
 */
public class UuidUtils {

	/** 32 位不带横线的 UUID */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
