/*
 * Checks in the background whether the current user's account and stored Base64 password can log
 * in to the project's trading platform. run looks up the platform from the project's server id and
 * posts userLogin with the account and password. A passing check is only logged. A failure shows a
 * short message with the platform name and the platform's reply text.
 */
package com.gx.obe.thread;

import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.apache.log4j.Logger;
import org.eclipse.swt.core.MessageDialog;

/**
 * 进入项目时在后台验证：当前用户的账号与密码能否登录项目来源的交易平台（userLogin）。
 * 从交易平台下载项目、人员要用平台的账号，验证不通过时以短消息提示原因；本地项目（没有交易平台）与 CA 登录（没有密码）不验证。
 */
public class AutoVerifyUserRemotePasswordThread extends Thread {

	private static final Logger LOG = Logger.getLogger(AutoVerifyUserRemotePasswordThread.class);

	private final TenderProjectEntity tenderProject;

	/** 当前用户的密码（Base64） */
	private final String encodePassWord;

	public AutoVerifyUserRemotePasswordThread(TenderProjectEntity tenderProject, String encodePassWord) {
		this.tenderProject = tenderProject;
		this.encodePassWord = encodePassWord;
	}

	@Override
	public void run() {
		// The server id may point to no configured platform.
		TransactionServer transactionServer = HttpUtils.getTransactionServer(tenderProject.getTransactionServerId());
		// A local project has no server and a CA login has no password; either case returns
		// without sending a request or showing a message.
		if (transactionServer == null || encodePassWord == null) {
			return;
		}
		HttpUrl httpUrl = new HttpUrl(HttpUtils.getMethodUrl(transactionServer,
				PropertiesUtils.getWebserviceProperty("userLogin", "tenderProjectInfoHS.do?userLogin")));
		httpUrl.setName("验证交易平台账号");
		// The account comes from the global logged-in user, so that user must be set before this
		// thread starts.
		httpUrl.setAttribute("userName", Constants.USER.getUserAccount());
		httpUrl.setAttribute("passWord", encodePassWord);
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		if (httpResponse.getStatus()) {
			LOG.info("交易平台账号验证通过：" + Constants.USER.getUserAccount());
		} else {
			MessageDialog.openShortMessage("您的账号未通过交易平台[" + transactionServer.getServerName() + "]的验证："
					+ httpResponse.getMsg());
		}
	}
}
