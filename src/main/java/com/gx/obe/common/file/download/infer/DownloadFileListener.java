package com.gx.obe.common.file.download.infer;

/**
 * 文件下载的监听：进度与结果（在下载线程中调用）
 */
public interface DownloadFileListener {

	/** 已写入的字节数 */
	void writeSize(long writeSize);

	/** 下载速度，如 "1.20MB/s" */
	void speed(String speed);

	/** 预计剩余时间，如 "00:01:05" */
	void remainingTime(String time);

	/** 下载进度（百分比） */
	void progress(int percent);

	/** 下载结束，status 为是否成功 */
	void complate(boolean status);

	/** 给了 MD5 时，下载完成后校验的结果 */
	void checkMD5(boolean success);
}
