/*
 * Declares one upload operation that takes the project, its report files and its attachment files,
 * and reports progress and outcome through the UploadListener instead of a return value.
 */
package com.gx.obe.management.webservice;

import com.gx.obe.business.http.UploadListener;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.io.File;
import java.util.List;

/**
 * 上传评标结果：生成评标结果文件并上传到交易平台（或登记到区块链），进度与结果交给 callBack
 */
public interface IUploadEvaluateResult {

	void uploadEvaluateResult(TenderProjectEntity tenderProjectEntity, List<File> reportFileList,
			List<File> attachmentFileList, UploadListener callBack);
}
