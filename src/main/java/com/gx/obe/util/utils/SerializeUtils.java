/*
 * Turns Java objects into Base64 text and back. serializeObject writes the object with Java
 * serialization, and deserializeObject decodes the text and reads the object. Write failures
 * throw, while read failures are logged and give null.
 */
package com.gx.obe.util.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * 对象与文本的互转：对象按 Java 序列化后存为 Base64 文本（如评审因素的价格公式参数、客观评分项），
 * 评标管理端与专家评审端读写同一数据库时按同一类还原
 */
public class SerializeUtils {

	private static final Logger LOG = Logger.getLogger(SerializeUtils.class);

	/**
	 * 对象序列化为文本
	 * @param object 可序列化的对象（含其中的集合元素）
	 * @return Base64 文本；对象为 null 时为 null
	 */
	public static String serializeObject(Object object) {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Every object reachable from this one must be Serializable, otherwise the IOException
			// is rethrown unchecked.
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("不能序列化：" + object.getClass().getName(), e);
		}
		// Encoding happens after try-with-resources has closed the stream, so all buffered bytes
		// have been flushed first.
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * 文本还原为对象
	 * @param text serializeObject 得到的文本
	 * @return 对象；文本为空，或不是序列化的文本、类已不一致而不能还原时为 null（记入日志）
	 */
	public static Object deserializeObject(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			LOG.error("不能还原序列化的对象", e);
			return null;
		}
	}
}
