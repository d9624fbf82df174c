/*
 * Fetches the project's expert list from the server and passes each expert not already known
 * through the callback. run builds the request URL from a configurable method path, posts it,
 * hands the response to resolveXml, logs the outcome with ActionLogUtils, and ends with a status
 * message and after. resolveXml turns each JSON entry whose account is absent from expertMap into
 * an Expert wrapping an AuthUser. The callback is optional throughout, but expertMap must be
 * non-null because every entry is looked up in it.
 */
package com.gx.obe.management.thread;

import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.utils.ActionLogUtils;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.swt.core.CallBack;

/**
 * 下载专家（跳过已存在的专家）
 */
public class DownloadExpertRemoveHasButSelectThread extends Thread {
    private CallBack callBack;
    private TenderProjectEntity tenderProject;
    private Map<String, Expert> expertMap;

    public DownloadExpertRemoveHasButSelectThread(TenderProjectEntity tenderProject, String webserviceAddress,
            Map<String, Expert> expertMap, CallBack callBack) {
        this.callBack = callBack;
        this.tenderProject = tenderProject;
        this.expertMap = expertMap;
    }

    @Override
    public void run() {
        // The downLoadExpertList property overrides the request path; without it, the default path
        // shown is used.
        String method = PropertiesUtils.getWebserviceProperty("downLoadExpertList",
                "tenderProjectInfoHS.do?getExpertList");

        HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProject, method);
        httpUrl.setAttribute("PhaseType", tenderProject.getPhaseType());

        if (callBack != null) {
            callBack.callBackString("正在获取评标专家,请稍后...");
        }
        // The result only feeds the server log, and after is called whether parsing succeeded or
        // not.
        boolean flag = resolveXml(tenderProject, tenderProject, HttpUtils.doPost(httpUrl));
        ActionLogUtils.addServerLog(tenderProject.getId(), "更新专家", httpUrl, flag);
        
        if (callBack != null) {
            callBack.callBackString("评标专家获取结束！");
            callBack.after();
        }
    }

    /**
     * 解析服务器返回的专家数据
     */
    @SuppressWarnings("unchecked")
    private boolean resolveXml(TenderProjectEntity tenderProject, TenderProjectEntity project, HttpResponse response) {
        // A missing or failed response yields false; the server message is reported only when a
        // response exists and carries one.
        if (response == null || !response.getStatus()) {
            if (callBack != null && response != null && response.getMsg() != null) {
                callBack.callBack(false, "消息：" + response.getMsg());
            }
            return false;
        }

        JSONArray expertListArray = response.getDataJSONArray("expertList");
        if (expertListArray == null) {
            return false;
        }
        Object[] expertJsonList = expertListArray.toArray();
        // An empty list also counts as failure, while a non-empty list returns true even if every
        // account is skipped.
        if (expertJsonList == null || expertJsonList.length <= 0) {
            return false;
        }
        for (Object object : expertJsonList) {
            JSONObject expertJson = (JSONObject) object;
            AuthUser user = new AuthUser();
            String account = (String) expertJson.get("account");
            // Accounts already present in expertMap are skipped, so only new experts reach the
            // callback.
            if (expertMap.get(account) == null) {
                user.setUserAccount(account);
                user.setSpecialty((String) expertJson.get("specialty"));
                user.setGender((String) expertJson.get("gender"));
                user.setUserName((String) expertJson.get("userName"));
                user.setUserIdcard((String) expertJson.get("idCard"));
                user.setPhone((String) expertJson.get("phone"));
                user.setProfessionalTitle((String) expertJson.get("professionalTitle"));
                // An absent or blank password falls back to the MD5 hash of the defaultPassword
                // property, which defaults to 1.
                if (expertJson.get("passWord") != null && !"".equals(expertJson.get("passWord"))) {
                    user.setUserPassword((String) expertJson.get("passWord"));
                } else {
                    user.setUserPassword(MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "1")));
                }
                user.setCompany((String) expertJson.get("company"));
                Expert expert = new Expert();
                expert.setUser(user);
                // Only the value 01 marks a leader; otherwise isLeader is left unset on the
                // expert.
                if (expertJson.get("isLeader") != null && "01".equals(expertJson.get("isLeader"))) {
                    expert.setIsLeader("1");
                }

                // ①商务评审
                // ②技术评审
                // ③价格评分
                String type = ObjectUtils.getObjString(expertJson.get("type"));
                // Each review kind found as a substring of type sets its own bit: 01 gives 2, 02
                // gives 4 and 03 gives 8. For example, a type of 01,03 becomes 2 | 0 | 8 = 10.
                int busType = type.contains("01") ? 2 : 0;
                int tecType = type.contains("02") ? 4 : 0;
                int priceType = type.contains("03") ? 8 : 0;

                expert.setEvalBidType(busType | tecType | priceType);
                if (callBack != null) {
                    callBack.callBack(true, expert);
                }
            }
        }
        return true;
    }
}
