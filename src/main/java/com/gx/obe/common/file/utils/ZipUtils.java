/*
 * Packs a list of files and directories into one zip file with UTF-8 entry names, and can then
 * delete the sources. zip opens a single ZipOutputStream and hands each path to addEntry, which
 * walks directories recursively and builds each entry name from a shared prefix. Deletion runs
 * only after the stream is closed, so the archive is complete before any source is removed.
 */
package com.gx.obe.common.file.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件（zip，文件名 UTF-8）
 */
public class ZipUtils {

	/**
	 * 把若干文件（或文件夹，连同其中的文件）压缩为一个 zip
	 * @param filePaths 要压缩的文件
	 * @param zipFilePath 生成的 zip 文件
	 * @param comment zip 的注释
	 * @param deleteSource 压缩后是否删去原文件
	 * @param entryFolder 文件在 zip 中所在的目录，为空时在根目录
	 */
	public static void zip(String[] filePaths, String zipFilePath, String comment, boolean deleteSource,
			String entryFolder) throws IOException {
		File zipFile = new File(zipFilePath);
		if (zipFile.getParentFile() != null) {
			zipFile.getParentFile().mkdirs();
		}
		// A non-empty entryFolder gets backslashes turned into slashes plus a trailing slash, e.g.
		// "a\b" becomes "a/b/"; null or empty gives "", so entries sit at the zip root.
		String prefix = entryFolder == null || entryFolder.isEmpty() ? "" : entryFolder.replace('\\', '/') + "/";
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile), StandardCharsets.UTF_8)) {
			if (comment != null) {
				out.setComment(comment);
			}
			for (String filePath : filePaths) {
				addEntry(out, new File(filePath), prefix);
			}
		}
		if (deleteSource) {
			for (String filePath : filePaths) {
				delete(new File(filePath));
			}
		}
	}

	/**
	 * A directory becomes an entry whose name ends in "/", then each child is added under prefix
	 * plus the directory name. A null listFiles result is treated as no children.
	 */
	private static void addEntry(ZipOutputStream out, File file, String prefix) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			out.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
			out.closeEntry();
			for (File child : children != null ? children : new File[0]) {
				addEntry(out, child, prefix + file.getName() + "/");
			}
			return;
		}
		out.putNextEntry(new ZipEntry(prefix + file.getName()));
		// Copies the file's bytes into the entry opened just above; closeEntry must follow before
		// the next putNextEntry.
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}

	/**
	 * Deletes depth-first, children before the parent, because a directory must be empty to be
	 * removed. For a plain file listFiles returns null, so only file.delete runs.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children != null ? children : new File[0]) {
			delete(child);
		}
		file.delete();
	}
}
