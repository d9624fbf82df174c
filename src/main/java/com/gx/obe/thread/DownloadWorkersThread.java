/*
 * Downloads the staff of one project or section from its trading platform and saves them through
 * PlatformDataSaver. The member type set at construction selects the web-service method, the reply
 * list key and the message labels in run: 01 for workers, 00 for the supervisor subclass. run
 * reports the start, then either the failure or the counts. It writes an action log entry and ends
 * with after().
 */
package com.gx.obe.thread;

import com.alibaba.fastjson.JSONArray;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.utils.ActionLogUtils;

import java.text.MessageFormat;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.MessageCallBack;

/**
 * 从项目来源的交易平台下载项目（标段）的工作人员（getWorkerList），存为用户（工作人员角色）及项目的工作人员。
 * 消息报给回调（可为 null），结束时回调 after。
 */
public class DownloadWorkersThread extends Thread {

	private final TenderProjectEntity tenderProject;

	private final MessageCallBack messageCallBack;

	/** 人员类型：01 工作人员，00 监督人员 */
	private final String memberType;

	public DownloadWorkersThread(TenderProjectEntity tenderProject, CallBack callBack) {
		this(tenderProject, callBack, "01");
	}

	/**
	 * Protected so that only subclasses choose the type; any value other than 00 is handled as
	 * workers.
	 */
	protected DownloadWorkersThread(TenderProjectEntity tenderProject, CallBack callBack, String memberType) {
		this.tenderProject = tenderProject;
		this.messageCallBack = new MessageCallBack(callBack);
		this.memberType = memberType;
	}

	@Override
	public void run() {
		boolean monitor = "00".equals(memberType);
		String memberName = monitor ? Messages.Supervisor : Messages.Worker;
		String listKey = monitor ? "monitorList" : "workerList";
		messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadingAndWaitFormat, memberName));
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProject, PropertiesUtils.getWebserviceProperty(
				monitor ? "getMonitorList" : "getWorkerList", "tenderProjectInfoHS.do?" + (monitor ? "getMonitorList" : "getWorkerList")));
		httpUrl.setName(Messages.Button_download + memberName);
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		// success reflects only the platform reply. An empty list is still logged as a success,
		// though the user sees it as a failed message.
		boolean success = httpResponse.getStatus();
		if (!success) {
			messageCallBack.callBackMsg(false, "交易平台消息：" + httpResponse.getMsg());
		} else {
			// A missing or non-array list is treated as empty.
			JSONArray persons = httpResponse.getParam(listKey) instanceof JSONArray array ? array : new JSONArray();
			if (persons.isEmpty()) {
				messageCallBack.callBackMsg(false, "交易平台上没有可下载的" + memberName + "！");
			} else {
				// count is the number newly added. Example: 5 persons listed and a count of 2 give
				// the message 有5位…新加入2位.
				int count = new PlatformDataSaver().saveWorkers(tenderProject, memberType, persons);
				messageCallBack.callBackMsg(true, "交易平台上有" + persons.size() + "位" + memberName + "，新加入" + count + "位。");
			}
		}
		ActionLogUtils.addServerLog(tenderProject.getId(), Messages.Button_download + memberName, httpUrl, success);
		messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadFinishedFormat, memberName));
		messageCallBack.after();
	}
}
