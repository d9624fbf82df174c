/*
 * Shows a file in the desktop file manager. On Windows it runs explorer with /select so the file
 * is highlighted. Otherwise, or if that command cannot start, it opens the containing folder
 * through SWT's Program.launch.
 */
package com.gx.obe.util.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

/**
 * 调用操作系统
 */
public class RuntimeUtils {

	private static final Logger LOG = Logger.getLogger(RuntimeUtils.class);

	/** 在文件管理器中打开文件所在的目录（Windows 下选中该文件） */
	public static void openDirectorAndSelect(String path) {
		File file = new File(path);
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			try {
				Runtime.getRuntime().exec(new String[] { "explorer", "/select,", file.getAbsolutePath() });
				return;
			} catch (IOException e) {
				LOG.error("打开目录失败：" + path, e);
			}
		}
		// A path that is itself a directory is opened as it is.
		File directory = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		if (directory != null && !Program.launch(directory.getAbsolutePath())) {
			LOG.error("打开目录失败：" + directory);
		}
	}
}
