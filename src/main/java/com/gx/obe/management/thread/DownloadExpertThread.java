/*
 * Downloads the expert list for a tender section from the server on a background thread and stores
 * each expert locally. run builds and posts the request and hands the response to resolveXml,
 * which turns each JSON entry into an Expert with an AuthUser and passes it to setExpertMessgae.
 * That method calls createUserAndAuthRole to find or create the login account and its role, then
 * adds the prepared Expert to the shared expertList. After the loop the list is saved in one
 * batch, and downloaded experts no longer sent by the server are deleted. Progress goes through
 * the MessageCallBack, and callBack.after runs once the outcome is logged, whatever flag
 * resolveXml returned.
 */
package com.gx.obe.management.thread;

import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.http.util.Base64;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.SpellHelper;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.ActionLogUtils;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.utils.MessageCallBack;
import org.eclipse.swt.graphics.Image;

/**
 * 下载专家线程
 */
public class DownloadExpertThread extends Thread {
    /**
     * Left null by the constructor and created on first use in createUserAndAuthRole.
     */
    private UserService userService;//用户服务
    private UserRoleService userRoleService;//用户角色服务
    private ExpertService expertService;//专家服务
    private CallBack callBack;//回调
    private TenderProjectEntity tenderProjectEntity;//项目

    /**
     * Loaded when the thread object is built; its bytes become the Base64 avatar of every newly
     * created user.
     */
    private Image defaultAvatorImage = ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/idCard.png");//默认头像
    private MessageCallBack messageCallBack;//信息回调
    /**
     * Filled by setExpertMessgae during resolveXml and then saved as one batch; also used to
     * decide which old experts are deleted.
     */
    private List<Expert> expertList = new ArrayList<>(); // 下载的专家列表

    /**
     * 初始化下载专家线程
     *
     * @param tenderProjectEntity 标段实体类
     * @param wsServiceUrl  webservice地址
     * @param callBack      回调
     */
    public DownloadExpertThread(TenderProjectEntity tenderProjectEntity, String wsServiceUrl, CallBack callBack) {
        super();
        this.callBack = callBack;
        this.tenderProjectEntity = tenderProjectEntity;
        // Wraps the same callBack whose after() ends run, so progress text and completion go to
        // one receiver.
        this.messageCallBack = new MessageCallBack(callBack);
        this.userRoleService = new UserRoleService();
        this.expertService = new ExpertService();
    }


    @Override
    public void run() {
    	// The request path comes from the webservice properties, with the given path used when the
    	// key has no value.
    	String method = PropertiesUtils.getWebserviceProperty("downLoadExpertList", "tenderProjectInfoHS.do?getExpertList");
    	HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity, method);
    	httpUrl.setAttribute("PhaseType",tenderProjectEntity.getPhaseType());
    	
        boolean flag = false;
        messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadingAndWaitFormat, Messages.EvalExpert));
        // The same entity is passed as project and child; a null response from doPost is treated
        // by resolveXml as failure and returns false.
        flag = resolveXml(tenderProjectEntity, tenderProjectEntity, HttpUtils.doPost(httpUrl));
        ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "下载专家", httpUrl, flag);

        // The finished message is shown even when the download failed; only the earlier messages
        // carry the error.
        messageCallBack.callBackMsg("\r\n");
        messageCallBack.callBackMsg(MessageFormat.format(Messages.Tips_downloadFinishedFormat, Messages.EvalExpert));
        if (callBack != null) {
            callBack.after();
        }
    }

    /**
     * 下载专家信息后解析返回数据
     *
     * @param tenderProjectEntity 项目
     * @param childProject        标段
     * @param httpResponse        服务器回复
     * @return true-成功，false-失败
     */
    @SuppressWarnings("unchecked")
	private boolean resolveXml(TenderProjectEntity tenderProjectEntity, TenderProjectEntity childProject, HttpResponse httpResponse) {
    	// Stays false unless the response is valid and either the server list is empty or the
    	// batch save succeeds.
    	boolean flag = false;

        if(httpResponse != null && httpResponse.getStatus()){
            // 原专家信息map
            List<Expert> oldExpertList = expertService.getExpertByTenderId(tenderProjectEntity.getId());
            // Keyed by account, so if two old experts share an account only the last one is kept.
            Map<String, Expert> oldExpertMap = new HashMap<String, Expert>();
            if (oldExpertList != null && oldExpertList.size() > 0) {
                for (Expert expert : oldExpertList) {
                    oldExpertMap.put(expert.getUser().getUserAccount(), expert);
                }
            }
            
            JSONArray supplierListArray = httpResponse.getDataJSONArray("expertList");

            // A missing expertList key skips the loop and falls through to the "no downloadable
            // expert" message.
            if (supplierListArray != null) {
                Object[] supplierJsonList = supplierListArray.toArray();
                if (supplierJsonList != null && supplierJsonList.length > 0) { 
                    for (Object object : supplierJsonList) {
                    	JSONObject expertJson = (JSONObject) object;

                    	AuthUser user = new AuthUser();
                    	user.setUserAccount(((String) expertJson.get("account")));
                    	user.setSpecialty(((String) expertJson.get("specialty")));
                    	user.setGender(((String) expertJson.get("gender")));
                    	user.setUserName(((String) expertJson.get("userName")));
                    	user.setUserIdcard(((String) expertJson.get("idCard")));
                    	user.setPhone(((String) expertJson.get("phone")));
                    	user.setProfessionalTitle(((String) expertJson.get("professionalTitle")));
                    	// A null or empty password is replaced by the MD5 of the configured
                    	// default password, so createUserAndAuthRole never sees it empty on this
                    	// path.
                    	if (expertJson.get("passWord") == null || "".equals(expertJson.get("passWord"))) {
                    		user.setUserPassword(MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "123456")));
                		} else {
                			user.setUserPassword(((String) expertJson.get("passWord")));
                		}
                    	user.setCompany(((String) expertJson.get("company")));
                    	Expert expert = new Expert();
                        expert.setUser(user);
                        
                        // The server's "01" is stored locally as "1"; any other value leaves
                        // isLeader unset, which setExpertMessgae turns into "0" for new experts.
                        if (expertJson.get("isLeader") != null && "01".equals((String) expertJson.get("isLeader"))) {
                        	expert.setIsLeader("1");
                        }
                        // A server expertType of "01" is stored locally as "02"; other values
                        // leave the field unset.
                        if (expertJson.get("expertType") != null && "01".equals((String) expertJson.get("expertType"))) {
                        	expert.setExpertType("02");
                        }
                        String type = ObjectUtils.getObjString(expertJson.get("type"));
                        // Each code present sets one bit, e.g. type "01,03" gives 2 | 0 | 8 = 10;
                        // an empty or absent type gives 0. The test is a substring match.
                        int busType = type.contains("01") ? 2 : 0;
                        int tecType = type.contains("02") ? 4 : 0;
                        int priceType = type.contains("03") ? 8 : 0;
                        expert.setEvalBidType(busType | tecType | priceType);// 评标类型
                        // Adds the expert to expertList only when its account could be found or
                        // created.
                        this.setExpertMessgae(expert);
                       
                        // Accounts still sent by the server are dropped from the old map, so it
                        // ends up holding only experts the server no longer lists.
                        if (oldExpertMap.get(((String) expertJson.get("account"))) != null) {
                        	oldExpertMap.remove(((String) expertJson.get("account")));
                        }
                    }
                } else {
                    // An empty array counts as success and returns before saving, so no old
                    // experts are deleted in that case.
                    flag = true;
                    return flag;
                }
            }
            if(expertList != null && expertList.size() > 0) {
            	if(expertService.batchSaveOrUpdate(expertList)) {
            		flag = true;
            		// 以前下载、平台上已不再有的专家从项目中删除（本地添加的专家保留）
            		for (Expert oldExpert : oldExpertMap.values()) {
            			// Only accounts with source "01", the mark set on users created by this
            			// download, are removed, and only when their userId is absent from the new
            			// list.
            			if ("01".equals(oldExpert.getUser().getSource())
            					&& expertList.stream().noneMatch(expert -> oldExpert.getUserId().equals(expert.getUserId()))) {
            				expertService.deleteExpert(tenderProjectEntity.getId(), oldExpert.getUserId());
            			}
            		}
            		// The count covers every expert saved, new and updated alike.
            		messageCallBack.callBackMsg(Messages.Tips_downloaded + expertList.size() + "位" + Messages.EvalExpert + "！");
            	} else {
            		messageCallBack.callBackMsg(false, Messages.Tips_expertDownloadFailed);
            	}
            } else {
            	messageCallBack.callBackMsg(false, Messages.Tips_notFoundDownloadableExpert);
            }
        }
        return flag;
    }

    /**
     * 设置专家信息
     *
     * @param member 专家委员会成员
     */
    private void setExpertMessgae(Expert member) {
        // 生成登陆信息
        AuthUser user = createUserAndAuthRole(member);
        // A null user means the account could not be created; the expert is skipped and reported
        // as failed.
        if (user != null) {

            // An existing expert record for this tender and user decides between the create path
            // and the update path.
            Expert tempExpert = expertService.getExpert(tenderProjectEntity.getId(), user.getId());
            if (tempExpert == null) {
                messageCallBack.callBackMsg(true, MessageFormat.format(Messages.Tips_downloadingFormat,
                        (member != null && member.getUser() != null) ? member.getUser().getUserName() : ""));

                // The downloaded object itself becomes the stored record, stamped with the current
                // time and the logged-in user as creator.
                tempExpert = member != null ? member : new Expert();
                tempExpert.setCreateTime(NowTimeUtils.getNowDate());
                tempExpert.setCreateUserId(Constants.USER.getId());
                if (StringUtil.empty(tempExpert.getIsLeader())) {
                    tempExpert.setIsLeader("0");
                }
            } else {
                messageCallBack.callBackMsg(true, MessageFormat.format(Messages.Tips_updatingFormat,
                        (member != null && member.getUser() != null) ? member.getUser().getUserName() : ""));

                // On update only the leader and expert-type fields are copied from the download; a
                // null from the server overwrites the stored value.
                tempExpert.setIsLeader(member.getIsLeader());
                tempExpert.setExpertType(member.getExpertType());
            }
            // A section is attached to its parent project; a tender without a parent uses its own
            // id.
            tempExpert.setProjectId(tenderProjectEntity.getParentId() != null ? tenderProjectEntity.getParentId() : tenderProjectEntity.getId());
            tempExpert.setTenderId(tenderProjectEntity.getId());
            // The user carries the resolved id, so the saved expert points at the existing or
            // newly created account.
            tempExpert.setUser(user);
            tempExpert.setUserId(user.getId());
            expertList.add(tempExpert);
        } else {
            messageCallBack.callBackMsg(false, MessageFormat.format(Messages.Tips_downloadFailFormat,
                    "[" + ((member != null && member.getUser() != null) ? member.getUser().getUserName() : "") + "]"));
        }
    }


    /**
     * 创建用户和用户角色
     *
     * @param evalExpert 专家
     * @return userExpert 用户
     */
    private AuthUser createUserAndAuthRole(Expert evalExpert) {
        if (evalExpert != null) {
            AuthUser user = evalExpert.getUser() != null ? evalExpert.getUser() : new AuthUser();
            // When the server sends no account, one is derived from the user name through
            // SpellHelper.
            if(StringUtil.empty(user.getUserAccount())) {
                user.setUserAccount(SpellHelper.getEname(user.getUserName()));
            }
            if(userService == null) {
                userService = new UserService();
            }
            // Matches an existing user by account or by ID card number.
            AuthUser tempUser = userService.getUserByIdOrAccont(user.getUserAccount(), user.getUserIdcard());
            if (tempUser == null) {
            	//用户密码为空时使用默认密码
                if(StringUtil.empty(user.getUserPassword())){
                    // Fallback default password for experts reaching this method with an empty
                    // password.
                    user.setUserPassword(MD5Utils.getMD5String(PropertiesUtils.getProperty("defaultPassword", "1")));
                }
                user.setId(UuidUtils.getUUID());
                // New accounts get a fixed gender, replacing the one sent by the server.
                user.setGender("1");
                user.setUserType("02");
                user.setCreateTime(NowTimeUtils.getNowDate());
                user.setUseStatus("01");
                user.setAvatar(Base64.encode(ImageResolver.getImageBytes(defaultAvatorImage)));
                // Source "01" is what resolveXml later checks before deleting an expert no longer
                // on the server.
                user.setSource("01");
                // If the insert fails no role is created and null signals failure to
                // setExpertMessgae.
                if (userService.createUserInfo(user) == null) {
                    return null;
                }
                
                userRoleService.createUserRole(user.getId(), new String[]{"EXPERT"});
            } else {
                user.setId(tempUser.getId());
                // For an existing user only the listed fields are updated, so gender, avatar,
                // source and status stay as stored; initUserRole then sets the EXPERT role.
                userService.updateAssignProperty(user, new String[]{"userName", "userPassword", "professionalTitle", "userIdcard", "phone", "specialty", "company"});
                userRoleService.initUserRole(user.getId(), "EXPERT");
            }
            return user;
        }
        return null;
    }

}
