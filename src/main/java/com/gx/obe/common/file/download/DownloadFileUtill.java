/*
 * Downloads one file over HTTP into savePath and reports progress and the outcome to a
 * DownloadFileListener. It runs on its own thread or on a given executor. run resolves the address
 * with getDownloadUrl, streams the body into name.tmp through write, checks the MD5 if one was
 * given, and only then replaces the target file. All listener calls happen on the download thread,
 * and complate(true or false) reports the result.
 */
package com.gx.obe.common.file.download;

import com.gx.obe.common.file.download.infer.DownloadFileListener;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * 从文件服务器下载一个文件到本地目录。文件地址以 http 开头时直接使用，
 * 否则是文件服务器上的路径，接在配置项 fileServerUrl（默认评标服务端的 download/）之后。
 * 先写到 文件名.tmp，完成后改名；给了 MD5 时校验。进度与结果交给 DownloadFileListener。
 */
public class DownloadFileUtill implements Runnable {

	private static final Logger LOG = Logger.getLogger(DownloadFileUtill.class);

	/**
	 * Either a full http/https URL or a path on the file server.
	 */
	private String fileURL;

	private String fileName;

	/**
	 * Null or empty skips the MD5 check.
	 */
	private String md5;

	private String savePath;

	private DownloadFileListener listener;

	public DownloadFileUtill(String fileURL, String fileName, String savePath, DownloadFileListener listener) {
		this(fileURL, fileName, null, savePath, listener);
	}

	/**
	 * @param fileURL 文件地址或文件服务器上的路径
	 * @param fileName 保存的文件名
	 * @param md5 文件的 MD5，为空时不校验
	 * @param savePath 保存的目录
	 */
	public DownloadFileUtill(String fileURL, String fileName, String md5, String savePath, DownloadFileListener listener) {
		this.fileURL = fileURL;
		this.fileName = fileName;
		this.md5 = md5;
		this.savePath = savePath;
		this.listener = listener;
	}

	/** 在新线程中下载 */
	public void startDownloadFile() {
		// Naming the thread after the file helps tell parallel downloads apart in logs and thread
		// dumps.
		new Thread(this, "download-" + fileName).start();
	}

	/** 交给线程池下载 */
	public void startDownloadFile(ExecutorService executorService) {
		executorService.execute(this);
	}

	/** 完整的下载地址（路径中的中文等按 UTF-8 编码） */
	public String getDownloadUrl() {
		// Full URLs are used exactly as given, with no encoding.
		if (fileURL.startsWith("http://") || fileURL.startsWith("https://")) {
			return fileURL;
		}
		String baseUrl = PropertiesUtils.getProperty("fileServerUrl", Constants.getServiceUrl("download"));
		// A trailing slash is removed because every path segment below is added with a leading
		// '/'.
		StringBuilder url = new StringBuilder(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
		for (String part : fileURL.replace('\\', '/').split("/")) {
			if (!part.isEmpty()) {
				// URLEncoder encodes a space as '+', which in a URL path would mean a literal
				// plus, so it is changed to %20.
				url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		return url.toString();
	}

	@Override
	public void run() {
		boolean success = false;
		File file = new File(savePath, fileName);
		// Writing to a .tmp file beside the target means a failed or bad download never leaves a
		// half-written file under the real name.
		File tempFile = new File(savePath, fileName + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(getDownloadUrl()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			// A non-200 response creates no temp file and ends with success still false.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOG.error("下载文件失败（HTTP " + conn.getResponseCode() + "）：" + getDownloadUrl());
				conn.disconnect();
			} else {
				tempFile.getParentFile().mkdirs();
				write(conn, tempFile);
				conn.disconnect();
				// The check runs on the temp file before it replaces anything, so a mismatch
				// leaves any existing target file untouched.
				if (StringUtils.isNotEmpty(md5)) {
					boolean md5Success = md5.equalsIgnoreCase(md5(tempFile));
					listener.checkMD5(md5Success);
					if (!md5Success) {
						tempFile.delete();
						listener.complate(false);
						return;
					}
				}
				// The old target is removed first because renameTo can fail when the destination
				// exists. If the rename still fails, a copy followed by deleting the temp file
				// counts as success only if both steps succeed.
				file.delete();
				success = tempFile.renameTo(file) || (FileUtils.copy(tempFile.getAbsolutePath(), file.getAbsolutePath()) && tempFile.delete());
			}
		} catch (IOException | IllegalArgumentException e) {
			LOG.error("下载文件失败：" + fileURL, e);
			// Removes any partial temp file; success stays false for the complate call below.
			tempFile.delete();
		}
		listener.complate(success);
	}

	private void write(HttpURLConnection conn, File tempFile) throws IOException {
		// This is -1 when the server sends no length; progress and remaining time are then
		// skipped, but speed and written size are still reported.
		long total = conn.getContentLengthLong();
		long written = 0;
		long start = System.currentTimeMillis();
		byte[] buffer = new byte[64 * 1024];
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				written += n;
				listener.writeSize(written);
				// Elapsed time is at least 1 ms, so the speed never divides by zero.
				double seconds = Math.max(System.currentTimeMillis() - start, 1) / 1000.0;
				double bytesPerSecond = written / seconds;
				listener.speed(FileUtils.getFileSize((long) bytesPerSecond) + "/s");
				if (total > 0) {
					// For example, 25,000,000 of 100,000,000 bytes gives 25.
					listener.progress((int) (written * 100 / total));
					// For example, total 10,000,000 bytes and 2,000,000 written after 4 s gives
					// 500,000 B/s and (8,000,000 / 500,000) = 16 s, shown as "00:00:16".
					long remaining = (long) ((total - written) / Math.max(bytesPerSecond, 1));
					listener.remainingTime(String.format("%02d:%02d:%02d", remaining / 3600, remaining / 60 % 60, remaining % 60));
				}
			}
		}
		// Reported after the stream ends even when the length was unknown.
		listener.progress(100);
	}

	/**
	 * Produces lowercase hex, two digits per byte; the caller compares case-insensitively, so an
	 * uppercase expected value also matches.
	 */
	private static String md5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected; it becomes an
			// unchecked exception rather than a declared one.
			throw new IllegalStateException(e);
		}
	}
}
