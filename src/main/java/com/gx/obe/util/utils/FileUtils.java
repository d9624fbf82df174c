package com.gx.obe.util.utils;

import java.io.File;
import java.io.IOException;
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
		if (targetFile.getParentFile() != null) {
			targetFile.getParentFile().mkdirs();
		}
		try {
			Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOG.error("复制文件失败：" + source + " -> " + target, e);
			return false;
		}
	}
}
