/*
 * Reads a stream to its end into a byte array and wraps an I/O failure in an unchecked exception;
 * the caller still owns the stream and must close it.
 */
package com.gx.obe.config.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * 输入流工具
 */
public class InputStreamUtil {

	/** 读出输入流的全部内容（不关闭该流）；读取失败时抛出 UncheckedIOException */
	public static byte[] inputStreamTOByte(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException("读取输入流失败", e);
		}
	}
}
