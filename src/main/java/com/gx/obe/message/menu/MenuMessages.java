/*
 * Loads menu.properties from this class's package once, when the class is initialised, and answers
 * menu-name lookups from it. The file is read as UTF-8 so that non-ASCII names load correctly.
 */
package com.gx.obe.message.menu;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 菜单名称：按菜单的多语言代码取 menu.properties 中的名称，没有时用菜单自己的简称
 */
public class MenuMessages {

	private static final Properties MENU = new Properties();

	static {
		try (InputStream in = MenuMessages.class.getResourceAsStream("menu.properties")) {
			MENU.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A read failure becomes an unchecked exception, so class initialisation fails instead
			// of leaving an empty name table.
			throw new IllegalStateException("读取菜单名称失败", e);
		}
	}

	public static String getValue(String languageCode, String defaultValue) {
		// A null code returns the default directly because Properties does not accept a null key.
		return languageCode == null ? defaultValue : MENU.getProperty(languageCode, defaultValue);
	}
}
