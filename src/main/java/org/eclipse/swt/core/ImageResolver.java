/*
 * Loads and creates SWT images and owns them. Class-path images are cached by path and reused,
 * while every scaled or byte-built image is a new one kept in created. disposite() disposes both
 * sets, so images obtained here must not be used after that call; getImageBytes only encodes and
 * tracks nothing.
 */
package org.eclipse.swt.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

import com.swtdesigner.ResourceManager;

/**
 * 图片加载器：本实例加载或生成的图片由 disposite() 一次释放。
 */
public class ImageResolver {

	/** 全局共享实例（程序运行期间不释放） */
	public static final ImageResolver RESOLVER_INSTANCE = new ImageResolver();

	/**
	 * Class-path images, keyed by path without a leading slash.
	 */
	private final Map<String, Image> cache = new HashMap<String, Image>();
	/**
	 * Every image made by loadImage(File…) or getImage; each call adds a new one, even for the
	 * same input.
	 */
	private final List<Image> created = new ArrayList<Image>();

	public ImageResolver() {
	}

	/**
	 * Uses the calling thread's display and falls back to the default display on other threads.
	 */
	private static Display display() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/**
	 * 从类路径加载图片并缓存，找不到时返回 null
	 */
	public synchronized Image loadImage(String bundle, String path) {
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		String key = path.startsWith("/") ? path.substring(1) : path;
		Image image = cache.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		// Resources are read through ResourceManager's class loader; a missing one gives a null
		// stream and a null result.
		try (java.io.InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(key)) {
			if (in == null) {
				return null;
			}
			image = new Image(display(), in);
		} catch (Exception e) {
			return null;
		}
		cache.put(key, image);
		return image;
	}

	/**
	 * 从文件加载图片并缩放到指定大小，读不了时返回 null
	 */
	public synchronized Image loadImage(File file, int width, int height) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			ImageData data = new ImageData(file.getAbsolutePath());
			// The decoded data is scaled before the image is made, so only the scaled image is
			// allocated.
			return track(new Image(display(), data.scaledTo(width, height)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 图片的缩放副本
	 */
	public synchronized Image getImage(Image image, int width, int height) {
		if (image == null || image.isDisposed()) {
			return null;
		}
		// The source image is left untouched; the copy belongs to this resolver.
		return track(new Image(display(), image.getImageData().scaledTo(width, height)));
	}

	/**
	 * 由图片字节（png、jpg 等）生成图片，数据无效时返回 null
	 */
	public synchronized Image getImage(byte[] bytes) {
		ImageData data = toImageData(bytes);
		return data == null ? null : track(new Image(display(), data));
	}

	/**
	 * 由图片字节生成指定大小的图片，数据无效时返回 null
	 */
	public synchronized Image getImage(byte[] bytes, int width, int height) {
		ImageData data = toImageData(bytes);
		return data == null ? null : track(new Image(display(), data.scaledTo(width, height)));
	}

	/**
	 * 图片转为 PNG 字节
	 */
	public static byte[] getImageBytes(Image image) {
		if (image == null || image.isDisposed()) {
			// A missing or disposed image gives an empty array, never null.
			return new byte[0];
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		return out.toByteArray();
	}

	/**
	 * 释放本实例加载和生成的全部图片
	 */
	public synchronized void disposite() {
		for (Image image : cache.values()) {
			image.dispose();
		}
		cache.clear();
		for (Image image : created) {
			image.dispose();
		}
		created.clear();
	}

	private static ImageData toImageData(byte[] bytes) {
		// Null or empty bytes, and data SWT cannot decode, all give null.
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		try {
			return new ImageData(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			return null;
		}
	}

	private Image track(Image image) {
		created.add(image);
		return image;
	}
}
