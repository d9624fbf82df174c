/*
 * Read-only view of a recorded evaluation video: name, download address, size and recording time.
 */
package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 评标录像：录播系统录下的项目评标视频（录播系统写入，管理端列出并下载）
 */
public class VideoFile {

	/** 主键 */
	private String id;

	/** 所属项目（有标段时为上级项目） */
	private String tenderId;

	/** 视频文件名 */
	private String fileName;

	/** 视频文件的下载地址 */
	private String filePath;

	/** 视频大小（字节） */
	private long fileSize;

	/** 录制时间 */
	private Date createTime;

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * The size is a primitive long, so a missing size reads as 0 rather than null.
	 */
	public long getFileSize() {
		return fileSize;
	}

	public Date getCreateTime() {
		return createTime;
	}
}
