/*
 * Loads each property file once into a cache, laying a copy from PRODUCT_ROOT over the class-path
 * copy, and serves config, webservice and enum lookups from that cache. Changes to config live in
 * the cached object; saveProperties writes the whole object to PRODUCT_ROOT and makes it the
 * cached copy. getProperties and saveProperties share the class lock, so loading and saving do not
 * interleave.
 */
package com.gx.obe.config.utils;

import com.gx.obe.common.file.enumeration.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 配置文件读写。
 * 程序自带的配置（类路径上的同名文件）为默认值，产品根目录下的同名文件保存用户修改过的配置并覆盖默认值。
 */
public class PropertiesUtils {

	private static final Logger LOG = Logger.getLogger(PropertiesUtils.class);

	public static final String CONFIG = "config.properties";

	private static final String WEBSERVICE = "webservice.properties";

	private static final String ENUM = "enum.properties";

	/**
	 * Entries are never evicted, so each file is read at most once per run and later edits on disk
	 * are not seen.
	 */
	private static final Map<String, Properties> CACHE = new HashMap<String, Properties>();

	/** 读取配置文件（默认值 + 产品根目录下保存的值） */
	public static synchronized Properties getProperties(String fileName) {
		Properties properties = CACHE.get(fileName);
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(fileName)) {
				if (in != null) {
					// The reader is UTF-8, whereas Properties.load(InputStream) assumes
					// ISO-8859-1, so Chinese values load directly.
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				LOG.error("读取配置文件失败：" + fileName, e);
			}
			File file = new File(FileConstants.PRODUCT_ROOT + fileName);
			if (file.exists()) {
				try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
					// Loading into the same object overwrites the defaults key by key; keys
					// missing from the user file keep their class-path values.
					properties.load(reader);
				} catch (IOException e) {
					LOG.error("读取配置文件失败：" + file, e);
				}
			}
			// The object is cached even after a read error, so a failed file stays as far as it
			// loaded for the rest of the run.
			CACHE.put(fileName, properties);
		}
		return properties;
	}

	/** 系统配置项 */
	public static String getProperty(String key, String defaultValue) {
		return getProperties(CONFIG).getProperty(key, defaultValue);
	}

	/** 交易平台接口的方法路径 */
	public static String getWebserviceProperty(String key, String defaultValue) {
		return getProperties(WEBSERVICE).getProperty(key, defaultValue);
	}

	/** 枚举项的显示名称 */
	public static String getEnum(String key, String defaultValue) {
		return getProperties(ENUM).getProperty(key, defaultValue);
	}

	/** 只修改内存中的系统配置项，不保存 */
	public static void setPropertyValue(String key, String value) {
		// Other readers see the change at once because they share the cached object.
		getProperties(CONFIG).setProperty(key, value);
	}

	/** 修改并保存一个系统配置项 */
	public static void saveProperty(String key, String value) {
		Properties properties = getProperties(CONFIG);
		properties.setProperty(key, value);
		saveProperties(properties);
	}

	/** 保存系统配置到产品根目录 */
	public static synchronized boolean saveProperties(Properties properties) {
		File file = new File(FileConstants.PRODUCT_ROOT + CONFIG);
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			// The whole merged set is written, defaults included, so the user file then holds
			// every key.
			properties.store(writer, "config");
			// Replacing the cache entry makes the passed-in object the one that later lookups use.
			CACHE.put(CONFIG, properties);
			return true;
		} catch (IOException e) {
			LOG.error("保存配置文件失败：" + file, e);
			return false;
		}
	}
}
