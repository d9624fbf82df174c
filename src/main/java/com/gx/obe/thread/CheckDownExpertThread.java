/*
 * Runs one expert check against the trading platform on its own thread, without writing anything
 * to the local database. run posts the downloadExpertList request with the entered name, password,
 * ID card, reason and status, then passes the returned expertList to checkExpert. checkExpert sets
 * the expert field, and run reads that field once it finishes. Progress text goes through the
 * MessageCallBack. after() is called before the result callback, so the message side is closed
 * before the caller learns the outcome.
 */
package com.gx.obe.thread;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.http.util.Base64;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.ActionLogUtils;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.MessageCallBack;

/**
 * 验证专家：向项目来源的交易平台取项目（标段）的评标专家（与下载专家同一请求 downLoadExpertList，另带要验证的专家），
 * 查看平台上有没有这位专家、下载后他的登录密码是否为输入的密码（平台给出密码时为该密码，否则为默认密码），
 * 以及下载专家时他是新加入还是更新本项目已有的专家。只做验证，不保存数据。
 * 消息报给回调（可为 null），结束时回调 after，再把验证结果交给结果回调（可为 null）：
 * callBack(true, 专家) 验证通过（专家为本项目中的该专家，尚未加入时为只带姓名的专家），callBack(false, null) 未通过。
 */
public class CheckDownExpertThread extends Thread {

	/**
	 * Supplies the platform address (through HttpUtils.getProjectHttpUrl), the phase type and the
	 * project id used for the local expert lookup and the server log.
	 */
	private final TenderProjectEntity tenderProject;

	/** 专家姓名 */
	private final String expertName;

	/** 专家密码（Base64 编码的明文） */
	private final String password;

	/** 身份证号 */
	private final String idCard;

	/** 验证原因 */
	private final String reason;

	/** 专家状态 */
	private final String expertStatus;

	/**
	 * Wraps the caller's callback, which may be null; a message passed with false marks the run as
	 * failed.
	 */
	private final MessageCallBack messageCallBack;

	/** 验证结果的回调 */
	private final CallBack resultCallBack;

	/** 验证通过的专家 */
	private Expert expert;

	public CheckDownExpertThread(TenderProjectEntity tenderProject, String expertName, String password, String idCard,
			String reason, String expertStatus, CallBack callBack, CallBack resultCallBack) {
		this.tenderProject = tenderProject;
		// A null name becomes "" and other names are trimmed, because checkExpert matches platform
		// userName values exactly against this string.
		this.expertName = expertName == null ? "" : expertName.trim();
		this.password = password;
		this.idCard = idCard;
		this.reason = reason;
		this.expertStatus = expertStatus;
		this.messageCallBack = new MessageCallBack(callBack);
		this.resultCallBack = resultCallBack;
		setName("验证专家线程");
	}

	@Override
	public void run() {
		// The first message is sent before the HTTP call, so the user sees progress while the
		// request is pending.
		messageCallBack.callBackMsg("正在向交易平台验证专家【" + expertName + "】，请稍候…");
		// The endpoint is read from the webservice properties under downLoadExpertList; the given
		// relative path is the fallback when the key is missing.
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProject,
				PropertiesUtils.getWebserviceProperty("downLoadExpertList", "tenderProjectInfoHS.do?getExpertList"));
		httpUrl.setName(Messages.Button_validateExpert);
		httpUrl.setAttribute("PhaseType", tenderProject.getPhaseType());
		httpUrl.setAttribute("expertName", expertName);
		httpUrl.setAttribute("passWord", password);
		httpUrl.setAttribute("idCard", idCard);
		httpUrl.setAttribute("reason", reason);
		httpUrl.setAttribute("expertStatus", expertStatus);
		// The password is sent still Base64-encoded; it is decoded only for the local comparison
		// in checkExpert.
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		boolean success = false;
		if (!httpResponse.getStatus()) {
			messageCallBack.callBackMsg(false, "交易平台消息：" + httpResponse.getMsg());
		} else {
			// If expertList is missing or is not a JSON array, an empty array is used, so
			// checkExpert fails with "0 位专家中没有…" instead of throwing.
			success = checkExpert(httpResponse.getParam("expertList") instanceof JSONArray array ? array : new JSONArray());
		}
		// The server log is written whether the request or the check failed, recording success as
		// computed above.
		ActionLogUtils.addServerLog(tenderProject.getId(), Messages.Button_validateExpert, httpUrl, success);
		messageCallBack.callBackMsg("验证专家结束！");
		messageCallBack.after();
		if (resultCallBack != null) {
			// The result callback gets the expert only on success and null otherwise, so a stale
			// value from checkExpert is never passed on after a failure.
			resultCallBack.callBack(success, success ? expert : null);
		}
	}

	/**
	 * 在平台给出的专家中找到这位专家并验证其密码
	 * @param experts 平台上项目（标段）的专家
	 * @return 验证通过时为 true
	 */
	private boolean checkExpert(JSONArray experts) {
		JSONObject expertJson = null;
		// The loop stops at the first entry whose userName equals the trimmed name, so if two
		// platform experts share a name the earlier one is checked.
		for (int i = 0; i < experts.size() && expertJson == null; i++) {
			if (expertName.equals(experts.getJSONObject(i).getString("userName"))) {
				expertJson = experts.getJSONObject(i);
			}
		}
		if (expertJson == null) {
			messageCallBack.callBackMsg(false, "交易平台上本项目的" + experts.size() + "位专家中没有【" + expertName + "】！");
			return false;
		}
		// 下载后的登录密码：平台给出的密码，没有时为默认密码（与下载专家相同）
		String downloadPassword = expertJson.getString("passWord");
		// Same rule as downloading: with no platform password the login password becomes the MD5
		// of the defaultPassword property, which is "1" when that property is absent.
		if (StringUtils.isEmpty(downloadPassword)) {
			downloadPassword = MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "1"));
		}
		// Base64 of "123456" decodes to "123456"; its MD5 must equal the download password
		// ignoring case, because a hex digest may be upper or lower case. A string that does not
		// decode gives null and fails here.
		byte[] inputPassword = Base64.decode(password);
		if (inputPassword == null
				|| !downloadPassword.equalsIgnoreCase(MD5Utils.getMD5String(new String(inputPassword, StandardCharsets.UTF_8)))) {
			messageCallBack.callBackMsg(false, "专家【" + expertName + "】的密码不正确！");
			return false;
		}
		String info = "专家【" + expertName + "】验证通过：" + ObjectUtils.getObjString(expertJson.get("company")) + " "
				+ ObjectUtils.getObjString(expertJson.get("professionalTitle")) + ("01".equals(expertJson.getString("isLeader")) ? " 评标组长" : "");
		messageCallBack.callBackMsg(true, info);
		// The local user is looked up by the platform account or ID card. Only when a user is
		// found can an existing expert record for this project be fetched.
		AuthUser user = new UserService().getUserByIdOrAccont(expertJson.getString("account"), expertJson.getString("idCard"));
		expert = user != null ? new ExpertService().getExpert(tenderProject.getId(), user.getId()) : null;
		if (expert != null) {
			messageCallBack.callBackMsg("该专家已在本项目中，下载专家时将更新其信息。");
		} else {
			// This Expert is built only in memory, carrying just a user with the name, for the
			// caller's use. It is never saved here.
			expert = new Expert();
			expert.setUser(new AuthUser());
			expert.getUser().setUserName(expertName);
			messageCallBack.callBackMsg("该专家尚未加入本项目，下载专家时将加入。");
		}
		return true;
	}
}
