/*
 * Reads signature-file records through BaseService.list, which takes a condition string with
 * positional parameters.
 */
package com.gx.obe.common.file.service;

import com.gx.obe.business.entity.SignatureFile;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 签章文件：专家扫码签章后存在文件服务器上的文件
 */
public class SignatureFileService extends BaseService<SignatureFile> {

	public SignatureFileService() {
		super(SignatureFile.class);
	}

	/** 项目（标段）某目录中的签章文件，按签章时间 */
	public List<SignatureFile> getSignatureFileList(String tenderId, String fileFolder) {
		// Rows are matched on both tender and folder, oldest first.
		return list("tender_id = ? and file_folder = ? order by create_time", tenderId, fileFolder);
	}
}
