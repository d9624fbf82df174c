/*
 * Record of a signed file kept on the file server: tender, folder, file name, signer and signing
 * time. Tender id, folder and file name together place the file at /tenderId/folder/fileName.
 */
package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 签章文件：专家扫码签章后存在文件服务器上的文件（如签了字的评标报告），
 * 在文件服务器上的路径为 /项目主键/目录/文件名
 */
public class SignatureFile {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 文件所在的目录，如评标报告 FileConstants.REPORT_FILE_FOLDER */
	private String fileFolder;

	/** 文件名 */
	private String fileName;

	/** 签章人（用户主键） */
	private String userId;

	/** 签章时间 */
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

	/**
	 * The folder and file name are only parts of the path. The full server path joins tender id,
	 * folder and name in that order.
	 */
	public String getFileFolder() {
		return fileFolder;
	}

	public void setFileFolder(String fileFolder) {
		this.fileFolder = fileFolder;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
