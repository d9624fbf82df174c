/*
 * Static file helpers built on java.io.File and java.nio.file.Files: copy and move with overwrite,
 * listing, emptying a folder, copying a semicolon-separated list of files into a folder, and
 * measuring and formatting sizes. copy and rename log IOException and return false instead of
 * throwing. copyOrCreateFiles is built on copy.
 */
package com.gx.obe.util.utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * 文件工具
 */
public class FileUtils {

	private static final Logger LOG = Logger.getLogger(FileUtils.class);

	/** 复制文件，目标目录不存在时创建 */
	public static boolean copy(String source, String target) {
		File targetFile = new File(target);
		// A bare file name has no parent, so no folder is created.
		if (targetFile.getParentFile() != null) {
			targetFile.getParentFile().mkdirs();
		}
		try {
			// REPLACE_EXISTING overwrites an existing target. Without it, an existing target would
			// throw.
			Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOG.error("复制文件失败：" + source + " -> " + target, e);
			return false;
		}
	}

	/** 重命名（移动）文件，目标已存在时覆盖 */
	public static boolean rename(String source, String target) {
		try {
			// Overwrites the target, and the source no longer exists after success.
			Files.move(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOG.error("重命名文件失败：" + source + " -> " + target, e);
			return false;
		}
	}

	/** 目录中的文件（不含子目录），目录不存在时为空列表 */
	public static List<File> listFilesByIsFile(String folderPath) {
		List<File> fileList = new ArrayList<File>();
		File[] files = new File(folderPath).listFiles();
		// listFiles returns null when the path is not a folder or cannot be read, and both cases
		// give an empty list.
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					fileList.add(file);
				}
			}
		}
		return fileList;
	}

	/** 删去目录中的全部文件与子目录，目录本身保留 */
	public static void delAllFile(String folderPath) {
		File[] files = new File(folderPath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Children go first because File.delete does not remove a folder that still has
				// content.
				delAllFile(file.getAbsolutePath());
			}
			file.delete();
		}
	}

	/**
	 * 把若干文件复制到目录中（同名的覆盖），目录不存在时创建
	 * @param filePaths 文件的完整路径，多个以分号分隔
	 * @return 是否全部复制成功（没有文件时为 false）
	 */
	public static boolean copyOrCreateFiles(String filePaths, String folderPath) {
		if (filePaths == null || filePaths.trim().isEmpty()) {
			return false;
		}
		new File(folderPath).mkdirs();
		boolean success = true;
		// Empty pieces, as in a.txt;;b.txt, are skipped. Files with the same name from different
		// folders land on the same target, and the later one replaces the earlier.
		for (String filePath : filePaths.split(";")) {
			if (!filePath.trim().isEmpty()) {
				// &= keeps going after a failure, so the rest are still copied and the result is
				// false.
				success &= copy(filePath, new File(folderPath, new File(filePath).getName()).getAbsolutePath());
			}
		}
		return success;
	}

	/** 文件的字节数，目录为其中全部文件之和 */
	public static long getFileSize(File file) {
		if (file.isDirectory()) {
			long size = 0;
			File[] files = file.listFiles();
			// An unreadable folder counts as 0, and a missing path also gives 0 through
			// File.length.
			for (File child : files != null ? files : new File[0]) {
				size += getFileSize(child);
			}
			return size;
		}
		return file.length();
	}

	/** 字节数写成 B、KB、MB、GB */
	public static String getFileSize(long size) {
		String[] units = { "B", "KB", "MB", "GB" };
		double value = size;
		int unit = 0;
		// Divides until the value is below 1024 or GB is reached: 1536 gives 1.50KB, 500 gives
		// 500B, and 2 TB stays at 2048.00GB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? size + units[0] : new DecimalFormat("0.00").format(value) + units[unit];
	}
}
