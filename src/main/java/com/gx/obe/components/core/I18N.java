/*
 * Loads i18n.properties from this class's package once, when the class initializes. Lookups fall
 * back from a type-specific key to the plain key, then to the key itself.
 */
package com.gx.obe.components.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 随项目类型变化的称呼（如“标段/包/标项”“投标人/供应商”），取自同包下的 i18n.properties（UTF-8）
 */
public class I18N {

	/**
	 * A read failure throws from load(), so the class fails to initialize; a missing file gives an
	 * empty table, and then every key maps to itself.
	 */
	private static final Properties TEXTS = load();

	/** 称呼，没有时返回键本身 */
	public static String getString(String key) {
		return TEXTS.getProperty(key, key);
	}

	/**
	 * 某项目类型的称呼：先取“键.项目类型”，没有时取键本身的称呼
	 * @param key 称呼名，如 subPackage、supplierName
	 * @param tenderType 项目类型
	 */
	public static String getString(String key, String tenderType) {
		if (tenderType != null) {
			// E.g. key subPackage with type 02 looks up "subPackage.02" first.
			String text = TEXTS.getProperty(key + "." + tenderType);
			if (text != null) {
				return text;
			}
		}
		return getString(key);
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = I18N.class.getResourceAsStream("i18n.properties")) {
			if (in != null) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("读取 i18n.properties 失败", e);
		}
		return properties;
	}
}
