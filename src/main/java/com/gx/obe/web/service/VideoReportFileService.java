/*
 * Lists a tender's evaluation video files by creation time, with file name breaking ties.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.VideoFile;

import java.util.List;

/**
 * 评标录像
 */
public class VideoReportFileService extends BaseService<VideoFile> {

	public VideoReportFileService() {
		super(VideoFile.class);
	}

	/**
	 * 项目的评标录像，按录制时间先后
	 * @param tenderId 项目
	 */
	public List<VideoFile> getReportFile(String tenderId) {
		return list("tender_id = ? order by create_time, file_name", tenderId);
	}
}
