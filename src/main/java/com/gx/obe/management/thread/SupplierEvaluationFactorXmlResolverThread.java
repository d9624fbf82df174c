/*
 * Rebuilds, on a background thread, each opened-bid supplier's evaluation-factor responses for one
 * tender from that supplier's factor XML file, and reports progress as text through the callback.
 * run acts only when a callback was given. It deletes the tender's stored rows, parses each
 * supplier's document, stamps the supplier id onto the factors and their items, batch-saves both
 * lists and ends with callBack.after(). setChildList and resolverEvaluationFactorFromElement turn
 * a nested factor XML tree into a flat list of EvaluationFactor objects, and top-level ordering
 * uses the instance counter sorNo.
 */
package com.gx.obe.management.thread;

import com.gx.obe.business.entity.EvaluationFactorItem;
import com.gx.obe.business.entity.SupplierEvaluationFactor;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.EvaluationFactorItemService;
import com.gx.obe.web.service.SupplierEvaluationFactorService;
import com.gx.obe.web.service.SupplierService;
import com.gx.utils.ParsingSupplierResponseXmlUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.swt.core.CallBack;

public class SupplierEvaluationFactorXmlResolverThread implements Runnable{

	/**
	 * Only this service is created at field init; the other two are created by the two-arg
	 * constructor. The no-arg constructor leaves callBack null, so run does nothing for such an
	 * instance.
	 */
	private SupplierService supplierService = new SupplierService();

	private SupplierEvaluationFactorService supplierEvaluationFactorService;

	private EvaluationFactorItemService evaluationFactorItemService;

	
	private Thread thread;
	private TenderProjectEntity tenderProjectEntity;
	private CallBack callBack;
	private Logger LOG = Logger.getLogger(SupplierEvaluationFactorXmlResolverThread.class);
	/**
	 * Sort number for top-level factors in setChildList; it starts at 1, is never reset and keeps
	 * counting across calls on the same instance.
	 */
	private int sorNo = 1;
	public SupplierEvaluationFactorXmlResolverThread(){
		LogUtils.logClass(SupplierEvaluationFactorXmlResolverThread.class);
	}
	
	public SupplierEvaluationFactorXmlResolverThread(TenderProjectEntity tenderProjectEntity,CallBack callBack){
		LogUtils.logClass(SupplierEvaluationFactorXmlResolverThread.class);
		this.tenderProjectEntity = tenderProjectEntity;
		this.callBack = callBack;
		supplierEvaluationFactorService = new SupplierEvaluationFactorService();
		evaluationFactorItemService = new EvaluationFactorItemService();
	}
	
	public void start(){
		// Each call creates and starts a new Thread on this same Runnable.
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop(){
		// Only drops the reference; a parse already running continues to the end.
		thread = null;
	}
	
	public void run() {
		if(callBack != null){
			analyFactorRespsonseXMl();
		}
	}

	/**
	 * 解析本地评标响应的XML
	 * @param supplierEvaluationFactorList
	 * @param supplier
	 * @param factorDoc
	 * @param evaluationFactorItemList
	 */
	private void analyLocalEvalFactor(List<SupplierEvaluationFactor> supplierEvaluationFactorList,Supplier supplier,Document factorDoc,List<EvaluationFactorItem> evaluationFactorItemList) {
		callBack.callBackString("正在解析"+supplier.getSupplierName()+"评标响应，请稍后......");
		List<SupplierEvaluationFactor> factorList = null;
		StringBuilder msg = new StringBuilder();
		try{
			// If parsing throws, factorList stays null, so nothing is added for this supplier and
			// the closing message reports 0 nodes.
			factorList = ParsingSupplierResponseXmlUtils.parsingEvaluationFactorXML(factorDoc,tenderProjectEntity);
		}catch(Exception e){
			LOG.error("解析评标响应指标文件失败",e);
			msg.append("解析【"+supplier.getSupplierName()+"】评标响应指标文件失败！");
			callBack.callBackString("解析评标响应文件失败！");
		}
		if(factorList!=null && factorList.size()>0){
			for(SupplierEvaluationFactor supplierEvaluationFactor:factorList){
				supplierEvaluationFactor.setSupplierId(supplier.getId());
				List<EvaluationFactorItem> itemList = supplierEvaluationFactor.getEvaluationFactorItemList();
				// Items inherit supplier id, factor code and tender id from their factor so they
				// can be saved on their own in the flat item list.
				for(EvaluationFactorItem item:itemList){
					item.setSupplierId(supplier.getId());
					item.setFactorCode(supplierEvaluationFactor.getFactorCode());
					item.setTenderId(supplierEvaluationFactor.getTenderId());
					evaluationFactorItemList.add(item);
				}
			}
			supplierEvaluationFactorList.addAll(factorList);
		}
		// The count is 0 when parsing failed or returned no factors.
		callBack.callBackString("解析"+supplier.getSupplierName()+"评标响应成功！共有"+(factorList==null ? 0 : factorList.size())+"个相应节点！");
	}
	
	/**
	 * 设置子节点
	 * @param childElementList
	 * @param parentFactor
	 * @param factorType
	 * @return
	 */
	public  List<EvaluationFactor> setChildList(List<Element> childElementList,EvaluationFactor parentFactor,String factorType){
		// Returning null for an empty or missing list ends the recursion at leaf nodes; callers
		// check for null.
		if(childElementList==null || childElementList.size() == 0){
			return null;
		}
		List<EvaluationFactor> factorList = new ArrayList<EvaluationFactor>();
		for(Element element:childElementList){
			// Every node gets a fresh UUID as its id, which children then use as their parentId.
			EvaluationFactor evaluationFactor = resolverEvaluationFactorFromElement(UuidUtils.getUUID(),parentFactor, element,factorType);
			if(evaluationFactor==null){
				continue;
			}
			factorList.add(evaluationFactor);
			// Each factor element needs a childFactorList child. The recursion is depth-first, so
			// descendants follow their parent in the returned list.
			List<Element> childrenElementList = element.element("childFactorList").elements();
			List<EvaluationFactor> childFactorList = setChildList(childrenElementList, evaluationFactor,factorType);
			if(parentFactor!=null && evaluationFactor!=null){
				parentFactor.addChild(evaluationFactor);
				// A child's sortNo is its position after being added, e.g. the third child of a
				// parent gets 3.
				evaluationFactor.setSortNo(parentFactor.getChildFactorList().size());
			}else{
				evaluationFactor.setSortNo(sorNo++);
			}
			if(childFactorList!=null && childFactorList.size()>0){
				factorList.addAll(childFactorList);
			}
			// Type "00" factors carry no scores, so summing and max defaults are skipped.
			if(factorType!=null && factorType.equals("00")){
				continue;
			}
			//如果父节点只有子节点，没有实际分数时，则算所以子节点的汇总分数
			if(evaluationFactor.getChildFactorList()!=null && evaluationFactor.getChildFactorList().size()>0){
				if(evaluationFactor.getFactorScore()==null || evaluationFactor.getFactorScore().compareTo(BigDecimal.ZERO)==0){
					BigDecimal totalScore = BigDecimal.ZERO;
					for(EvaluationFactor childEvaluationFactor: evaluationFactor.getChildFactorList()){
						totalScore = BigDecimalUtils.add(totalScore, childEvaluationFactor.getFactorScore());
					}
					evaluationFactor.setFactorScore(totalScore);
				}
			}
			//初始化最高分等于基本分
			if(evaluationFactor.getFactorMaxScore()==null || evaluationFactor.getFactorMaxScore().compareTo(BigDecimal.ZERO)==0){
				evaluationFactor.setFactorMaxScore(evaluationFactor.getFactorScore());
			}
			
		}
		return factorList;
	}
	
	/**
	 * 从XML节点解析评审指标
	 * @param id
	 * @param parentEvaluationFactor
	 * @param element
	 * @param factorType
	 * @return
	 */
	private EvaluationFactor resolverEvaluationFactorFromElement(String id,EvaluationFactor parentEvaluationFactor,Element element,String factorType) {
		EvaluationFactor evaluationFactor = new EvaluationFactor();
		evaluationFactor.setId(id);
		if(parentEvaluationFactor!=null){
			evaluationFactor.setParentId(parentEvaluationFactor.getId());
		}
		evaluationFactor.setAuditType(factorType);
		evaluationFactor.setTenderId(tenderProjectEntity.getId());
		evaluationFactor.setFactorName(element.element("name").getTextTrim());
		// The factor code falls back from the code text, to the id element text, to the generated
		// id. The name and code elements must exist.
		String factorCode = element.element("code").getTextTrim();
		if(factorCode!=null && factorCode.length()>0){
			evaluationFactor.setFactorCode(factorCode);
		}else{
			String sourceId = element.element("id").getTextTrim();
			if(sourceId!=null && sourceId.length()>0){
				evaluationFactor.setFactorCode(sourceId);
			}else{
				evaluationFactor.setFactorCode(id);
			}
		}
		// Scores are read only when the type is null or anything other than "00".
		if(factorType==null || !factorType.equals("00")){
			Element scoreElement = element.element("score");
			// A missing score element counts as "0".
			String scoreValue = "0";
			if(scoreElement!=null){
				scoreValue = scoreElement.getTextTrim();
			}
			String evalBidType = element.elementTextTrim("evalBidType");
			evaluationFactor.setEvalBidType(evalBidType);
			evaluationFactor.setFactorScore(ObjectUtils.getObjBigDecimal(scoreValue));
			evaluationFactor.setFactorMinScore(ObjectUtils.getObjBigDecimal(element.elementTextTrim("minScore")));
			evaluationFactor.setFactorMaxScore(ObjectUtils.getObjBigDecimal(element.elementTextTrim("maxScore")));
			//最小分缺省为零，最高分缺省为基本分
			if(evaluationFactor.getFactorMinScore()==null){
				evaluationFactor.setFactorMinScore(BigDecimal.ZERO);
			}
			if(evaluationFactor.getFactorMaxScore()==null){
				evaluationFactor.setFactorMaxScore(evaluationFactor.getFactorScore());
			}
			// When a weight element is present, it overrides the max score set from maxScore or
			// the base score.
			if(element.elementTextTrim("weight")!=null){
				evaluationFactor.setFactorMaxScore(ObjectUtils.getObjBigDecimal(element.elementTextTrim("weight")));
			}
		}
		evaluationFactor.setMemo(element.elementTextTrim("memo"));
		return evaluationFactor;
	}
	
	/**
	 * 解析指标响应文件
	 * 
	 */
	private void analyFactorRespsonseXMl() {
		// Stored rows are removed before any parsing, so a rerun replaces earlier results instead
		// of adding to them.
		supplierEvaluationFactorService.deleteByTenderId(tenderProjectEntity.getId());
		evaluationFactorItemService.deleteByTenderId(tenderProjectEntity.getId());
		List<Supplier> supplierList = supplierService.getSupplierOpenBidList(tenderProjectEntity.getId());
		List<SupplierEvaluationFactor> supplierEvaluationFactorList = new ArrayList<SupplierEvaluationFactor>();
		List<EvaluationFactorItem> evaluationFactorItemList = new ArrayList<EvaluationFactorItem>();
		if(supplierList!=null && supplierList.size()>0){
			for(Supplier supplier:supplierList){
				String supplierFactorXmlPath = FileConstants.getBidFilePath(tenderProjectEntity.getId(), supplier.getId())+FileConstants.PSZB_XML;
				Document factorDoc = XmlUtils.getXmlDocument(supplierFactorXmlPath);
				// A supplier whose document comes back null is skipped without a message.
				if(factorDoc!=null){
					analyLocalEvalFactor(supplierEvaluationFactorList,supplier,factorDoc,evaluationFactorItemList);
				}
			}
		}
		callBack.callBackString("正在批量保存解析结果，请稍后。。。");
		// Items are saved first and their save result is not checked; success is judged only by
		// the factor save count.
		evaluationFactorItemService.batchSave(evaluationFactorItemList);
		int result = supplierEvaluationFactorService.batchSave(supplierEvaluationFactorList);
		if(result==supplierEvaluationFactorList.size()){
			callBack.callBackString("批量保存解析结果成功！");
		}else{
			callBack.callBackString("批量保存解析结果失败！");
		}
		// after() is the last callback, sent whether the save succeeded or not.
		callBack.after();
	}
	
	
	
	
}
