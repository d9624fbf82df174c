/*
 * Thread that fetches a project's bidding files from its trading platform and writes them into the
 * local bidding folder. run posts the request, passes the response's fileList to saveFiles, logs
 * the outcome, and then reports that it has finished and calls after. The finish message and after
 * are sent on failure as well. All messages go through one MessageCallBack.
 */
package com.gx.obe.common.file.thread;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.utils.ActionLogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.MessageCallBack;

/**
 * 从项目来源的交易平台下载项目（标段）的招标文件（方法 downloadBiddingFile），
 * 应答 data {fileList:[{fileName, fileContent（Base64）}]} 中的文件（评审指标 pszb.xml、工程量清单 bill.xml 等）
 * 存到招标文件目录，同名的覆盖。消息报给回调（可为 null），结束时回调 after。
 */
public class HttpBiddingFileDownloadThread extends Thread {

	private static final Logger LOG = Logger.getLogger(HttpBiddingFileDownloadThread.class);

	private static final String BIDDING_FILE = "招标文件";

	private TenderProjectEntity tenderProjectEntity;

	private MessageCallBack messageCallBack;

	public HttpBiddingFileDownloadThread(TenderProjectEntity tenderProjectEntity, CallBack callBack) {
		this.tenderProjectEntity = tenderProjectEntity;
		// Wraps the caller's callback; every progress message and the final after call go through
		// this wrapper.
		this.messageCallBack = new MessageCallBack(callBack);
	}

	@Override
	public void run() {
		messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadingAndWaitFormat, BIDDING_FILE));
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity,
				PropertiesUtils.getWebserviceProperty("downloadBiddingFile", "tenderProjectInfoHS.do?getBiddingFile"));
		httpUrl.setName(Messages.Button_download + BIDDING_FILE);
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		boolean success = httpResponse.getStatus();
		if (!success) {
			messageCallBack.callBackMsg(false, "交易平台消息：" + httpResponse.getMsg());
		} else {
			// A missing or non-array fileList is treated as empty, so saveFiles reports that
			// nothing is available and returns false.
			JSONArray fileList = httpResponse.getParam("fileList") instanceof JSONArray array ? array : new JSONArray();
			success = saveFiles(fileList);
		}
		// The server log records the request and whether every file was saved.
		ActionLogUtils.addServerLog(tenderProjectEntity.getId(), Messages.Button_download + BIDDING_FILE, httpUrl, success);
		// Sent even after a failure message, and before after() is called.
		messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadFinishedFormat, BIDDING_FILE));
		messageCallBack.after();
	}

	/** 把应答中的文件存到招标文件目录，全部存好时为 true */
	private boolean saveFiles(JSONArray fileList) {
		if (fileList.isEmpty()) {
			messageCallBack.callBackMsg(false, "交易平台上没有可下载的" + BIDDING_FILE + "！");
			return false;
		}
		File folder = new File(FileConstants.getBiddingFilePath(tenderProjectEntity.getId()));
		// Files.write with default options creates or truncates, so a file with the same name
		// already in the folder is replaced.
		folder.mkdirs();
		int count = 0;
		for (int i = 0; i < fileList.size(); i++) {
			JSONObject file = fileList.getJSONObject(i);
			String fileName = file.getString("fileName");
			// Each entry is saved on its own: a null name, null content or invalid Base64 throws,
			// is logged and reported, and the remaining entries are still saved.
			try {
				// 只取文件名，不写到招标文件目录以外
				Files.write(new File(folder, new File(fileName).getName()).toPath(),
						Base64.getDecoder().decode(file.getString("fileContent")));
				count++;
			} catch (IOException | RuntimeException e) {
				LOG.error("保存招标文件失败：" + fileName, e);
				messageCallBack.callBackMsg(false, "保存失败：" + fileName);
			}
		}
		// True only if every entry was saved; with 3 entries and 1 failure the message says 2 and
		// both the message status and the result are false.
		messageCallBack.callBackMsg(count == fileList.size(), "成功下载" + count + "个" + BIDDING_FILE + "。");
		return count == fileList.size();
	}
}
