/*
 * Fetches the latest bidder information for a project or section from the trading platform it came
 * from. Each bidder is stored through PlatformDataSaver.saveSupplier. The work runs on this thread
 * and reports text and percentage progress to the ProgressMessageAdapter. Every path ends with a
 * call to finish.
 */
package com.gx.obe.thread;

import com.alibaba.fastjson.JSONArray;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.ProgressMessageAdapter;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.utils.ActionLogUtils;

/**
 * 从项目来源的交易平台获取项目（标段）最新的投标人（投标书）信息（getSupplierTenderInfo；项目时为其全部标段的）：
 * 新的投标人加入，已有的更新单位与联系人信息。进度与结果报给 ProgressMessageAdapter。
 */
public class RefreshProjectSupplierTenderInfoThread extends Thread {

	private final TenderProjectEntity tenderProject;

	private final ProgressMessageAdapter progressMessage;

	public RefreshProjectSupplierTenderInfoThread(TenderProjectEntity tenderProject, ProgressMessageAdapter progressMessage) {
		this.tenderProject = tenderProject;
		this.progressMessage = progressMessage;
	}

	@Override
	public void run() {
		// No known trading server means the project was not downloaded from a platform.
		// finish(false) is sent without a server log entry.
		if (HttpUtils.getTransactionServer(tenderProject.getTransactionServerId()) == null) {
			progressMessage.showMessage("本项目不是从交易平台下载的，没有投标信息可获取。");
			progressMessage.finish(false);
			return;
		}
		progressMessage.showMessage("正在从交易平台获取投标信息...");
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProject, PropertiesUtils.getWebserviceProperty(
				"getSupplierTenderInfo", "tenderProjectInfoHS.do?getSupplierTenderInfo"));
		httpUrl.setName("获取投标信息");
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		boolean success = httpResponse.getStatus();
		if (success) {
			// A missing or non-array supplierList is treated as empty, so a successful response
			// with no bidders reports 0 and stays successful.
			JSONArray supplierList = httpResponse.getParam("supplierList") instanceof JSONArray array ? array : new JSONArray();
			PlatformDataSaver saver = new PlatformDataSaver();
			for (int i = 0; i < supplierList.size(); i++) {
				// One failed save makes the whole result false, but the remaining bidders are
				// still saved.
				success &= saver.saveSupplier(supplierList.getJSONObject(i));
				// Integer percent after each bidder: with 3 bidders the steps are 33, 66 and 100.
				// For an empty list the loop body never runs, so there is no division by zero.
				progressMessage.setProgress((i + 1) * 100 / supplierList.size());
			}
			progressMessage.showMessage("获取到" + supplierList.size() + "个投标人的投标信息。");
		} else {
			progressMessage.showMessage("获取投标信息失败：" + httpResponse.getMsg());
		}
		// Logged for both success and failure, together with the request URL.
		ActionLogUtils.addServerLog(tenderProject.getId(), "获取投标信息", httpUrl, success);
		progressMessage.finish(success);
	}
}
