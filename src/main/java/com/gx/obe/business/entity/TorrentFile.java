/*
 * Stored torrent for a tender's bid files, shared over the LAN. It keeps the torrent file as
 * Base64 text, plus the count and total size of the files it describes.
 */
package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 项目（标段）投标文件的种子：局域网 BT 下载时，由发布标书的机器（标书发布）生成，
 * 种子文件内容（Base64）记在 fileBite，其中的网络种子地址（url-list）指向发布机器的 FTP 共享
 */
public class TorrentFile {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 种子名称 */
	private String fileName;

	/** 种子文件内容（Base64） */
	private String fileBite;

	/** 种子中文件的个数 */
	private Integer fileCount;

	/** 种子中文件的总大小（字节） */
	private Long fileSize;

	/** 发布时间 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileBite() {
		return fileBite;
	}

	/**
	 * Expects the whole .torrent file as Base64 text; decode it before handing it to a BitTorrent
	 * client.
	 */
	public void setFileBite(String fileBite) {
		this.fileBite = fileBite;
	}

	public Integer getFileCount() {
		return fileCount;
	}

	public void setFileCount(Integer fileCount) {
		this.fileCount = fileCount;
	}

	public Long getFileSize() {
		return fileSize;
	}

	/**
	 * Uses Long rather than Integer, so totals above 2^31 − 1 bytes (about 2 GB) still fit.
	 */
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
