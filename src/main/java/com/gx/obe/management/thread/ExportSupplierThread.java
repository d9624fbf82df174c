/*
 * Exports a tender project's suppliers to an XML file on a background thread and reports progress
 * through an optional callback. run loads the supplier list by project id and builds a
 * supplierList root with one record per supplier through createSupplierItem. It then writes the
 * document as UTF-8 to the save path. Every message goes through callBackMsg, and after() is
 * called last so the caller learns when the work is over.
 */
package com.gx.obe.management.thread;

import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;

import java.text.MessageFormat;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.core.CallBack;

/**
 * 导出入围供应商-线程
 *
 */
public class ExportSupplierThread implements Runnable {
	

	private SupplierService supplierService = new SupplierService();
	
	private Thread thread;
	
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * 保存文件路径
	 */
	private String saveFilePath;
	
	private CallBack callBack;
	
	/**
	 * 供应商单位描述
	 */
	private String supplierName;
	
	public ExportSupplierThread(TenderProjectEntity tenderProject, String saveFilePath, CallBack callBack) {
		this.tenderProjectEntity = tenderProject;
		this.saveFilePath = saveFilePath;
		this.callBack = callBack;
		// The tender type is read from tenderProject here, so the constructor needs a non-null
		// project.
		supplierName = I18N.getString("supplierName", tenderProject.getTenderType());
	}
	
	/**
	 * start:(启动). 
	 */
	public void start(){
		// Each call makes a new Thread that runs this same instance.
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * stop:(终止线程). 
	 */
	public void stop() {
		thread = null;
	}
	
	@Override
	public void run() {
		//查询所有招标项目的供应商
		List<Supplier> supplierList = supplierService.getSupplierList(tenderProjectEntity.getId());
		// A null list and an empty list both take the no-data branch, which still ends with the
		// finished message and after().
		if(supplierList != null && supplierList.size() > 0) { // 存在供应商
			Document supplierDoc = DocumentHelper.createDocument();
			// 添加子节点的信息   
			Element suppliersElement = supplierDoc.addElement("supplierList"); 
			// Puts an explicit empty xmlns attribute on the root element.
			suppliersElement.addAttribute("xmlns", "");
		    for (Supplier supplier : supplierList) {//创建存放供应商的信息的xml
		    	createSupplierItem(suppliersElement, supplier);
			}
		    
		    // 创建XML文档
		    if(XmlUtils.createXmlFile(supplierDoc, saveFilePath,"UTF-8")) {
		    	callBackMsg("√" + Messages.Tips_exportSuccess);
		    }else {
		    	callBackMsg("×" + Messages.Tips_exportFail);
		    }
		}else {//没有供应商信息
			callBackMsg("×" + Messages.Tips_noExportableData);
		}
		// This is sent on every path after the outcome message, and after() follows it.
		callBackMsg(Messages.Tips_exportFinished);
		if(callBack != null) {
			callBack.after();
		}
	}
	
	/**
	 * 创建单个供应商信息
	 *
	 */
	private void createSupplierItem(Element suppliersElement, Supplier supplier) {
		// The same converted name is used in the progress message, the supplierName element and
		// the per-supplier success message.
		String name = ObjectUtils.getObjString(supplier.getSupplierName());
		callBackMsg("正在导出["+ name +"]...");
		// Each supplier gets its own record holding eight child elements, always in the same
		// order: supplierName, orgCode, linker, idCard, linkerTel, address, zipCode, memo.
		Element supplierElement = suppliersElement.addElement("ecpTenderApplyRec");

		//供应商名称
		Element name_ = supplierElement.addElement("supplierName");
		name_.setText(name);
		//组织机构代码
		Element orgCode = supplierElement.addElement("orgCode");
		orgCode.setText(ObjectUtils.getObjString(supplier.getOrgCode()));
		//联系人
		Element linker = supplierElement.addElement("linker");
		linker.setText(ObjectUtils.getObjString(supplier.getLinker()));
		//身份证号
		Element idCard = supplierElement.addElement("idCard");
		idCard.setText(ObjectUtils.getObjString(supplier.getIdCard()));
		//联系人电话
		Element linkerTel = supplierElement.addElement("linkerTel");
		linkerTel.setText(ObjectUtils.getObjString(supplier.getLinkerTel()));
		//地址
		Element address = supplierElement.addElement("address");
		address.setText(ObjectUtils.getObjString(supplier.getAddress()));
		//邮政编码
		Element zipCode = supplierElement.addElement("zipCode");
		zipCode.setText(ObjectUtils.getObjString(supplier.getZipcode()));
		//备注
		Element memo = supplierElement.addElement("memo");
		memo.setText(ObjectUtils.getObjString(supplier.getMemo()));
		// This reports that the record was built in memory; the file itself is only written later
		// in run.
		callBackMsg("√" + MessageFormat.format(Messages.Tips_exportSuccessFormat, name));
	}
	
	
	/**
	 * With a null callback, messages are dropped, so the export runs without a listener.
	 */
	private void callBackMsg(String msg) {
		if(callBack != null) {
			callBack.callBackString(msg);
		}
	}
	
}
