/*
 * Adds a path-keyed image cache to SWTResourceManager: an image is loaded from the class path once
 * and reused until disposed, and dispose() releases these images together with the parent's
 * resources.
 */
package com.swtdesigner;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * 在 SWTResourceManager 的基础上缓存插件图片。
 * 图片按路径从类路径（本插件的 jar）读取，bundle 名只作说明。
 */
public class ResourceManager extends SWTResourceManager {

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	/**
	 * 读取插件中的图片，找不到时返回 null
	 * @param bundle 插件名
	 * @param path 图片路径，如 icons/logo.png
	 */
	public static synchronized Image getPluginImage(String bundle, String path) {
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		// ClassLoader resource names take no leading slash, so /icons/a.png and icons/a.png share
		// one key and one image.
		String key = path.startsWith("/") ? path.substring(1) : path;
		Image image = IMAGES.get(key);
		// A cached image that was disposed elsewhere is loaded again and replaces its entry.
		if (image != null && !image.isDisposed()) {
			return image;
		}
		URL url = ResourceManager.class.getClassLoader().getResource(key);
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			image = new Image(getDisplay(), in);
		} catch (Exception e) {
			return null;
		}
		IMAGES.put(key, image);
		return image;
	}

	/**
	 * 释放图片及父类缓存的资源
	 */
	public static synchronized void dispose() {
		for (Image image : IMAGES.values()) {
			image.dispose();
		}
		IMAGES.clear();
		SWTResourceManager.dispose();
	}
}
