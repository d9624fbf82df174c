package com.gx.obe.common.file.utils;

import com.gx.obe.util.utils.FileUtils;

/**
 * 文件大小的计算与显示
 */
public class ComputeUtill {

	/**
	 * 文件大小的显示文字（B、KB、MB、GB）
	 * @param size 字节数
	 */
	public static String computeSize(long size) {
		return FileUtils.getFileSize(size);
	}
}
