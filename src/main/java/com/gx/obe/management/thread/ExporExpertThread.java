/*
 * Exports the experts of one tender to an XML file on a background thread. run queries the experts
 * and adds one memberInfo element per expert, filled by createExpertItem, under a downWorkGmember
 * root. The document is written as UTF-8 to saveFilePath. Progress goes through callBack, and
 * after() follows the closing message.
 */
package com.gx.obe.management.thread;

import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.expert.ExpertService;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.core.CallBack;

/**
 * 导出专家
 */
public class ExporExpertThread implements Runnable {
	private ExpertService expertService;//专家服务
	private Thread thread;
	private TenderProjectEntity tenderProjectEntity;//标段实体类
	private String saveFilePath;//导出文件保存路径
	private CallBack callBack;//回调

    /**
     * 初始化
     *
     * @param tenderProjectEntity 标段实体类
     * @param saveFilePath  导出文件保存路径
     * @param callBack      回调
     */
	public ExporExpertThread(TenderProjectEntity tenderProjectEntity, String saveFilePath, CallBack callBack) {
		this.tenderProjectEntity = tenderProjectEntity;
		this.saveFilePath = saveFilePath;
		this.callBack = callBack;
		this.expertService = new ExpertService();
	}

	public void start() {
		this.thread = new Thread(this);
		// A new named thread is created on each call.
		this.thread.setName("导出专家线程");
		this.thread.start();
	}

	public void stop() {
		this.thread = null;
	}

	@Override
	public void run() {
		// 查询标段下所有评委专家
		List<Expert> expertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		if (expertList != null && expertList.size() > 0) {
			Document expertDoc = DocumentHelper.createDocument();
			// 创建Root标签
			Element expertElement = expertDoc.addElement("downWorkGmember");

			// Adds an empty xmlns attribute to the root element.
			expertElement.addAttribute("xmlns", "");
			// 创建下属标签
			for (Expert expert : expertList) {
				createExpertItem(expertElement, expert);
			}

			// 生成Xml文件
			if(XmlUtils.createXmlFile(expertDoc, saveFilePath, new String[]{"UTF-8"})) {
				callBackMsg("√导出专家成功！");
			} else{
				callBackMsg("×导出专家失败！");
			}

		} else {
			callBackMsg("×未检测到评标专家！");
		}
		// Sent on every path, followed by after() when a callback is set.
		callBackMsg("导出专家结束！");
		if (callBack != null) {
            callBack.after();
        }
	}

	/**
	 * 创建专家项
	 * @param expertsElement 专家xml标签
	 * @param expert 标段下的专家
	 */
	private void createExpertItem(Element expertsElement, Expert expert) {
		String userName = "";
		String professionalTitle = "";
		String speciality = "";
		String phone = "";
		String company = "";
		String idCard = "";

		// Without a user, every personal field stays an empty string, so the element is still
		// written.
		AuthUser user = expert.getUser();
		if(user != null){
			userName = ObjectUtils.getObjString(user.getUserName());
			professionalTitle = ObjectUtils.getObjString(user.getProfessionalTitle());
			speciality = ObjectUtils.getObjString(user.getSpecialty());
			phone = ObjectUtils.getObjString(user.getPhone());
			company = ObjectUtils.getObjString(user.getCompany());
			idCard = ObjectUtils.getObjString(user.getUserIdcard());
		}

		callBackMsg("正在创建【" + userName + "】专家标签...");
		// 创建子节点
		Element expertElement = expertsElement.addElement("memberInfo");
		//创建子节点下的各个属性
		expertElement.addElement("workgmId").setText("");
		expertElement.addElement("subProjCode").setText("");
		expertElement.addElement("workgmName").setText(userName);
		expertElement.addElement("workgmDuty").setText(professionalTitle);
		expertElement.addElement("workgmSpeciality").setText(speciality);
		expertElement.addElement("workgmLinkerPhone").setText(phone);
		expertElement.addElement("workgmOrgName").setText(company);

		expertElement.addElement("isLeader").setText(ObjectUtils.getObjString(expert.getIsLeader()));
		// The isAmount element carries the expert type.
		expertElement.addElement("isAmount").setText(ObjectUtils.getObjString(expert.getExpertType()));

		expertElement.addElement("idCard").setText(idCard);

		expertElement.addElement("tel").setText("");
	}

	/**
     * 回调CallBackMsg
     *
     * @param msg 消息
     */
	private void callBackMsg(String msg) {
        if (callBack != null) {
            callBack.callBackString(msg);
        }
    }
}
