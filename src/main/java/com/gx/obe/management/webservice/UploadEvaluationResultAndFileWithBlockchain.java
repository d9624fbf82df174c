/*
 * Builds a set of XML files that describe a tender project's evaluation, zips them together with
 * copies of the report and attachment files, and hands the upload to a registration thread whose
 * callback decides success. uploadEvaluateResult calls getZipFile, which first loads suppliers,
 * rules and per-step results into the instance's lists and maps, then runs each create*Xml
 * builder. It indexes every file that exists in BidEvaluationResultFileIndex.xml and zips all
 * paths into evalResult.zip. The builders share lazily loaded lists and step-keyed caches, so
 * whichever builder runs first fills an entry and the rest reuse it. Progress goes through
 * callBackMsg to the listener held in callBack.
 */
package com.gx.obe.management.webservice;

import com.gx.obe.business.entity.ScoreItem;
import com.gx.obe.business.entity.SupplierEvaluationFactor;
import com.gx.obe.business.entity.SupplierEvaluationStep;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.business.http.UploadListener;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.file.utils.ZipUtils;
import com.gx.obe.common.widget.thread.MyRunnable;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.enumeration.CommonEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.SerializeUtils;
import com.gx.obe.util.utils.SortUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.EvaluationFactorResult;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierEvaluationResult;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.TransactionServer;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationGroup;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.expert.ExpertEvaluationResult;
import com.gx.obe.web.entity.price.BidPriceHisResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceHisResultService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierEvaluationFactorService;
import com.gx.obe.web.service.SupplierEvaluationResultService;
import com.gx.obe.web.service.SupplierEvaluationStepService;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.WorkerService;
import com.gx.obe.web.service.evaluation.EvaluationFactorResultService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationGroupService;
import com.gx.obe.web.service.evaluation.EvaluationStepExpertService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationResultService;
import com.gx.obe.web.service.expert.ExpertService;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.core.CallBack;

/**
 * 类说明:上传评标结果和上传评标结果文件到中招公信链
 *
 */
public class UploadEvaluationResultAndFileWithBlockchain implements IUploadEvaluateResult {

	/**
	 * Used only by getZipFile to load supplierList; created eagerly, unlike the other services,
	 * which are created on first use.
	 */
	private SupplierService supplierService = new SupplierService();
	
	private TenderProjectService tenderProjectService;
	
	private ProjectRuleService projectRuleService;
	
	private SupplierEvaluationStepService supplierEvaluationStepService;
	
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	
	private ExpertService expertService = new ExpertService();
	
	private WorkerService workerService;
	
	private ExpertEvaluationResultService expertEvaluationResultService;
	
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	
	private SupplierEvaluationResultService supplierEvaluationResultService;
	
	private Logger LOG = Logger.getLogger(UploadEvaluationResultAndFileWithBlockchain.class);
	
	/**
	 * Target of every progress message. It is set by uploadEvaluateResult, and getZipFile replaces
	 * it only when given a non-null listener; while it is null, callBackMsg writes nothing.
	 */
	private UploadListener callBack;
	
	/**
	 * Project that every builder reads its id, name and numbers from. Both public entry points
	 * assign it, so getZipFile can be called on its own.
	 */
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * Loaded in getZipFile; replaced by an empty entity when the project has no rule, so builders
	 * call its getters without a null check and write whatever the empty entity returns.
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	
	/**
	 * Set only when the project has a parentId; it is also attached to the project entity and
	 * passed to HttpUtils when building the upload URL.
	 */
	private TenderProjectEntity parentProject; 
	
	private TransactionServer transactionServer;
	
	/**
	 * Suppliers returned by getOpenBidSuccessSupplier, or an empty list when that returns null.
	 * Every supplier-level builder iterates it in this same order, so supplier elements appear in
	 * the same sequence in each file.
	 */
	private List<Supplier> supplierList;
	
	/**
	 * Passed as the only element of the options array to every XmlUtils.createXmlFile call.
	 */
	private final String XML_ENCODING = "UTF-8";
	
	private EvaluationStepExpertService evaluationStepExpertService;  
	
	private EvaluationFactorResultService evaluationFactorResultService = new EvaluationFactorResultService();  
	
	/**
	 * Formats expert sign times as year-month-day hour:minute:second in Expert.xml.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private SupplierOpeningResultService supplierOpeningResultService;
	
	private EvaluationGroupService evaluationGroupService;
	
	private SupplierEvaluationFactorService supplierEvaluationFactorService;
	
	/**
	 * Loaded on first use by setFactorToClearBidContent with a null type filter and reused for
	 * every supplier's business and technology sections.
	 */
	private List<EvaluationFactor> allEvaluationFactorList;
	
	/**
	 * Project's step list, fetched on first use by whichever method needs it first and then shared
	 * by all the step-based builders for the life of the instance.
	 */
	private List<EvaluationStep> evaluationStepList;
	
	/**
	 * Experts fetched with the argument "03"; filled by the first builder that needs it and reused
	 * by the expert files, the clear-bid user map and Expert.xml.
	 */
	private List<Expert> allExpertList;
	
	private List<Worker> allWorkerList;
	
	/**
	 * Keyed by supplierId and stepId joined with an underscore, so supplier "p3" in step "s2" is
	 * stored as "p3_s2". String.valueOf turns a null supplierId into the text "null".
	 */
	private Map<String,SupplierEvaluationStep> supplierEvaluationStepMap = new HashMap<String, SupplierEvaluationStep>();
	
	/**
	 * Keyed by userId, stepId and supplierId joined with underscores; expert "u1", step "s2" and
	 * supplier "p3" give "u1_s2_p3". Readers must build the key in the same order or the lookup
	 * misses and empty fields are written.
	 */
	private Map<String,ExpertEvaluationResult> expertEvaluationResultMap = new HashMap<String, ExpertEvaluationResult>();
	
	/**
	 * Keyed by supplierId; if two results share a supplierId, the later one in the service's list
	 * replaces the earlier one.
	 */
	private Map<String,SupplierEvaluationResult> supplierEvaluationResultMap = new HashMap<String, SupplierEvaluationResult>();
	
	/**
	 * Keyed by supplierId; read only by the multi-round price file and its rank helpers, whereas
	 * other builders read the opening result attached to each Supplier.
	 */
	private Map<String,SupplierOpeningResult> supplierOpeningResultMap = new HashMap<String, SupplierOpeningResult>();
	
	/**
	 * Caches each step's expert list by step id. Three builders share it, so the service is
	 * queried at most once per step for each instance, even when the answer is null.
	 */
	private Map<String,List<Expert>> stepExpertListMap = new HashMap<String, List<Expert>>();
	
	/**
	 * Caches factor lists by step id and is shared by several builders. The first builder to fill
	 * an entry decides its content: for a type 06 step that is getEvaluationStepFactorList, which
	 * may add a placeholder factor, and later readers of that step see the same list.
	 */
	private Map<String,List<EvaluationFactor>> stepEvaluationFactorListMap = new HashMap<String, List<EvaluationFactor>>();
	
	/**
	 * Caches, per step id, the single expert whose factor results supply the base price of type 06
	 * steps.
	 */
	private Map<String,Expert> stepExpertMap = new HashMap<String, Expert>();

	private BidPriceHisResultService bidPriceHisResultService;
	
	/**
	 * Maps the original file name of each report or attachment to the URL returned by
	 * OSSUtil.fileDownload. It is passed to the registration thread; two files with the same name
	 * keep only the later URL.
	 */
	private Map<String, String> fileUrlMap = new HashMap<String,String>();

	
	/**    
	 * 方法说明:上传评标结果文件到中招公信链  
	 */
	@Override
	public void uploadEvaluateResult(TenderProjectEntity tenderProjectEntity,List<File> reportFileList,List<File> attachmentFileList,UploadListener callBack){
		// 设置参数
		this.callBack = callBack;
		// Runs the whole upload on the calling thread and reports progress through the listener.
		// Success depends only on the boolean that the registration thread's callback delivers.
		// When the listener is null, no status is saved even if registration succeeds.
		this.tenderProjectEntity = tenderProjectEntity;
		tenderProjectService = new TenderProjectService();
		supplierOpeningResultService = new SupplierOpeningResultService();
		// The parent project is loaded only when parentId is non-empty; otherwise parentProject
		// keeps whatever value an earlier call on this instance left in it.
		if(StringUtils.isNotEmpty(tenderProjectEntity.getParentId())){
			parentProject = tenderProjectService.getById(tenderProjectEntity.getParentId());  //查找父项目
			tenderProjectEntity.setParentProjectEntity(parentProject);
		}
		// 获取交易服务器
		transactionServer = HttpUtils.getTransactionServer(tenderProjectEntity.getTransactionServerId());
		boolean uploadSuccess = false;
		// Without a transaction server nothing is built or zipped; uploadSuccess stays false, and
		// the listener still gets finish(false).
		if(transactionServer!=null){
			callBackMsg("正在申请上传评标结果...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			callBackMsg(true,"请求通过，允许上传。");
			boolean applySubmitEvalResult = true;
			if(applySubmitEvalResult){
				callBackMsg("正在准备上传数据...");
				// getZipFile uses supplierOpeningResultService, and for child projects
				// tenderProjectService, without creating them, so both must be created before this
				// call, as they are above.
				File zipFile = getZipFile(tenderProjectEntity, reportFileList, attachmentFileList, callBack);
				// 验证压缩文件是否存在
				if(zipFile!=null&&zipFile.exists()){
					callBackMsg("正在上传，请等待...");
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
					callBackMsg(true,"上传验证成功！");		
					callBackMsg("正在准备上传至中招公信链...");
					// A one-element array lets the anonymous callback, which can only capture
					// effectively final locals, pass back the registration outcome.
					final boolean[] registered = new boolean[1];
					// The thread receives the report list and fileUrlMap, which getZipFile has
					// just filled with download URLs keyed by file name. Its callback both stores
					// the outcome and forwards the message text, with null messages sent as empty
					// text.
					MyRunnable mythread = new RegisterEvaluationResultThread(tenderProjectEntity, reportFileList, fileUrlMap, new CallBack() {
						@Override
						public void callBack(boolean bool, Object msg) {
							registered[0] = bool;
							UploadEvaluationResultAndFileWithBlockchain.this.callBackMsg(bool,msg!=null?msg.toString():"");
						}
					});
					mythread.start();
					// join() is called before registered[0] is read, so the value taken is
					// whatever the callback had stored by the time join() returned; if the
					// callback never ran, the upload counts as failed.
					mythread.join();
					uploadSuccess = registered[0];
				}else{
					callBackMsg(false,"未找到要上传的文件！");
				}
			}
		}else{
			callBackMsg(false,"未找到要上传的服务器！");
		}
		// Status update, finish notification and persistence all sit inside this check, so with a
		// null listener the project status is never changed or saved.
		if(callBack!=null){
			if(uploadSuccess){
				// The status is set on the entity before finish() so the listener already sees
				// "02", and it is written to storage only after finish() returns.
				tenderProjectEntity.setUploadEvaluationResultStatus("02");
			}
			callBack.finish(uploadSuccess);
			if(uploadSuccess){
				// Only these two named properties are written, so other fields changed on the
				// entity during the upload, such as the parent project reference, are not saved by
				// this call.
				tenderProjectService.updateAssignProperty(tenderProjectEntity, new String[]{"uploadEvaluationResultStatus","evaluationResultBlockchainAddress"});
			}
			callBackMsg("此次上传结束！");
		}
	}

 
	/**    
	 * 方法说明:添加下级附件目录
	 */
	private Element addSectionElement(Element parentElement,String name,String docId,String fileName,String type){
		// Appends one fileItem entry to the index and returns the parent, not the new item. Name
		// and file name go through XmlUtils.getXmlText, while docId and type are written as given.
		Element fileItemElement = parentElement.addElement("fileItem");
		fileItemElement.addElement("name").setText(XmlUtils.getXmlText(name));
		fileItemElement.addElement("fileId").setText(docId);
		fileItemElement.addElement("fileName").setText(XmlUtils.getXmlText(fileName));
		fileItemElement.addElement("type").setText(type);
		return parentElement;
	}
	
	
	/****
	 * 功能说明：创建评标结果的XML
	 * @param path 文件路径
	 * @return 是否创建成功
	 */
	private boolean createEvalResultRecordXml(String path){
		// Any exception while building or writing is logged and turned into false. getZipFile
		// ignores the return value and decides whether to index the file by checking that it
		// exists.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("expertEvalResultList");
			setExpertElementByExpert(rootElement);
			XmlUtils.createXmlFile(document, path, new String[]{XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}
	
	
	
	/****
	 * 功能说明：将评审结果写入XML
	 * @param path 文件路径
	 * @return 是否创建成功
	 */
	private boolean createEvaluationResultXml(String path){
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationResult");
			setEvaluationResult(rootElement);
			XmlUtils.createXmlFile(document, path, new String[]{XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}

	/**
	 * 方法说明：添加每位专家的评标结果
	 * @param rootElement
	 * @return
	 */
	private Element setExpertElementByExpert(Element rootElement) {
		// The expert list is fetched only if no earlier builder has loaded it. A null user is
		// replaced by an empty AuthUser, so that expert still gets an element, with id, name and
		// account taken from the empty user.
		if (allExpertList == null) {
			allExpertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		}
		if (allExpertList != null) {
			for (Expert expert : allExpertList) {
				AuthUser user = expert.getUser();
				if (user == null) {
					user = new AuthUser();
				}
				Element expertElement = rootElement.addElement("expert");
				expertElement.addElement("expertId").setText(XmlUtils.getXmlText(user.getId()));
				expertElement.addElement("expertName").setText(XmlUtils.getXmlText(user.getUserName()));
				expertElement.addElement("expertAccount").setText(XmlUtils.getXmlText(user.getUserAccount()));
				// Nests one supplier element per eligible supplier under each expert, so the file
				// holds experts times suppliers times visible steps evalStep entries.
				setSupplierElement(expertElement, expert);
			}
		}
		return rootElement;
	}     
	
	/**
	 * 方法说明：设置评标结果信息
	 *@param rootElement
	 *@return
	 */
	private Element setEvaluationResult(Element rootElement) {
		// Each value is read from the project's evaluation parameters by key and cast to String. A
		// non-String value throws ClassCastException, which createEvaluationResultXml catches, so
		// the file is not written.
		String winBidType = (String) tenderProjectEntity.getEvaluationParamByKey("winBidType");
		String childrenFirm = (String)tenderProjectEntity.getEvaluationParamByKey("childrenFirm");
		String winnerName = (String) tenderProjectEntity.getEvaluationParamByKey("winnerName");
		String winnerProperty = (String) tenderProjectEntity.getEvaluationParamByKey("winnerProperty");
		String winnerFoundTime = (String) tenderProjectEntity.getEvaluationParamByKey("winnerFoundTime");
		String winnerRegisterCapital = (String) tenderProjectEntity.getEvaluationParamByKey("winnerRegisterCapital");
		String winnerAchievement = (String) tenderProjectEntity.getEvaluationParamByKey("winnerAchievement");
		
		String recommendReason = (String) tenderProjectEntity.getEvaluationParamByKey("recommendReason");
		String vetoBidDetail = (String) tenderProjectEntity.getEvaluationParamByKey("vetoBidDetail");
		String winnerReviewDetail = (String) tenderProjectEntity.getEvaluationParamByKey("winnerReviewDetail");
		String bidPriceModifyMemo = (String) tenderProjectEntity.getEvaluationParamByKey("bidPriceModifyMemo");
		
		String supplierProxyContent = (String) tenderProjectEntity.getEvaluationParamByKey("supplierProxyContent");
		String other = (String) tenderProjectEntity.getEvaluationParamByKey("other");
		
		rootElement.addElement("winBidType").addText(XmlUtils.getXmlText(winBidType));
		rootElement.addElement("childrenFirm").addText(XmlUtils.getXmlText(childrenFirm));
		rootElement.addElement("winnerName").addText(XmlUtils.getXmlText(winnerName));
		rootElement.addElement("winnerProperty").addText(XmlUtils.getXmlText(winnerProperty));
		rootElement.addElement("winnerFoundTime").addText(XmlUtils.getXmlText(winnerFoundTime));
		rootElement.addElement("winnerRegisterCapital").addText(XmlUtils.getXmlText(winnerRegisterCapital));
		rootElement.addElement("winnerAchievement").addText(XmlUtils.getXmlText(winnerAchievement));
		
		rootElement.addElement("recommendReason").addText(XmlUtils.getXmlText(recommendReason));
		rootElement.addElement("vetoBidDetail").addText(XmlUtils.getXmlText(vetoBidDetail));
		rootElement.addElement("winnerReviewDetail").addText(XmlUtils.getXmlText(winnerReviewDetail));
		rootElement.addElement("bidPriceModifyMemo").addText(XmlUtils.getXmlText(bidPriceModifyMemo));
		
		
		rootElement.addElement("supplierProxyContent").addText(XmlUtils.getXmlText(supplierProxyContent));
		rootElement.addElement("other").addText(XmlUtils.getXmlText(other));
		
		// The same effectiveType and effectiveMemo also go into WasteBidReason.xml, where a null
		// type becomes "01".
		rootElement.addElement("effectiveType").addText(XmlUtils.getXmlText(tenderProjectEntity.getEffectiveType()));
		rootElement.addElement("effectiveMemo").addText(XmlUtils.getXmlText(tenderProjectEntity.getEffectiveMemo()));
		
		return rootElement;
	}
	    
	
	
	/**   
	 *提取开标成功的供应商 
	 * 
	 */
	private void setSupplierElement(Element expertElement,Expert expert){
		// Although supplierList already holds open-bid suppliers, this filter also requires the
		// supplier's own opening result to be non-null with status "01". A supplier whose opening
		// result is missing is left out of this file but still appears in the supplier-level
		// files.
		for (Supplier supplier : supplierList) {
			SupplierOpeningResult openBidResult = supplier.getSupplierOpeningResult();
			if(openBidResult!=null&&openBidResult.getBidOpeningStatus()!=null&&openBidResult.getBidOpeningStatus().equals("01")){
				Element supplierElement = expertElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				// mainId carries orgId here and in every other supplier element this class writes,
				// so the two fields always hold the same value.
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));  //注意mainId的赋值
				createExpertEvaluationResult(supplierElement,expert,supplier.getId());
			}
		}
	}

	

	/**
	 方法说明:创建专家评标信息
	 */
	private void createExpertEvaluationResult(Element supplierElement,Expert expert,String suppierId) {
		// Only the steps this expert may see, as decided by getExpertEvaluationStepList, get an
		// evalStep element.
		List<EvaluationStep> evaluationDetailStepList = getExpertEvaluationStepList(expert);
		if(evaluationDetailStepList!=null){
			for(EvaluationStep evaluationStep:evaluationDetailStepList){
				// Builds the userId_stepId_supplierId key used when filling
				// expertEvaluationResultMap; a missing entry leaves every score field as empty
				// text.
				ExpertEvaluationResult expertEvaluationResult = expertEvaluationResultMap.get(new StringBuilder(String.valueOf(expert.getUserId())).append("_").append(evaluationStep.getId()).append("_").append(suppierId).toString());
				Element evalStepElement = supplierElement.addElement("evalStep");
				evalStepElement.addElement("stepId").setText(XmlUtils.getXmlText(evaluationStep.getId()));
				evalStepElement.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
				evalStepElement.addElement("stepType").setText(XmlUtils.getXmlText(evaluationStep.getStepType()));
				evalStepElement.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
				evalStepElement.addElement("roleType").setText(XmlUtils.getXmlText(evaluationStep.getRoleType()));
				String evaluationScore = "";  
				String evaluationFinalScore = "";
				String accessment = "";
				String sortNo = "";
				String opinion = "";
				if(expertEvaluationResult!=null){
					evaluationScore = expertEvaluationResult.getEvaluationScore()!=null?expertEvaluationResult.getEvaluationScore().toString():"";
					evaluationFinalScore = expertEvaluationResult.getEvaluationFinalScore()!=null?expertEvaluationResult.getEvaluationFinalScore().toString():"";
					accessment = expertEvaluationResult.getAccessment()!=null?expertEvaluationResult.getAccessment():"";
					// A sort number of zero or below is written as empty text, so 0 and "no
					// result" look the same in the file.
					sortNo = expertEvaluationResult.getSortNoIntValue()>0?new StringBuilder(String.valueOf(expertEvaluationResult.getSortNoIntValue())).toString():"";
					opinion = expertEvaluationResult.getSupplierOpinion()!=null?expertEvaluationResult.getSupplierOpinion():"";
				}
				evalStepElement.addElement("evaluationScore").setText(evaluationScore);
				evalStepElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				evalStepElement.addElement("accessment").setText(accessment);
				evalStepElement.addElement("sortNo").setText(sortNo);
				evalStepElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
			}
		}
	}





	/****
	 * 功能说明：创建供应商评审结果的XML
	 * @param path 文件路径
	 * @return 是否创建成功
	 */
	private boolean createSupplierEvalResultXml(String path){
		// The evaluation method fields come from tenderProjectRuleEntity, which getZipFile
		// guarantees is non-null, possibly an empty placeholder.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("supplierEvalResultList");
			rootElement.addElement("evaluationMethod").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalMethodType()));
			rootElement.addElement("evaluationMethodName").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalMethodName()));
			createSupplierEvaluationResult(rootElement);
			XmlUtils.createXmlFile(document, path, new String[]{XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}	



	/**
	 * 方法说明：添加供应商评标结果
	 *@param rootElement
	 */
	private void createSupplierEvaluationResult(Element rootElement) {
		if (supplierList != null) {
			for (Supplier supplier : supplierList) {
				SupplierOpeningResult openBidResult = supplier.getSupplierOpeningResult();
				Element supplierElement = rootElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				String evaluationScore = "";  
				String evaluationFinalScore = "";
				String accessment = "";
				String priceScore = "";
				String priceFinalScore = "";
				String bidPrice = "";
				String evaluationPrice = "";
				String sortNo = "";
				String winSortNo = "";
				String opinion = "";
				String recommend = "";
				String winBidRecommend = "";
				String choiceType = "";
				// Bid and evaluation prices come from the opening result attached to the Supplier
				// object, not from supplierOpeningResultMap.
				bidPrice = openBidResult != null && openBidResult.getBidPrice() != null ? openBidResult.getBidPrice().toString(): "";
				evaluationPrice = openBidResult != null && openBidResult.getEvaluationPrice() != null ? openBidResult.getEvaluationPrice().toString(): "";
				
				SupplierEvaluationResult supplierEvaluationResult = supplierEvaluationResultMap.get(supplier.getId());
				
				if(supplierEvaluationResult!=null){
					evaluationScore = supplierEvaluationResult.getEvaluationScore()!=null?supplierEvaluationResult.getEvaluationScore().toString():"";
					evaluationFinalScore = supplierEvaluationResult.getEvaluationFinalScore()!=null?supplierEvaluationResult.getEvaluationFinalScore().toString():"";
					accessment = supplierEvaluationResult.getAccessment()!=null?supplierEvaluationResult.getAccessment():"";
					priceScore = supplierEvaluationResult.getPriceScore()!=null?supplierEvaluationResult.getPriceScore().toString():"";
					priceFinalScore = supplierEvaluationResult.getPriceFinalScore()!=null?supplierEvaluationResult.getPriceFinalScore().toString():"";
					// Sort numbers of zero or less are written as empty text; for example, a
					// sortNo of 2 becomes "2" and a sortNo of 0 becomes "".
					sortNo = supplierEvaluationResult.getSortNo()>0?new StringBuilder(String.valueOf(supplierEvaluationResult.getSortNo())).toString():"";
					winSortNo = supplierEvaluationResult.getWinBidSortNo()>0?new StringBuilder(String.valueOf(supplierEvaluationResult.getWinBidSortNo())).toString():""; 
					opinion = supplierEvaluationResult.getEvaluationOpinion()!=null?supplierEvaluationResult.getEvaluationOpinion():"";
					recommend = supplierEvaluationResult.getRecommend()!=null?supplierEvaluationResult.getRecommend():"";
					winBidRecommend = supplierEvaluationResult.getWinBidRecommend()!=null?supplierEvaluationResult.getWinBidRecommend():"";
					choiceType = supplierEvaluationResult.getChoiceType()!=null?supplierEvaluationResult.getChoiceType():"";
				}
				supplierElement.addElement("evaluationScore").setText(evaluationScore);
				supplierElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				supplierElement.addElement("accessment").setText(accessment);
				supplierElement.addElement("priceScore").setText(priceScore);
				supplierElement.addElement("priceFinalScore").setText(priceFinalScore);
				supplierElement.addElement("evaluationPrice").setText(evaluationPrice);
				supplierElement.addElement("bidPrice").setText(bidPrice);
				supplierElement.addElement("sortNo").setText(sortNo);
				supplierElement.addElement("winSortNo").setText(winSortNo);
				supplierElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
				supplierElement.addElement("choiceType").setText(choiceType);
				// A non-empty winBidRecommend takes precedence over recommend; both end up in the
				// single recommend element.
				if(winBidRecommend.isEmpty()){
					supplierElement.addElement("recommend").setText(recommend);
				}else{
					supplierElement.addElement("recommend").setText(winBidRecommend);
				}
				createSupplierEvaluationStepResult(supplierElement,supplier);
			}
		}
	}

	/**
	 * 方法说明：创建供应商评标步骤结果
	 *@param supplierElement
	 *@param supplier
	 */
	private void createSupplierEvaluationStepResult(Element supplierElement, Supplier supplier) {
		// Only steps whose type is 04, 05 or 06 get a per-supplier evalStep here; other types are
		// skipped entirely.
		if(evaluationStepList==null){
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		if(evaluationStepList!=null){
			List<String> supplierStepList = new ArrayList<String>();  //需要输出供应商步骤结果的步骤类型
			supplierStepList.add("04");
			supplierStepList.add("05");
			supplierStepList.add("06");
			for(EvaluationStep evaluationStep:evaluationStepList){
				if(supplierStepList.contains(evaluationStep.getStepType())){
					String evaluationScore = "";  
					String evaluationFinalScore = "";
					String accessment = "";
					String sortNo = "";
					String opinion = "";
					Element stepElement = supplierElement.addElement("evalStep");  
					stepElement.addElement("stepId").setText(evaluationStep.getId());
					stepElement.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
					stepElement.addElement("stepType").setText(XmlUtils.getXmlText(evaluationStep.getStepType()));
					stepElement.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
					stepElement.addElement("roleType").setText(XmlUtils.getXmlText(evaluationStep.getRoleType()));
					// Looks up the supplier's step result with the supplierId_stepId key used when
					// filling supplierEvaluationStepMap.
					SupplierEvaluationStep supplierEvaluationStep = supplierEvaluationStepMap.get(new StringBuilder(String.valueOf(supplier.getId())).append("_").append(evaluationStep.getId()).toString());
					if(supplierEvaluationStep!=null){
						evaluationScore = supplierEvaluationStep.getEvaluationScore()!=null?supplierEvaluationStep.getEvaluationScore().toString():"";
						evaluationFinalScore = supplierEvaluationStep.getEvaluationFinalScore()!=null?supplierEvaluationStep.getEvaluationFinalScore().toString():"";
						accessment = supplierEvaluationStep.getAccessment()!=null?supplierEvaluationStep.getAccessment():"";
						// A null sort number is written as "0", a positive one as its digits, and
						// zero or a negative one as empty text. For example, null gives "0", 3
						// gives "3" and 0 gives "".
						sortNo = supplierEvaluationStep.getSortNo()==null?"0":supplierEvaluationStep.getSortNo()>0?new StringBuilder().append(supplierEvaluationStep.getSortNo()).toString():"";
						opinion = supplierEvaluationStep.getSupplierOpinion()!=null?supplierEvaluationStep.getSupplierOpinion():"";
					}
					stepElement.addElement("accessment").setText(accessment);
					stepElement.addElement("evaluationScore").setText(evaluationScore);
					stepElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
					// Only type 06 steps get basePriceFloat and basePrice, and only when a price
					// factor can be chosen from the step's factor list.
					if("06".equals(evaluationStep.getStepType())){
						EvaluationFactor priceEvaluationFactor = null;
						// This fills the shared factor cache for the step through
						// getEvaluationStepFactorList. Because SupplierEvalResult.xml is built
						// before EvaluationScore.xml and FactorsEvalResult.xml, those later files
						// list whatever was cached here, including any placeholder factor.
						List<EvaluationFactor> priceFactorList = stepEvaluationFactorListMap.get(evaluationStep.getId());
						if(priceFactorList==null){
							priceFactorList = getEvaluationStepFactorList(evaluationStep,true);
							stepEvaluationFactorListMap.put(evaluationStep.getId(), priceFactorList);
						}
						if(priceFactorList!=null&&priceFactorList.size()>0){
							// The first factor with non-null computer params wins; if none has
							// params, the first factor in the list is used. The placeholder added
							// for an empty list therefore becomes the price factor.
							for(EvaluationFactor factor:priceFactorList){
								if(factor.getComputerParams()!=null){
									priceEvaluationFactor = factor;
									break;
								}
							}
							if(priceEvaluationFactor==null){  //如果没有带计算参数的价格指标，则默认取第一个
								priceEvaluationFactor = priceFactorList.get(0);
							}
						}
						
						if(priceEvaluationFactor!=null) {
							BigDecimal basePrice = null;
							BigDecimal basePriceFloat = null;
							// When the params cannot be parsed into a PriceParam, basePriceFloat
							// stays null and only basePrice can be filled.
							PriceParam parceParar = PriceParam.deserializePriceParam(priceEvaluationFactor.getComputerParams());
							if(parceParar!=null){
								parceParar.setPriceScorePoint(tenderProjectRuleEntity.getScoreRoundIntVal());  //设置小数位数的长度
								BenchmarkPriceParam basePriceParam = parceParar.getBasePriceParam();
								if(basePriceParam!=null&&basePriceParam.getBasePriceFloat()!=null){
									basePriceFloat = basePriceParam.getBasePriceFloat();
								    // A downward float is stored as a negative number: a float of
								    // 5 with isDownFloat true is written as -5.
								    if(basePriceParam.isDownFloat()) {
								    	basePriceFloat = BigDecimalUtils.mul(basePriceParam.getBasePriceFloat(), new BigDecimal(-1));
								    }
								}
							}
							// The step's common expert is looked up once per step and cached,
							// including a null result, so later suppliers reuse it.
							Expert commonExpert = stepExpertMap.get(evaluationStep.getId());
							if(commonExpert == null) {
								commonExpert = expertService.getEvaluationStepExpert(tenderProjectEntity.getId(), evaluationStep);
								stepExpertMap.put(evaluationStep.getId(), commonExpert);
							}
							// The base price is taken from the first factor result returned for
							// this expert, step and supplier; an empty or null list leaves
							// basePrice null, which is written through XmlUtils.getXmlText.
							List<EvaluationFactorResult> evaluateFactorResultList = evaluationFactorResultService.getExpertEvaluationFactorResult(tenderProjectEntity.getId(), evaluationStep.getId(),commonExpert.getUserId(), supplier.getId());
							
							if(evaluateFactorResultList!=null&&evaluateFactorResultList.size()>0){
								basePrice = evaluateFactorResultList.get(0).getBasePrice();
							}
							stepElement.addElement("basePriceFloat").setText(XmlUtils.getXmlText(basePriceFloat));  //基准价浮动值
							stepElement.addElement("basePrice").setText(XmlUtils.getXmlText(basePrice));  //基准价
						}					
					}
					stepElement.addElement("sortNo").setText(sortNo);	
					stepElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
					// Steps with role type 02 get no expert breakdown; all other role types,
					// including null, list each step expert's result for this supplier.
					if (!"02".equals(evaluationStep.getRoleType())) {
						setExpertEvaluationResultToSupplier(stepElement, supplier.getId(), evaluationStep);
					}	
				}
			}
		}
	}  

	/**
	 * 方法说明：获取评标步骤指标数据
	 *@param evaluationStep
	 *@param removeTopOnly
	 *@return
	 */
	private List<EvaluationFactor> getEvaluationStepFactorList(EvaluationStep evaluationStep,boolean removeTopOnly){
		// Falls back to a single placeholder factor with a fresh UUID when the service returns
		// nothing, so type 06 steps always have a candidate price factor. A null list is replaced
		// by a new list before the placeholder is added.
		List<EvaluationFactor> factorList =  evaluationFactorService.getEvaluationStepFactorList(tenderProjectEntity.getId(), evaluationStep, removeTopOnly);
		if(factorList==null||factorList.size()<1){  //如果没有维护因素，读取默认值
			if(factorList==null){
				factorList = new ArrayList<EvaluationFactor>();
			}
			EvaluationFactor evalFactor = new EvaluationFactor();
			evalFactor.setId(UuidUtils.getUUID());
			evalFactor.setFactorName("指标");
			// Only for type 06 steps does the placeholder carry the bid price code; other types
			// get a placeholder with just an id and a name.
			if(evaluationStep.getStepType().equals("06")){
				evalFactor.setBidPriceCode("BID_PRICE_TOTAL_CODE");
			}
			factorList.add(evalFactor);
		}
		return factorList;
	}



	/**
	 * 方法说明：设置专家评标步骤结果到供应商
	 *@param stepElement
	 *@param supplierId
	 *@param evaluationStep
	 */
	private void setExpertEvaluationResultToSupplier(Element stepElement,String supplierId,EvaluationStep evaluationStep){
		// The expert list for the step is fetched once per step and shared through
		// stepExpertListMap with the other step-based builders.
		List<Expert> expertList = stepExpertListMap.get(evaluationStep.getId());
		if(expertList==null){
			expertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
			stepExpertListMap.put(evaluationStep.getId(), expertList);
		}
		if(expertList!=null){
			for(Expert expert:expertList){
				String expertName = "";  
				String expertAccount = ""; 
				String evaluationScore = "";  
				String evaluationFinalScore = "";
				String accessment = "";
				String sortNo = "";
				String opinion = "";
				// The displayed name falls back in order: the user's name, then the expert's own
				// userName, then the user's account; if all are null it stays empty.
				if(expert.getUser()!=null&&expert.getUser().getUserName()!=null){
					expertName = expert.getUser().getUserName();
				}else if(expert.getUserName()!=null){
					expertName = expert.getUserName();
				}else if(expert.getUser()!=null&&expert.getUser().getUserAccount()!=null){
					expertName = expert.getUser().getUserAccount();
				}
				if(expert.getUser()!=null&&expert.getUser().getUserAccount()!=null){
					expertAccount = expert.getUser().getUserAccount();  //专家账号的设置		
				}
				// Uses the same userId_stepId_supplierId key as createExpertEvaluationResult, so
				// both files show the same expert result for a step and supplier.
				ExpertEvaluationResult expertEvaluationResult = expertEvaluationResultMap.get(new StringBuilder(String.valueOf(expert.getUserId())).append("_").append(evaluationStep.getId()).append("_").append(supplierId).toString());
				if(expertEvaluationResult!=null){
					evaluationScore = expertEvaluationResult.getEvaluationScore()!=null?expertEvaluationResult.getEvaluationScore().toString():"";
					evaluationFinalScore = expertEvaluationResult.getEvaluationFinalScore()!=null?expertEvaluationResult.getEvaluationFinalScore().toString():"";
					accessment = expertEvaluationResult.getAccessment()!=null?expertEvaluationResult.getAccessment():"";
					sortNo = expertEvaluationResult.getSortNoIntValue()>0?new StringBuilder(String.valueOf(expertEvaluationResult.getSortNoIntValue())).toString():"";
					opinion = expertEvaluationResult.getSupplierOpinion()!=null?expertEvaluationResult.getSupplierOpinion():"";
				}
				Element expertElement = stepElement.addElement("expert");  
				expertElement.addElement("expertName").setText(XmlUtils.getXmlText(expertName));
				expertElement.addElement("expertAccount").setText(expertAccount);
				expertElement.addElement("evaluationScore").setText(evaluationScore);
				expertElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				expertElement.addElement("accessment").setText(accessment);
				expertElement.addElement("sortNo").setText(sortNo);
				expertElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
			}
		}
	}
	
	
	
	
	/****
	 * 功能说明：创建评审细节的XML
	 * @param path 文件路径
	 * @return 是否创建成功
	 */
	private boolean createEvaluationScoreXml(String path){
		// Any exception while building or writing is logged and yields false; the project name and
		// number head the file.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("scoreResult");
			rootElement.addElement("name").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderName()));
			rootElement.addElement("code").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderNo()));
			setExpertToEvaluationScore(rootElement);
			XmlUtils.createXmlFile(document, path, new String[]{XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}



	/**
	 * 方法说明：提取专家评标明细结果
	 *@param rootElement
	 */
	private void setExpertToEvaluationScore(Element rootElement) {
		// Shares allExpertList with the other expert builders; a null user again becomes an empty
		// AuthUser, so that expert's fields come from the empty user.
		if(allExpertList==null){
			allExpertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		}
		if(allExpertList!=null){
			for(Expert expert:allExpertList){
				Element expertElement = rootElement.addElement("expert");  
				AuthUser user = expert.getUser();
				if(user==null){
					user = new AuthUser();
				}
				expertElement.addElement("account").setText(XmlUtils.getXmlText(user.getUserAccount()));
				expertElement.addElement("expertId").setText(XmlUtils.getXmlText(user.getId()));
				expertElement.addElement("name").setText(XmlUtils.getXmlText(user.getUserName()));
				expertElement.addElement("idCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
				expertElement.addElement("isLeader").setText(XmlUtils.getXmlText(expert.getIsLeader()));
				expertElement.addElement("company").setText(XmlUtils.getXmlText(user.getCompany()));
				setStepToEvaluationScore(expertElement,expert);
			}
		}
	}     



	/**
	 * 方法说明：添加专家评标步骤结果
	 *@param expertElement
	 */
	private void setStepToEvaluationScore(Element expertElement,Expert expert) {
		List<EvaluationStep> evaluationDetailStepList = getExpertEvaluationStepList(expert);
		if(evaluationDetailStepList!=null){
			for(EvaluationStep evaluationStep:evaluationDetailStepList){
				// Of the steps visible to the expert, only type 05 is written in this file.
				if("05".equals(evaluationStep.getStepType())){
					Element evaluationStepElement = expertElement.addElement("EvaluationStep");
					evaluationStepElement.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
					evaluationStepElement.addElement("stepType").setText(XmlUtils.getXmlText(evaluationStep.getStepType()));
					evaluationStepElement.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
					// On a cache miss, factors are fetched without the placeholder fallback, and
					// that list, null or not, is what later builders find for this step.
					List<EvaluationFactor> listEvaluationFactor = stepEvaluationFactorListMap.get(evaluationStep.getId());
					if(listEvaluationFactor==null){
						listEvaluationFactor = evaluationFactorService.getEvaluationStepFactorList(tenderProjectEntity.getId(), evaluationStep, true);
						stepEvaluationFactorListMap.put(evaluationStep.getId(), listEvaluationFactor);
					}
					setSupplierToEvaluationScore(evaluationStepElement,evaluationStep,listEvaluationFactor);
				}
			}
		}
	}


	/**
	 * 方法说明：添加供应商评标明细结果
	 *@param evaluationStepElement
	 *@param evaluationStep
	 */
	private void setSupplierToEvaluationScore(Element evaluationStepElement,EvaluationStep evaluationStep,List<EvaluationFactor> listEvaluationFactor) {
		// Every supplier under a step gets the same factor list; only factor definitions are
		// written here, not per-supplier scores.
		if(supplierList!=null){
			for (Supplier supplier : supplierList) {
				Element supplierElement = evaluationStepElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				setStepDetailedEavluactionScore(supplierElement,evaluationStep,listEvaluationFactor);
			}
		}
	}

	/**
	 * 方法说明：输出评标步骤的指标
	 *@param supplierElement
	 */
	private void setStepDetailedEavluactionScore(Element supplierElement,EvaluationStep evaluationStep,List<EvaluationFactor> listEvaluationFactor) {
		if(listEvaluationFactor!=null){
			
			for(EvaluationFactor evaluationFactor:listEvaluationFactor){
				Element evaluationFactorEemelent = supplierElement.addElement("factor");
				//指标主键
				evaluationFactorEemelent.addElement("id").setText(evaluationFactor.getId());
				evaluationFactorEemelent.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));	
				evaluationFactorEemelent.addElement("parentId").setText(evaluationFactor.getParentId()==null?"":evaluationFactor.getParentId());
				evaluationFactorEemelent.addElement("code").setText(evaluationFactor.getFactorCode()==null?"":evaluationFactor.getFactorCode());
				evaluationFactorEemelent.addElement("auditType").setText(evaluationFactor.getAuditType());
				// Appending to a StringBuilder writes a null score as the text "null" rather than
				// empty text.
				evaluationFactorEemelent.addElement("score").setText(new StringBuilder().append(evaluationFactor.getFactorScore()).toString());	
			}
		}
	}	     


	/**
	 * 功能说明:上传申请
	 * @param transactionServer
	 * @return
	 */
	private boolean applySubmitEvalResult(TransactionServer transactionServer){
		// Posts an apply request for the bidEvaluationResultFile type to the method name read from
		// the webservice properties. A refused request sends two failure messages, the second with
		// the server's reply text, and returns false.
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity , parentProject, transactionServer, PropertiesUtils.getWebserviceProperty("applySubmitEvalResult.method", ""));
		httpUrl.setAttribute("fileType", "bidEvaluationResultFile");
		httpUrl.setName("上传评标结果");
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		if(httpResponse.getStatus()){
			callBackMsg(true,"请求通过，允许上传。");
		}else{
			callBackMsg(false,"请求拒绝，不允许上传！");
			callBackMsg(false,"服务器消息："+ObjectUtils.getObjString(httpResponse.getMsg()));
			return false;
		}
		return true;
	}
	
	
	/**
	 * 功能说明:生成评标结果文件并压缩
	 */
	public File getZipFile(TenderProjectEntity tenderProjectEntity,List<File> reportFileList,List<File> uploadFileList,UploadListener zipCallBack){
		// Loads everything the builders need, then writes each XML file, copies reports and
		// attachments, writes the index and zips it all. Maps are added to but never cleared, so
		// calling this twice on one instance keeps earlier entries whose keys are not replaced. A
		// zip failure returns null.
		this.tenderProjectEntity = tenderProjectEntity;
		if(zipCallBack!=null){
			callBack = zipCallBack;
		}
		// Services are created only when missing, so values already set on the instance are
		// reused.
		if (projectRuleService == null) {
			projectRuleService = new ProjectRuleService();
		}
		tenderProjectRuleEntity = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		if (tenderProjectRuleEntity == null) {
			tenderProjectRuleEntity = new TenderProjectRuleEntity();
		}
		// supplierList is replaced on every call, while the lazily loaded lists such as
		// allExpertList and evaluationStepList keep whatever an earlier call on this instance
		// loaded.
		supplierList = supplierService.getOpenBidSuccessSupplier(tenderProjectEntity.getId());
		if(supplierList==null){
			supplierList = new ArrayList<Supplier>();
		}
		
		if(supplierEvaluationStepService==null){
			supplierEvaluationStepService = new SupplierEvaluationStepService();
		}
		// Indexes supplier step results by supplierId_stepId for
		// createSupplierEvaluationStepResult.
		List<SupplierEvaluationStep> supplierEvaluationStepList = supplierEvaluationStepService.getSupplierEvaluationStepByTenderId(tenderProjectEntity.getId());	
		if(supplierEvaluationStepList!=null){
			for(SupplierEvaluationStep supplierEvaluationStep:supplierEvaluationStepList){
				supplierEvaluationStepMap.put(new StringBuilder(String.valueOf(supplierEvaluationStep.getSupplierId())).append("_").append(supplierEvaluationStep.getStepId()).toString(), supplierEvaluationStep);
			}
		}
		
		if(expertEvaluationResultService==null){
			expertEvaluationResultService = new ExpertEvaluationResultService();
		}
		// Indexes all expert results by userId_stepId_supplierId; a duplicate key keeps the last
		// result in the list.
		List<ExpertEvaluationResult> expertEvaluationResultList = expertEvaluationResultService.getAllExpertEvaluationResultList(tenderProjectEntity.getId());
		if(expertEvaluationResultList!=null){
			for(ExpertEvaluationResult expertEvaluationResult:expertEvaluationResultList){
				expertEvaluationResultMap.put(new StringBuilder(String.valueOf(expertEvaluationResult.getUserId())).append("_").append(expertEvaluationResult.getStepId()).append("_").append(expertEvaluationResult.getSupplierId()).toString(), expertEvaluationResult);
			}
		}
		
		
		if(supplierEvaluationResultService==null){
			supplierEvaluationResultService = new SupplierEvaluationResultService();
		}
		List<SupplierEvaluationResult> supplierEvaluationResultList = supplierEvaluationResultService.getSupplierEvaluationResultListByTenderId(tenderProjectEntity.getId());
		if(supplierEvaluationResultList!=null){
			for(SupplierEvaluationResult supplierEvaluationResult:supplierEvaluationResultList){
				supplierEvaluationResultMap.put(supplierEvaluationResult.getSupplierId(), supplierEvaluationResult);
			}
		}
		// supplierOpeningResultService is not created here, so it must already be set on the
		// instance before this line.
		List<SupplierOpeningResult> supplierOpeningResultList = supplierOpeningResultService.getSupplierOpeningResultListByTenderId(tenderProjectEntity.getId());
		if(supplierOpeningResultList!=null){
			for(SupplierOpeningResult supplierOpeningResult:supplierOpeningResultList){
				supplierOpeningResultMap.put(supplierOpeningResult.getSupplierId(), supplierOpeningResult);
			}
		}
		List<String> zipFileList = new ArrayList<String>();
		// TEMP_PATH and the project id are joined with no separator between them, so TEMP_PATH is
		// expected to end with one; the folder holds auto/, upload/ and evalResult.zip.
		File zipFolder = new File(new StringBuilder(String.valueOf(FileConstants.TEMP_PATH)).append(tenderProjectEntity.getId()).toString());
		String autoCreateFilePath = new StringBuilder(zipFolder.getAbsolutePath()).append(File.separator).append("auto").append(File.separator).toString();
		String uploadFilePath = new StringBuilder(zipFolder.getAbsolutePath()).append(File.separator).append("upload").append(File.separator).toString();
		boolean reCreateFile = true;
		if(reCreateFile){
			// The auto folder is emptied if it exists or created if not, so files from an earlier
			// run never reach the zip list, which is built only from paths added below.
			if(new File(autoCreateFilePath).exists()){
				FileUtils.delAllFile(autoCreateFilePath);
			}else{
				new File(autoCreateFilePath).mkdirs();
			}
			// The parent project is loaded here only when the entity has a parentId and no parent
			// yet, which covers callers that invoke getZipFile without uploadEvaluateResult.
			if(StringUtils.isNotEmpty(tenderProjectEntity.getParentId())&&tenderProjectEntity.getParentProjectEntity()==null){
				TenderProjectEntity parent = tenderProjectService.getById(tenderProjectEntity.getParentId());
				tenderProjectEntity.setParentProjectEntity(parent);
			}
			// The index document collects one fileItem for each file that ends up in the zip and
			// is written last, after all content files.
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("bidEvaluationResultFileItemList");
			rootElement.addAttribute("name", "评审指标文件格式");
			
			//生成标准文件
			File uploadEvalResultRecordFile = new File(new StringBuilder(autoCreateFilePath).append("ExpertEvalResult.xml").toString());
			callBackMsg("正在生成评标结果...");
			// The builder's boolean is ignored; the file's existence alone decides whether it is
			// indexed and zipped, so a builder that fails before writing simply leaves the file
			// out.
			createEvalResultRecordXml(uploadEvalResultRecordFile.getAbsolutePath());
			if(uploadEvalResultRecordFile.exists()){ 
				addSectionElement(rootElement,"评标结果","ExpertEvalResult",uploadEvalResultRecordFile.getName(),"sytemReport");
				zipFileList.add(uploadEvalResultRecordFile.getAbsolutePath());
			}
			
			File uploadEvaluationResultFile = new File(new StringBuilder(autoCreateFilePath).append("EvaluationResult.xml").toString());
			callBackMsg("正在生成评审结果...");
			createEvaluationResultXml(uploadEvaluationResultFile.getAbsolutePath());
			if(uploadEvaluationResultFile.exists()){
				addSectionElement(rootElement,"评审结果","EvaluationResult",uploadEvaluationResultFile.getName(),"sytemReport");
				zipFileList.add(uploadEvaluationResultFile.getAbsolutePath());
			}
			
			File upLoadSupplierValuactionFile = new File(new StringBuilder(autoCreateFilePath).append("SupplierEvalResult.xml").toString());
			callBackMsg("正在生成供应商评审结果...");
			createSupplierEvalResultXml(upLoadSupplierValuactionFile.getAbsolutePath());
			if(upLoadSupplierValuactionFile.exists()){
				addSectionElement(rootElement,"供应商评审结果","SupplierEvalResult",upLoadSupplierValuactionFile.getName(),"sytemReport");
				zipFileList.add(upLoadSupplierValuactionFile.getAbsolutePath());
			}
			// This builder has no try/catch, so an exception while building clear-bid content
			// propagates out of getZipFile and stops the rest of the run.
			File upLoadcreateClearBidContentXml = new File(new StringBuilder(autoCreateFilePath).append("ClearBidContent.xml").toString());
			callBackMsg("正在生成清标内容...");
			createClearBidContentXml(upLoadcreateClearBidContentXml.getAbsolutePath());
			if(upLoadcreateClearBidContentXml.exists()){
				addSectionElement(rootElement,"清标内容","ClearBidContent",upLoadcreateClearBidContentXml.getName(),"sytemReport");
				zipFileList.add(upLoadcreateClearBidContentXml.getAbsolutePath());
			}
			File upLoadcreateEvaluationScoreXml = new File(new StringBuilder(autoCreateFilePath).append("EvaluationScore.xml").toString());
			callBackMsg("正在生成供应商详细评审结果...");
			createEvaluationScoreXml(upLoadcreateEvaluationScoreXml.getAbsolutePath());
			if(upLoadcreateEvaluationScoreXml.exists()){
				addSectionElement(rootElement,"供应商详细评审结果","EvaluationScore",upLoadcreateEvaluationScoreXml.getName(),"sytemReport");
				zipFileList.add(upLoadcreateEvaluationScoreXml.getAbsolutePath());
			}
			
			File upLoadExpertXml = new File(new StringBuilder(autoCreateFilePath).append("Expert.xml").toString());
			callBackMsg("正在生成专家信息...");
			createExpertXml(upLoadExpertXml.getAbsolutePath());
			if(upLoadExpertXml.exists()){
				addSectionElement(rootElement,Messages.Title_expertInfo,"Expert",upLoadExpertXml.getName(),"sytemReport");
				zipFileList.add(upLoadExpertXml.getAbsolutePath());
			}
			
			File upLoadEvaluationStepXml = new File(new StringBuilder(autoCreateFilePath).append("EvaluationStep.xml").toString());
			callBackMsg("正在生成评标步骤信息...");
			createupLoadEvaluationStepXml(upLoadEvaluationStepXml.getAbsolutePath());
			if(upLoadEvaluationStepXml.exists()){
				addSectionElement(rootElement,"评标步骤信息","EvaluationStep",upLoadEvaluationStepXml.getName(),"sytemReport");
				zipFileList.add(upLoadEvaluationStepXml.getAbsolutePath());
			}
			
			// Multi-round prices are built after the per-step files, so by now the step, expert
			// and factor caches are already filled.
			File upLoadMultiRoundPriceXml = new File(new StringBuilder(autoCreateFilePath).append("MultiRoundsBidPrice.xml").toString());
			callBackMsg("正在生成多轮报价结果...");
			createMultiRoundsBidPrice(upLoadMultiRoundPriceXml.getAbsolutePath());
			if(upLoadMultiRoundPriceXml.exists()){
				addSectionElement(rootElement,"多轮报价信息","MultiRoundsBidPrice", upLoadMultiRoundPriceXml.getName(),"sytemReport");
				zipFileList.add(upLoadMultiRoundPriceXml.getAbsolutePath());
			}
			
			File upLoadWasteBidReasonXml = new File(new StringBuilder(autoCreateFilePath).append("WasteBidReason.xml").toString());
			callBackMsg("正在生成废标意见表...");
			createWasteBidReason(upLoadWasteBidReasonXml.getAbsolutePath());
			if (upLoadWasteBidReasonXml.exists()) {
				addSectionElement(rootElement, "废标意见", "WasteBidReason", upLoadWasteBidReasonXml.getName(), "sytemReport");
				zipFileList.add(upLoadWasteBidReasonXml.getAbsolutePath());
			}
			
			File upLoadFactorsEvalResultxml = new File(new StringBuilder(autoCreateFilePath).append("FactorsEvalResult.xml").toString());
			callBackMsg("正在生成评标步骤详细评审信息...");
			createFactorsEvalResultxml(upLoadFactorsEvalResultxml.getAbsolutePath());
			if(upLoadFactorsEvalResultxml.exists()){
				addSectionElement(rootElement,"评标步骤详细评审信息","FactorsEvalResult", upLoadFactorsEvalResultxml.getName(),"sytemReport");
				zipFileList.add(upLoadFactorsEvalResultxml.getAbsolutePath());
			}
			
			File upLoadEvaluationFactorsxml = new File(new StringBuilder(autoCreateFilePath).append("EvaluationFactors.xml").toString());
			callBackMsg("正在生成评审指标信息...");
			createEvaluationFactorsxml(upLoadEvaluationFactorsxml.getAbsolutePath());
			if(upLoadEvaluationFactorsxml.exists()){
				addSectionElement(rootElement,"评审指标信息","EvaluationFactors", upLoadEvaluationFactorsxml.getName(),"sytemReport");
				zipFileList.add(upLoadEvaluationFactorsxml.getAbsolutePath());
			}
			if(reportFileList!=null&&reportFileList.size()>0){
				//报告文件
				for(File reportFile:reportFileList){
					// Files whose last dot is at index 0 or missing are skipped: ".pdf" and
					// "report" are dropped, while "评标报告.pdf" gives the name "评标报告" and the type
					// "pdf".
					int suffixIndex = reportFile.getName().lastIndexOf(".");
					if(suffixIndex<=0){
						continue;
					}
					String fileType = reportFile.getName().substring(suffixIndex+1);
					String reportNameUUID = UuidUtils.getUUID();
					String reportName = reportFile.getName().substring(0, suffixIndex);
					// The copy is named with a fresh UUID plus the original extension, and that
					// UUID is also the fileId in the index.
					File uuidReportFile = new File(new StringBuilder(autoCreateFilePath).append(reportNameUUID).append(".").append(fileType).toString());
					callBackMsg(new StringBuilder("正在生成").append(reportFile.getName()).append("...").toString());
					if(FileUtils.copy(reportFile.getAbsolutePath(), uuidReportFile.getAbsolutePath())){
						callBackMsg(true, new StringBuilder(reportFile.getName()).append("生成成功！").toString());
					}else{
						callBackMsg(false, new StringBuilder(reportFile.getName()).append("生成失败！").toString());
					}
					// A failed copy is reported, and then the file is skipped only if the UUID
					// copy does not exist.
					if(!uuidReportFile.exists()){
						continue;
					}
					String reportType = "evalReport";
					// Reports whose base name contains either 评标报告 or 评审报告 are typed
					// bidEvaluationReport; all others are typed evalReport.
					if(reportName.contains("评标报告")||reportName.contains("评审报告")){
						reportType = "bidEvaluationReport";
					}
					addSectionElement(rootElement,new StringBuilder(reportName).toString(), reportNameUUID, uuidReportFile.getName(),reportType);
					zipFileList.add(uuidReportFile.getAbsolutePath());
					// The storage key is result, the project id and the UUID file name joined with
					// the platform separator; an IOException just leaves no URL for that report.
					String contentType = "result".concat(File.separator).concat(tenderProjectEntity.getId()).concat(File.separator).concat(uuidReportFile.getName());
					try {
						URL url = OSSUtil.fileDownload(contentType);
						fileUrlMap.put(reportFile.getName(), url.toString());
					} catch (IOException e) {
					}
				}
			}
			//附件文件
			File uploadUUidNameFile = new File(new StringBuilder(uploadFilePath).append("uuidName").toString());
			// The attachment folder is emptied or created before copying, just as the auto folder
			// is.
			if(uploadUUidNameFile.exists()){
				FileUtils.delAllFile(uploadUUidNameFile.getAbsolutePath());
			}else{
				uploadUUidNameFile.mkdirs();
			}
			if(uploadFileList!=null&&uploadFileList.size()>0){
				for(File file:uploadFileList){
					String fileName = file.getName();
					String fileExt = "";
					String uuid = UuidUtils.getUUID();
					// Attachments split at the first dot, not the last: "a.b.pdf" gives the name
					// "a" and the extension "b.pdf". A name with no dot gets an empty extension,
					// so its copy ends in a bare dot.
					if(file.getName().indexOf(".")>0){
						fileName = file.getName().substring(0, file.getName().indexOf("."));
						fileExt = file.getName().substring(file.getName().indexOf(".")+1);
					}
					String newFileName = new StringBuilder(uploadUUidNameFile.getAbsolutePath()).append(File.separator).append(uuid).append(".").append(fileExt).toString();
					// The copy result is not checked; the attachment is indexed and added to the
					// zip list whether or not the copy succeeded.
					FileUtils.copy(file.getAbsolutePath(), newFileName);
					addSectionElement(rootElement,fileName, uuid,file.getName(), "evalReport");
					zipFileList.add(newFileName);
					// Unlike reports, the attachment's storage key uses the original file name
					// rather than the UUID name.
					String contentType = "result".concat(File.separator).concat(tenderProjectEntity.getId()).concat(File.separator).concat(file.getName());
					try {
						URL url = OSSUtil.fileDownload(contentType);
						fileUrlMap.put(file.getName(), url.toString());
					} catch (IOException e) {
					}
				}
			}
			callBackMsg("正在生成评标结果描述文件...");
			// The index is written into the auto folder and added last to the zip list, so it
			// covers every file added before it.
			XmlUtils.createXmlFile(document, new StringBuilder(autoCreateFilePath).append("BidEvaluationResultFileIndex.xml").toString(), new String[]{XML_ENCODING});
			zipFileList.add(new StringBuilder(autoCreateFilePath).append("BidEvaluationResultFileIndex.xml").toString());
		}
		callBackMsg("开始压缩评标结果...");
		boolean zipSuccess = false;
		// Any zip left by an earlier run is deleted before zipping.
		File zipFile = new File(new StringBuilder(zipFolder.getAbsolutePath()).append(File.separator).append("evalResult.zip").toString());
		if(zipFile!=null&&zipFile.exists()){
			zipFile.delete();
		}
		try {
			// If zipping throws, the failure is reported and logged and the method returns null.
			ZipUtils.zip(zipFileList.toArray(new String[zipFileList.size()]), zipFile.getAbsolutePath(), "评标结果", false,null);
			zipSuccess = true;
		} catch (Exception e) {
			callBackMsg(false,"压缩评标结果失败！");
			LOG.error("", e);
		}
		if(zipSuccess){
			callBackMsg(new StringBuilder("压缩结束，总大小:").append(FileUtils.getFileSize(FileUtils.getFileSize(zipFile))).toString());
		}
		if(zipSuccess){
			return zipFile;
		}else{
			return null;
		}
	}
	
	/**
	 * 方法说明：创建清标内容xml
	 *@param path 文件路径
	 */
	private void createClearBidContentXml(String path){
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("clearBidContent");
		rootElement.addElement("name").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderName()));
		rootElement.addElement("code").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderNo()));
		setSupplierToClearBidContent(rootElement.addElement("supplierList"));
		XmlUtils.createXmlFile(document, path, new String[]{XML_ENCODING});
	}

	/**
	 * Writes three sections per supplier (business, technology and priceCompare); each is filled
	 * only when the supplier has an evaluation group for that section and the group's user is
	 * known.
	 */
	private void setSupplierToClearBidContent(Element supplierListElement) {
		if(evaluationGroupService==null) {
			evaluationGroupService = new EvaluationGroupService();
		}
		// With no suppliers the supplierList element stays empty and none of the lookups below
		// run.
		if (CollectionUtils.isNull(supplierList)) {
			return;
		}
		// Group map keyed first by supplier id and then by group type; the types read below are
		// 01, 02 and 03.
		Map<String, Map<String, EvaluationGroup>> groupTypeMapSupplierMap = evaluationGroupService
				.getGroupTypeMapSupplierMap(tenderProjectEntity.getId());
		Map<String, Map<String, SupplierEvaluationFactor>> opinionFactorCodeMapSupplierIdMap = getOpinionFactorCodeMapSupplierIdMap(
				tenderProjectEntity.getId());
		// Built once for all suppliers so each group's userId resolves to a user without another
		// query.
		Map<String, AuthUser> userMap = getExpertAndWorkerUserMap(tenderProjectEntity.getId());
		for (Supplier supplier : supplierList) {
			Element supplierElement = supplierListElement.addElement("supplier");
			supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
			supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
			supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
			supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));

			Map<String, EvaluationGroup> groupTypeMap = groupTypeMapSupplierMap.get(supplier.getId());
			Map<String, SupplierEvaluationFactor> opinionFactorCodeMap = opinionFactorCodeMapSupplierIdMap
					.get(supplier.getId());
			// A supplier with no factor opinions gets an empty map, so every factor is written
			// with an empty opinion.
			if (opinionFactorCodeMap == null) {
				opinionFactorCodeMap = new HashMap<String, SupplierEvaluationFactor>();
			}
			setBusinessToClearBidContent(supplierElement.addElement("business"), groupTypeMap, opinionFactorCodeMap,
					userMap);
			setTechnologyToClearBidContent(supplierElement.addElement("technology"), groupTypeMap, opinionFactorCodeMap,
					userMap);
			// The price section reads the opening result attached to the Supplier, not
			// supplierOpeningResultMap.
			setBidPriceToClearBidContent(supplierElement.addElement("priceCompare"), groupTypeMap, userMap, supplier);
		}
	}

	/**
	 * Experts are added first and workers second, so a worker with the same userId replaces the
	 * expert's user in the map.
	 */
	private Map<String, AuthUser> getExpertAndWorkerUserMap(String tenderId) {
		Map<String, AuthUser> userMap = new HashMap<String, AuthUser>();
		if (allExpertList == null) {
			allExpertList = expertService.getExpertList(tenderId, "03");
		}
		if (CollectionUtils.isNotNull(allExpertList)) {
			for (Expert expert : allExpertList) {
				userMap.put(expert.getUserId(), expert.getUser());
			}
		}
		if (allWorkerList == null) {
			if(workerService==null) {
				workerService = new WorkerService();
			}
			// Workers are fetched once per instance with false, the tender id and "01", and kept
			// in allWorkerList.
			allWorkerList = workerService.getWorkerList(false, tenderId, "01");
		}
		if (CollectionUtils.isNotNull(allWorkerList)) {
			for (Worker worker : allWorkerList) {
				userMap.put(worker.getUserId(), worker.getUser());
			}
		}
		return userMap;
	}

	// 按供应商分组的指标意见：supplierId -> (factorCode -> 意见)
	private Map<String, Map<String, SupplierEvaluationFactor>> getOpinionFactorCodeMapSupplierIdMap(String tenderId) {
		// Groups factor opinions into a two-level map keyed by supplierId and then factorCode; a
		// duplicate code for the same supplier keeps the last one in the list.
		if (supplierEvaluationFactorService == null) {
			supplierEvaluationFactorService = new SupplierEvaluationFactorService();
		}
		List<SupplierEvaluationFactor> evalFactorResultList = supplierEvaluationFactorService
				.getEntityListByTenderId(tenderId);
		// An empty or null result gives an empty map, so every supplier falls back to an empty
		// opinion map.
		if (CollectionUtils.isNull(evalFactorResultList)) {
			return new HashMap<String, Map<String, SupplierEvaluationFactor>>();
		}
		Map<String, Map<String, SupplierEvaluationFactor>> opinionFactorCodeMapSupplierIdMap = new HashMap<String, Map<String, SupplierEvaluationFactor>>();
		for (SupplierEvaluationFactor supplierEvaluationFactor : evalFactorResultList) {
			String factorCode = supplierEvaluationFactor.getFactorCode();
			String supplierId = supplierEvaluationFactor.getSupplierId();
			if (opinionFactorCodeMapSupplierIdMap.containsKey(supplierId)) {
				opinionFactorCodeMapSupplierIdMap.get(supplierId).put(factorCode, supplierEvaluationFactor);
			} else {
				Map<String, SupplierEvaluationFactor> opinionFactorCodeMap = new HashMap<String, SupplierEvaluationFactor>();
				opinionFactorCodeMap.put(factorCode, supplierEvaluationFactor);
				opinionFactorCodeMapSupplierIdMap.put(supplierId, opinionFactorCodeMap);
			}
		}
		return opinionFactorCodeMapSupplierIdMap;
	}

	private void setBusinessToClearBidContent(Element evalBidTypeElement, Map<String, EvaluationGroup> groupTypeMap,
			Map<String, SupplierEvaluationFactor> opinionFactorCodeMap, Map<String, AuthUser> userMap) {
		if (groupTypeMap == null) {
			return;
		}
		// Business content uses group type 01 and factors whose evalBidType is 01; a missing group
		// or unknown user leaves the business element empty.
		EvaluationGroup evaluationGroup = groupTypeMap.get("01");
		if (evaluationGroup == null) {
			return;
		}
		AuthUser user = userMap.get(evaluationGroup.getUserId());
		if (user == null) {
			return;
		}
		evalBidTypeElement.addElement("username").setText(XmlUtils.getXmlText(user.getUserName()));
		evalBidTypeElement.addElement("userIdCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
		setFactorToClearBidContent(evalBidTypeElement.addElement("factorList"), "01",
				opinionFactorCodeMap);
	}

	private void setTechnologyToClearBidContent(Element evalBidTypeElement, Map<String, EvaluationGroup> groupTypeMap,
			Map<String, SupplierEvaluationFactor> opinionFactorCodeMap, Map<String, AuthUser> userMap) {
		if (groupTypeMap == null) {
			return;
		}
		// Technology content uses group type 02 and factors whose evalBidType is 02; otherwise it
		// works like the business section.
		EvaluationGroup evaluationGroup = groupTypeMap.get("02");
		if (evaluationGroup == null) {
			return;
		}
		AuthUser user = userMap.get(evaluationGroup.getUserId());
		if (user == null) {
			return;
		}
		evalBidTypeElement.addElement("username").setText(XmlUtils.getXmlText(user.getUserName()));
		evalBidTypeElement.addElement("userIdCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
		setFactorToClearBidContent(evalBidTypeElement.addElement("factorList"),
				"02", opinionFactorCodeMap);
	}

	private void setBidPriceToClearBidContent(Element evalBidTypeElement, Map<String, EvaluationGroup> groupTypeMap,
			Map<String, AuthUser> userMap, Supplier supplier) {
		if (groupTypeMap == null) {
			return;
		}
		// Price comparison uses group type 03; no factor list is written, only prices and the
		// reason for any price change.
		EvaluationGroup evaluationGroup = groupTypeMap.get("03");
		if (evaluationGroup == null) {
			return;
		}
		AuthUser user = userMap.get(evaluationGroup.getUserId());
		if (user == null) {
			return;
		}
		evalBidTypeElement.addElement("username").setText(XmlUtils.getXmlText(user.getUserName()));
		evalBidTypeElement.addElement("userIdCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
		SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
		BigDecimal bidPrice = null;
		BigDecimal evaluationPrice = null;
		BigDecimal modifyPrice = null;
		String modifyReason = null;
		if (supplierOpeningResult != null) {
			bidPrice = supplierOpeningResult.getBidPrice();
			evaluationPrice = supplierOpeningResult.getEvaluationPrice();
			// The change is the evaluation price minus the bid price: a bid of 100 evaluated at 95
			// gives -5.
			modifyPrice = BigDecimalUtils.sub(evaluationPrice, bidPrice);
			modifyReason = supplierOpeningResult.getModifyReason();
			// The currency comes from the project rule when the supplier has an opening result and
			// defaults to CNY when it has none.
			evalBidTypeElement.addElement("currencyCode").setText(tenderProjectRuleEntity.getCurrencyCode());
			evalBidTypeElement.addElement("priceUnit").setText(XmlUtils.getXmlText(
					supplierOpeningResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault())));
			evalBidTypeElement.addElement("priceUnitType").setText(XmlUtils.getXmlText(
					CommonEnum.getPriceUnitType(supplierOpeningResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault()))));			
		}else {
			evalBidTypeElement.addElement("currencyCode").setText("CNY");
			evalBidTypeElement.addElement("priceUnit").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getPriceUnitUseDefault()));
			evalBidTypeElement.addElement("priceUnitType").setText(XmlUtils.getXmlText(
					CommonEnum.getPriceUnitType(tenderProjectRuleEntity.getPriceUnitUseDefault())));
		}
		evalBidTypeElement.addElement("bidPrice").setText(XmlUtils.getXmlText(bidPrice));
		evalBidTypeElement.addElement("evaluationPrice").setText(XmlUtils.getXmlText(evaluationPrice));
		evalBidTypeElement.addElement("modifyPrice").setText(XmlUtils.getXmlText(modifyPrice));
		evalBidTypeElement.addElement("modifyReason").setText(XmlUtils.getXmlText(modifyReason));
	}

	private void setFactorToClearBidContent(Element factorListElement, String evalBidType,
			Map<String, SupplierEvaluationFactor> opinionFactorCodeMap) {
		// The full factor list is loaded once with no type filter and reused for every supplier
		// and both sections.
		if (allEvaluationFactorList == null) {
			allEvaluationFactorList = evaluationFactorService
					.getAllEvaluationFactorList(tenderProjectEntity.getId(), null);
		}
		if (CollectionUtils.isNull(allEvaluationFactorList)) {
			return;
		}
		for (EvaluationFactor evaluationFactor : allEvaluationFactorList) {
			// Only top-level entries are filtered by evalBidType; addFactorElement then writes
			// their children whatever the children's own type.
			if (evalBidType.equals(evaluationFactor.getEvalBidType())) {
				addFactorElement(factorListElement, evaluationFactor, opinionFactorCodeMap);
			}
		}
	}

	/**
	 * Writes the factor and then its children depth-first into the same flat list, linked only by
	 * parentId, unlike EvaluationFactors.xml, which nests children.
	 */
	private void addFactorElement(Element factorListElement, EvaluationFactor evaluationFactor,
			Map<String, SupplierEvaluationFactor> opinionFactorCodeMap) {
		Element factorElement = factorListElement.addElement("factor");
		factorElement.addElement("id").setText(ObjectUtils.getObjString(evaluationFactor.getId()));
		factorElement.addElement("parentId").setText(ObjectUtils.getObjString(evaluationFactor.getParentId()));
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));
		String opinion = null;
		// The opinion is matched by factorCode, so factors that share a code show the same
		// opinion.
		SupplierEvaluationFactor supplierEvaluationFactor = opinionFactorCodeMap.get(evaluationFactor.getFactorCode());
		if (supplierEvaluationFactor != null) {
			opinion = supplierEvaluationFactor.getOpinion();
		}
		factorElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
		if (CollectionUtils.isNull(evaluationFactor.getChildFactorList())) {
			return;
		}
		for (EvaluationFactor childFactor : evaluationFactor.getChildFactorList()) {
			addFactorElement(factorListElement, childFactor, opinionFactorCodeMap);
		}
	}

	/****
	* 方法说明:创建评审指标
	 */
	private boolean createEvaluationFactorsxml(String path) {
		// Writes the three factor groups in a fixed order (compliance 00, score 01, price 02),
		// each from its own query.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationFactor");
			setComplianceFactors(rootElement);//符合性评审
			setscoreFactors(rootElement);//分值评审
			setPriceFactors(rootElement);//价格因素
			XmlUtils.createXmlFile(document, path, new String[] { XML_ENCODING });
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}




	/**
	 * 方法说明:遍历价格因素
	 */
	private void setPriceFactors(Element rootElement) {
		Element complianceFactorsElement = rootElement.addElement("priceFactors");
		// Price factors are those returned for type 02; each top-level factor is written with its
		// children nested below it.
		List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "02");
		if (evaluationFactorList != null) {
			for (EvaluationFactor evaluationFactor : evaluationFactorList) {
				setEvaluationPriceFactor(complianceFactorsElement, evaluationFactor);
			}
		}
	}





	/**
	 * 方法说明:设置价格因素指标
	 */
	private void setEvaluationPriceFactor(Element complianceFactorsElement, EvaluationFactor evaluationFactor) {
		Element factorElement = complianceFactorsElement.addElement("factor");
		factorElement.addElement("id").setText(evaluationFactor.getId());
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));//因素编码
		factorElement.addElement("score").setText(new StringBuilder().append(evaluationFactor.getFactorScore()).toString());
		// The weight is written through XmlUtils.getXmlText, whereas the score builder writes
		// empty text for a null weight.
		factorElement.addElement("weight").setText(XmlUtils.getXmlText(evaluationFactor.getFactorWeight()));//分值权重
		
		factorElement.addElement("memo").setText(XmlUtils.getXmlText(evaluationFactor.getMemo()));//备注
		setPriceChildren(factorElement, evaluationFactor);//设置子指标
		
	}




	/**
	 * 方法说明:设置子指标
	 */
	private void setPriceChildren(Element factorElement, EvaluationFactor evaluationFactor) {
		// Each child is written with setEvaluationPriceFactor, so children are nested to any depth
		// under childFactorList.
		List<EvaluationFactor> listEvaluationFactor = evaluationFactor.getChildFactorList();
		//子元素添加
		Element fchildFactorListElement = factorElement.addElement("childFactorList");
		for(EvaluationFactor factor : listEvaluationFactor){
			setEvaluationPriceFactor(fchildFactorListElement, factor);
		}
	}
	



	/**
	 * 方法说明:遍历分值因素
	 */
	private void setscoreFactors(Element rootElement) {
		// Score factors are those returned for type 01, each with options and nested children.
		Element complianceFactorsElement = rootElement.addElement("scoreFactors");
		List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "01");
		if (evaluationFactorList != null) {
			for (EvaluationFactor evaluationFactor : evaluationFactorList) {
				setEvaluationScoreFactor(complianceFactorsElement, evaluationFactor);
			}
		}
	}

	

	/**
	 * 方法说明:设置分值因素指标
	 */
	private void setEvaluationScoreFactor(Element complianceFactorsElement, EvaluationFactor evaluationFactor) {
		Element factorElement = complianceFactorsElement.addElement("factor");
		factorElement.addElement("id").setText(evaluationFactor.getId());
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));//因素编码
		factorElement.addElement("score").setText(new StringBuilder().append(evaluationFactor.getFactorScore()).toString());
		// Null minimum, maximum and weight become empty text, while a null score is appended as
		// the text "null".
		factorElement.addElement("minScore").setText(evaluationFactor.getFactorMinScore()==null?"":new StringBuilder().append(evaluationFactor.getFactorMinScore()).toString());//最小分值
		factorElement.addElement("maxScore").setText(evaluationFactor.getFactorMaxScore()==null?"":new StringBuilder().append(evaluationFactor.getFactorMaxScore()).toString());//最大分值
		factorElement.addElement("weight").setText(evaluationFactor.getFactorWeight()==null?"":new StringBuilder().append(evaluationFactor.getFactorWeight()).toString());//分值权重
		factorElement.addElement("objective").setText(evaluationFactor.getObjective()==null?"":evaluationFactor.getObjective());
		factorElement.addElement("factorType").setText(evaluationFactor.getFactorType()==null?"":evaluationFactor.getFactorType());//因素类型
		factorElement.addElement("memo").setText(XmlUtils.getXmlText(evaluationFactor.getMemo()));//备注
		setScoreOptions(factorElement, evaluationFactor);//添加选择项 
		setScoreChildren(factorElement, evaluationFactor);//设置子指标
		
	}

	
	
	

	/**
	 * 方法说明:添加选择项 
	 */
	private void setScoreOptions(Element factorElement, EvaluationFactor evaluationFactor) {
		Element optionsElement = factorElement.addElement("options");
		// The objective items are deserialized and cast to a list of ScoreItem without a type
		// check.
		List<ScoreItem> itemList = (List<ScoreItem>) SerializeUtils.deserializeObject(evaluationFactor.getObjectiveItem());
		// A factor with no items still gets one option with an empty name and value, so every
		// factor has at least one option element.
		if(itemList == null || itemList.size() <=0){
			Element objectiveElement = optionsElement.addElement("option");
			objectiveElement.addElement("name").setText("");
			objectiveElement.addElement("value").setText("");
		}else{
			for(ScoreItem item:itemList){
				// An item with no score is written with the value 0, and one with no name with an
				// empty name.
				BigDecimal score = BigDecimal.ZERO;
				if(item.getScore()!=null){
					score = item.getScore();
				}
				String name = item.getName()==null?"":item.getName();
				Element objectiveElement = optionsElement.addElement("option");
				objectiveElement.addElement("name").setText(XmlUtils.getXmlText(name));
				objectiveElement.addElement("value").setText(new StringBuilder().append(score).toString());
			}
		}
		
	}




	/**
	 * 方法说明:设置子指标
	 */
	private void setScoreChildren(Element factorElement, EvaluationFactor evaluationFactor) {
		// Each child is written with setEvaluationScoreFactor, so its options and grandchildren
		// nest beneath it.
		List<EvaluationFactor> listEvaluationFactor = evaluationFactor.getChildFactorList();
		//子元素添加
		Element fchildFactorListElement = factorElement.addElement("childFactorList");
		for(EvaluationFactor factor : listEvaluationFactor){
			setEvaluationScoreFactor(fchildFactorListElement, factor);
		}
	}




	/**
	 * 方法说明:遍历每条符合性因素
	 */
	private void setComplianceFactors(Element rootElement) {
		// Compliance factors are those returned for type 00.
		Element complianceFactorsElement = rootElement.addElement("complianceFactors");
		List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "00");
		if (evaluationFactorList != null) {
			for (EvaluationFactor evaluationFactor : evaluationFactorList) {
				setEvaluationComplianceFactor(complianceFactorsElement, evaluationFactor);
			}
		}
	}




	/**
	 * 方法说明:设置因素元素
	 */
	private void setEvaluationComplianceFactor(Element complianceFactorsElement, EvaluationFactor evaluationFactor) {
		Element factorElement = complianceFactorsElement.addElement("factor");
		factorElement.addElement("id").setText(evaluationFactor.getId());
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));//因素编码
		factorElement.addElement("objective").setText(evaluationFactor.getObjective()==null?"":evaluationFactor.getObjective());
		factorElement.addElement("memo").setText(XmlUtils.getXmlText(evaluationFactor.getMemo()));//备注
		setComplianceOptions(factorElement, evaluationFactor);//添加选择项 
		setComplianceChildren(factorElement, evaluationFactor);//设置子指标
		
	}




	/**
	 * 方法说明:添加选择项 
	 */
	private void setComplianceOptions(Element factorElement, EvaluationFactor evaluationFactor) {
		Element optionsElement = factorElement.addElement("options");
		// Missing or empty evaluation content gives one empty option, the same shape as the
		// score-factor fallback.
		if(evaluationFactor.getEvalContent()==null||"".equals(evaluationFactor.getEvalContent())){
			Element yesOptionElement = optionsElement.addElement("option");
			yesOptionElement.addElement("name").setText("");
			yesOptionElement.addElement("value").setText("");
		}else{
			// Content must split on commas into exactly two parts: "合格,不合格" gives two options,
			// while "a,b,c" and "a," (a trailing empty part is dropped by split) both fall back to
			// one empty option.
			String[] evalContentValues = (evaluationFactor.getEvalContent()).split(",");
			if(evalContentValues.length!=2){
				Element yesOptionElement = optionsElement.addElement("option");
				yesOptionElement.addElement("name").setText("");
				yesOptionElement.addElement("value").setText("");
			}else{
				Element yesOptionElement = optionsElement.addElement("option");
				yesOptionElement.addElement("name").setText(XmlUtils.getXmlText(evalContentValues[0]));
				yesOptionElement.addElement("value").setText("01");//第一项的结果值为01，第二项为02
				Element noOptionElement = optionsElement.addElement("option");
				noOptionElement.addElement("name").setText(XmlUtils.getXmlText(evalContentValues[1]));
				noOptionElement.addElement("value").setText("02");
			}
		}
	}




	/**
	 * 方法说明:设置子指标
	 */
	private void setComplianceChildren(Element factorElement, EvaluationFactor evaluationFactor) {
		// Children are written with setEvaluationComplianceFactor and nest under childFactorList.
		List<EvaluationFactor> listEvaluationFactor = evaluationFactor.getChildFactorList();
		//子元素添加
		Element fchildFactorListElement = factorElement.addElement("childFactorList");
		for(EvaluationFactor factor : listEvaluationFactor){
			setEvaluationComplianceFactor(fchildFactorListElement, factor);
		}
	}




	/**    
	 * 方法说明:创建评标步骤详细评分汇总表
	 */
	private boolean createFactorsEvalResultxml(String path){
		// Any exception is logged and yields false; the file is then simply not indexed.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("factorsEvalResult");
			setEvaluationStepToFactorsEvalResultXML(rootElement);
			XmlUtils.createXmlFile(document, path,new String[] {XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}




	/**
	 * 方法说明：按步骤类型添加评标步骤结果
	 *@param rootElement
	 */
	private void setEvaluationStepToFactorsEvalResultXML(Element rootElement) {
		if(evaluationStepList==null){
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		if(evaluationStepList!=null){
			// Type 11 is included here but not in the supplier step results, and it is written
			// without an expert breakdown.
			List<String> supplierStepList = new ArrayList<String>();  //需要输出详细评审结果的步骤类型
			supplierStepList.add("04");
			supplierStepList.add("05");
			supplierStepList.add("06");
			supplierStepList.add("11");
			
			for(EvaluationStep evaluationStep:evaluationStepList){
				if(supplierStepList.contains(evaluationStep.getStepType())){
					
					Element evalStepElement = rootElement.addElement("evalStep");  
					evalStepElement.addElement("stepId").setText(evaluationStep.getId());
					evalStepElement.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
					evalStepElement.addElement("stepType").setText(evaluationStep.getStepType());
					evalStepElement.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
					setSupplierToFactorsEvalResultXML(evalStepElement,evaluationStep);
				}
			}	
		}
	}  

	/**
	 * 方法说明：添加供应商及其评审结果
	 *@param evalStepElement
	 *@param evaluationStep
	 */
	private void setSupplierToFactorsEvalResultXML(Element evalStepElement, EvaluationStep evaluationStep) {
		if (supplierList != null) {
			for (Supplier supplier : supplierList) {
				Element supplierElement = evalStepElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));

				String evaluationScore = "";
				String evaluationFinalScore = "";
				String accessment = "";
				String sortNo = "";
				// Each step repeats the supplier's overall result, not a per-step one, so these
				// four values are identical under every step.
				SupplierEvaluationResult supplierEvaluationResult = supplierEvaluationResultMap.get(supplier.getId());
				if (supplierEvaluationResult != null) {
					evaluationScore = supplierEvaluationResult.getEvaluationScore() != null
							? supplierEvaluationResult.getEvaluationScore().toString() : "";
					evaluationFinalScore = supplierEvaluationResult.getEvaluationFinalScore() != null
							? supplierEvaluationResult.getEvaluationFinalScore().toString() : "";
					accessment = supplierEvaluationResult.getAccessment() != null
							? supplierEvaluationResult.getAccessment() : "";
					sortNo = supplierEvaluationResult.getSortNo() > 0
							? new StringBuilder(String.valueOf(supplierEvaluationResult.getSortNo())).toString() : "";
				}
				supplierElement.addElement("evaluationScore").setText(evaluationScore);
				supplierElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				supplierElement.addElement("accessment").setText(accessment);
				supplierElement.addElement("sortNo").setText(sortNo);

				setExpertToFactorsEvalResultXML(supplierElement, evaluationStep, supplier.getId());
			}
		}
	}

	/**
	 * 方法说明：添加专家及其指标评审结果，步骤类型11直接添加指标结果
	 *@param supplierElement
	 *@param evaluationStep
	 */
	private void setExpertToFactorsEvalResultXML(Element supplierElement, EvaluationStep evaluationStep, String supplierId) {
		// Type 11 factors are written directly under the supplier with no expert element, and
		// results are queried with a null user id.
		if (evaluationStep.getStepType().equals("11")) {
			setFactorResultToFactorsEvalResultXML(supplierElement, evaluationStep, null, supplierId);
		} else {

			// Shares the per-step expert cache with setExpertEvaluationResultToSupplier and
			// setExpertToEvaluationStepXml.
			List<Expert> expertList = stepExpertListMap.get(evaluationStep.getId());
			if (expertList == null) {
				expertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
				stepExpertListMap.put(evaluationStep.getId(), expertList);
			}
			if (expertList != null) {
				for (Expert expert : expertList) {
					Element expertElement = supplierElement.addElement("expert");
					String expertId = "";
					String account = "";
					String expertName = "";
					if (expert.getUser() != null) {
						expertId = expert.getUser().getId();
						account = expert.getUser().getUserAccount();
						expertName = expert.getUser().getUserName();
					}
					expertElement.addElement("expertId").setText(XmlUtils.getXmlText(expertId));
					expertElement.addElement("account").setText(XmlUtils.getXmlText(account));
					expertElement.addElement("expertName").setText(XmlUtils.getXmlText(expertName));

					setFactorResultToFactorsEvalResultXML(expertElement, evaluationStep, expert, supplierId);
				}
			}
		}
	}

	/**    
	 * 方法说明:添加各指标的评审结果
	 */
	public void setFactorResultToFactorsEvalResultXML(Element expertElement,EvaluationStep evaluationStep,Expert expert,String supplierId){
		// Uses the shared factor cache, so for type 06 steps this sees the list from
		// getEvaluationStepFactorList, placeholder included.
		List<EvaluationFactor> evaluationFactorList = stepEvaluationFactorListMap.get(evaluationStep.getId());
		if(evaluationFactorList==null){  
			evaluationFactorList = evaluationFactorService.getEvaluationStepFactorList(tenderProjectEntity.getId(), evaluationStep,true);
			stepEvaluationFactorListMap.put(evaluationStep.getId(), evaluationFactorList);
		}
		if(evaluationFactorList!=null){
			for(EvaluationFactor evaluationFactor:evaluationFactorList){
				Element factorElement = expertElement.addElement("factor");  
				factorElement.addElement("id").setText(evaluationFactor.getId());
				factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
				factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));
				String evaluationScore = "";  
				String evaluationFinalScore = "";
				String evaluationResult = "";
				String evaluationOpinion = "";
				String userId = null;
				// With no expert the user id stays null, which is how type 11 steps ask for
				// results not tied to an expert.
				if(expert!=null){
					userId = expert.getUser().getId();   
				}
				// Results are queried again for every factor with the same arguments; only the
				// matching entry is used.
				List<EvaluationFactorResult> evaluationFactorResultList = evaluationFactorResultService.getExpertEvaluationFactorResult(tenderProjectEntity.getId(), evaluationStep.getId(), userId, supplierId);
				// The labeled break stops at the first result whose supplierId and factorId both
				// match; with no match all four fields stay empty text.
				findFactorResult: if(evaluationFactorResultList!=null&&evaluationFactorResultList.size()>0){
					for(EvaluationFactorResult factorResult:evaluationFactorResultList){
						if(ObjectUtils.equals(supplierId, factorResult.getSupplierId())&&ObjectUtils.equals(evaluationFactor.getId(), factorResult.getFactorId())){
							evaluationScore = factorResult.getEvaluationScore()!=null?factorResult.getEvaluationScore().toString():"";
							evaluationFinalScore = factorResult.getEvaluationFinalScore()!=null?factorResult.getEvaluationFinalScore().toString():"";
							evaluationResult = factorResult.getEvaluationResult()!=null?factorResult.getEvaluationResult():"";
							evaluationOpinion = factorResult.getEvaluationOpinion()!=null?factorResult.getEvaluationOpinion():"";
							break findFactorResult;
						}
					}
					
				}
				factorElement.addElement("evaluationScore").setText(evaluationScore);
				factorElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				factorElement.addElement("evaluationResult").setText(evaluationResult);
				factorElement.addElement("evaluationOpinion").setText(XmlUtils.getXmlText(evaluationOpinion));
			} 
		}
	}

	/**    
	 * 方法说明:创建评标步骤信息
	 */
	private boolean createupLoadEvaluationStepXml(String path){
		// Any exception is logged and yields false.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationStepList");
			setStepToEvaluationStepXml(rootElement);
			XmlUtils.createXmlFile(document, path,new String[] {XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}
	


	/**    
	 * 方法说明:添加评标步骤及参与专家
	 */
	private void setStepToEvaluationStepXml(Element rootElement) {
		// Read once per file; an unset property gives empty text.
		String service = PropertiesUtils.getProperty("netService", "");
		
		if(evaluationStepList==null){
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		if(evaluationStepList!=null){
			for(EvaluationStep evaluationStep:evaluationStepList){
				// Type 16 steps are left out unless the netService property is exactly ZDJService.
				if(evaluationStep.getStepType().equals("16")&&!service.equals("ZDJService")){  //步骤类型16仅在ZDJService下输出
					continue;
				}			
				Element evaluationFactorEemelent = rootElement.addElement("evaluationStep");  
				evaluationFactorEemelent.addElement("stepId").setText(evaluationStep.getId()); 
				evaluationFactorEemelent.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));	
				evaluationFactorEemelent.addElement("darkEvaluation").setText(XmlUtils.getXmlText(evaluationStep.getDarkEvaluation()));	
				evaluationFactorEemelent.addElement("stepType").setText(XmlUtils.getXmlText(evaluationStep.getStepType()));
				evaluationFactorEemelent.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
				evaluationFactorEemelent.addElement("stepMemo").setText(XmlUtils.getXmlText(evaluationStep.getStepMemo()));	
				evaluationFactorEemelent.addElement("sortNo").setText(new StringBuilder().append(evaluationStep.getSortNo()).toString());
				
				Element expertListElement = evaluationFactorEemelent.addElement("expertList");  
				// Types 04 and 05 list the step's own experts, type 01 lists every expert in full
				// detail, and other types get an empty expertList element.
				if("05".equals(evaluationStep.getStepType())||"04".equals(evaluationStep.getStepType())){
					setExpertToEvaluationStepXml(expertListElement, evaluationStep);
				}else if("01".equals(evaluationStep.getStepType())){
					setExpertByExpertXML(expertListElement);
				}
			}
		}
	} 
	

	/**    
	 * 方法说明:添加评标步骤的专家
	 */
	private void setExpertToEvaluationStepXml(Element expertListElement, EvaluationStep evaluationStep) {
		// Uses the per-step expert cache, so the service is queried at most once per step across
		// all builders.
		List<Expert> expertList = stepExpertListMap.get(evaluationStep.getId());
		if(expertList==null){  
			expertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
			stepExpertListMap.put(evaluationStep.getId(), expertList);
		}
		if(expertList!=null){
			for(Expert expert:expertList){
				Element expertElement = expertListElement.addElement("expert");  
				expertElement.addElement("expertId").setText(XmlUtils.getXmlText(expert.getUser().getId()));
				expertElement.addElement("expertName").setText(XmlUtils.getXmlText(expert.getUser().getUserName()));
				expertElement.addElement("expertAccount").setText(XmlUtils.getXmlText(expert.getUser().getUserAccount()));
			} 
		}
	}




	/**    
	 * 方法说明:创建专家列表
	 */
	private boolean createExpertXml(String path){
		// Shares setExpertByExpertXML with the type 01 step entries, so both places write the same
		// expert fields.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("expertList");
			setExpertByExpertXML(rootElement);
			XmlUtils.createXmlFile(document, path,new String[] {XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}
	


	/**    
	 * 方法说明:添加专家信息
	 */
	private void setExpertByExpertXML(Element rootElement) {
		// Uses the shared expert list; a null user becomes an empty AuthUser.
		if(allExpertList==null){
			allExpertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		}
		if (allExpertList != null) {
			for (Expert expert : allExpertList) {
				Element expertElement = rootElement.addElement("expert");
				AuthUser user = expert.getUser();
				if (user == null) {
					user = new AuthUser();
				}
				// Id and account are written as given, while most other text fields go through
				// XmlUtils.getXmlText.
				expertElement.addElement("expertId").setText(user.getId());
				expertElement.addElement("account").setText(user.getUserAccount());
				expertElement.addElement("expertName").setText(XmlUtils.getXmlText(user.getUserName()));
				expertElement.addElement("expertType").setText(expert.getExpertType()!=null?expert.getExpertType():"");
				expertElement.addElement("isLeader").setText(XmlUtils.getXmlText(expert.getIsLeader()));
				expertElement.addElement("idCard").setText(user.getUserIdcard()!=null?user.getUserIdcard():"");
				expertElement.addElement("phone").setText(user.getPhone()!=null?user.getPhone():"");
				expertElement.addElement("professionalTitle").setText(XmlUtils.getXmlText(user.getProfessionalTitle()));
				expertElement.addElement("specialty").setText(XmlUtils.getXmlText(user.getSpecialty()));
				expertElement.addElement("company").setText(XmlUtils.getXmlText(user.getCompany()));
				expertElement.addElement("areaCode").setText(XmlUtils.getXmlText(user.getAreaCode()));
				expertElement.addElement("signType").setText(expert.getSignType()!=null?expert.getSignType():"");
				expertElement.addElement("signResult").setText(XmlUtils.getXmlText(expert.getSignResult()));
				String signTime = "";
				if(expert.getSignTime()!=null){
					// The sign time uses the shared formatter; a null time gives empty text.
					signTime = format.format(expert.getSignTime());
				}
				expertElement.addElement("signTime").setText(signTime);
			}
		}
	}

	/**
	 * 方法说明:创建多轮报价历史记录表
	 */
	private boolean createMultiRoundsBidPrice(String path){
		// Any exception is logged and yields false.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("multiRoundsBidPrice");
			setBidPRiceBysupplierXML(rootElement);
			XmlUtils.createXmlFile(document, path, new String[] { XML_ENCODING });
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}
      
	private void setBidPRiceBysupplierXML(Element rootElement) {
		if (supplierList != null) {
			// The currency for the whole file is taken from the first supplier's opening result in
			// the map; no suppliers or no result gives empty text.
			SupplierOpeningResult supplierOpeningResult = supplierList.size() > 0
					? supplierOpeningResultMap.get(supplierList.get(0).getId()) : null;
			if (supplierOpeningResult != null) {
				rootElement.addElement("currencyCode")
						.setText(supplierOpeningResult.getCurrencyCode() != null ? supplierOpeningResult.getCurrencyCode()
								: "");
			} else {
				rootElement.addElement("currencyCode").setText("");  
			}
			rootElement.addElement("price_unit")
					.setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getPriceUnit() != null
							? tenderProjectRuleEntity.getPriceUnit() : ""));
			Element suppliersElement = rootElement.addElement("supplierList");
			// Ranks come from each supplier's opening bid price among all suppliers that have one,
			// using the order SortUtils applies with its flag set to false.
			List<Double> sortList = getSortList();
			SortUtils sortUtil = new SortUtils(sortList, false);
			for (Supplier supplier : supplierList) {
				Element supplierElement = suppliersElement.addElement("supplier");
				supplierElement.addElement("supplierId").setText(supplier.getId());
				supplierElement.addElement("supplierName")
						.setText(XmlUtils.getXmlText(supplier.getSupplierName().toString()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				// A supplier without an opening result or bid price gets rank 0.
				supplierElement.addElement("rank").setText(
						new StringBuilder(String.valueOf(getRank(supplier, sortUtil))).toString());
				// 供应商每轮报价记录
				if (bidPriceHisResultService == null) {
					bidPriceHisResultService = new BidPriceHisResultService();
				}
				// History is fetched per supplier across all rounds by passing null in the middle
				// argument.
				List<BidPriceHisResult> bidPriceHisResultList = bidPriceHisResultService
						.getBidPriceHisResultList(tenderProjectEntity.getId(), null, supplier.getId());
				if (bidPriceHisResultList != null) {
					Element roundElement = supplierElement.addElement("roundList");
					for (BidPriceHisResult bidPriceHisResult : bidPriceHisResultList) {
						Element roundsElement = roundElement.addElement("bidPriceRound");
						// The round's price list is rebuilt from a fresh query for every history
						// record, so a supplier's rank in a round is measured against every
						// supplier's price in that round.
						List<Double> roundSortList = getRoundSortList(bidPriceHisResult.getBidPriceRound());
						SortUtils roundSortUtil = new SortUtils(roundSortList, false);
						roundsElement.addElement("round").setText(
								new StringBuilder(String.valueOf(bidPriceHisResult.getBidPriceRound())).toString());
						roundsElement.addElement("roundName")
								.setText(XmlUtils.getXmlText(bidPriceHisResult.getRoundName().toString()));
						roundsElement.addElement("rank")
								.setText(new StringBuilder(String.valueOf(getRoundRank(supplier,
										bidPriceHisResult.getBidPriceRound(), roundSortUtil))).toString());
						roundsElement.addElement("bidPrice")
								.setText(XmlUtils.getXmlText(bidPriceHisResult.getBidPrice()));
						roundsElement.addElement("bidPriceMemo").setText(XmlUtils
								.getXmlText(bidPriceHisResult.getBidPriceMemo() != null ? bidPriceHisResult.getBidPriceMemo()
										: ""));
					}
				}
			}
		}
	}
	    

	/****
	* 方法说明:创建废标意见记录的XML
	 */
	private boolean createWasteBidReason(String path){
		// Any exception is logged and yields false.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("wastebidreason");
			setWastebidReasonXML(rootElement);
			XmlUtils.createXmlFile(document, path, new String[]{XML_ENCODING});
			return true;
		} catch (Exception e) {
			LOG.error("", e);
			return false;
		}
	}
	
	/**    
	 * 方法说明:添加废标意见记录
	 */
	private void setWastebidReasonXML(Element rootElement){
		rootElement.addElement("name").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderName()));
		rootElement.addElement("code").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderNo()));
		// A null effective type is written as 01, while the memo goes through XmlUtils.getXmlText.
		rootElement.addElement("wasteBidType").setText(tenderProjectEntity.getEffectiveType()!=null?tenderProjectEntity.getEffectiveType():"01");
		rootElement.addElement("wasteBidReason").setText(XmlUtils.getXmlText(tenderProjectEntity.getEffectiveMemo()));
	}

	/**
	 * Collects the opening bid prices of all suppliers that have one, in supplierList order, as
	 * doubles.
	 */
	private List<Double> getSortList() {
		List<Double> sortList = new ArrayList<Double>();
		for (Supplier supplier : supplierList) {
			SupplierOpeningResult supplierOpeningResult = supplierOpeningResultMap.get(supplier.getId());
			if (supplierOpeningResult != null && supplierOpeningResult.getBidPrice() != null) {
				sortList.add(supplierOpeningResult.getBidPrice().doubleValue());
			}
		}
		return sortList;
	}

	/**
	 * Returns the position SortUtils.getSortNo gives the supplier's bid price, or 0 when it has no
	 * opening result or price.
	 */
	private int getRank(Supplier supplier, SortUtils sortUtil) {
		int rank = 0;
		SupplierOpeningResult supplierOpeningResult = supplierOpeningResultMap.get(supplier.getId());
		if (supplierOpeningResult == null || supplierOpeningResult.getBidPrice() == null) {
			return rank;
		}
		rank = sortUtil.getSortNo(supplierOpeningResult.getBidPrice().doubleValue());
		return rank;
	}

	/**
	 * Gathers every supplier's bid price for one round by querying with a null supplier and the
	 * round number; null records and null prices are skipped.
	 */
	private List<Double> getRoundSortList(int round) {
		if (bidPriceHisResultService == null) {
			bidPriceHisResultService = new BidPriceHisResultService();
		}
		List<Double> sortList = new ArrayList<Double>();
		List<BidPriceHisResult> bidPriceHisResultList = bidPriceHisResultService
				.getBidPriceHisResultList(tenderProjectEntity.getId(), null, round);
		for (BidPriceHisResult bidPriceHisResult : bidPriceHisResultList) {
			if (bidPriceHisResult != null && bidPriceHisResult.getBidPrice() != null) {
				sortList.add(bidPriceHisResult.getBidPrice().doubleValue());
			}
		}
		return sortList;
	}

	/**
	 * Scans the round's records for this supplier; if several match, the last one sets the rank,
	 * and with none the rank stays 0.
	 */
	private int getRoundRank(Supplier supplier, int round, SortUtils sortUtil) {
		if (bidPriceHisResultService == null) {
			bidPriceHisResultService = new BidPriceHisResultService();
		}
		int rank = 0;
		List<BidPriceHisResult> bidPriceHisResultList = bidPriceHisResultService
				.getBidPriceHisResultList(tenderProjectEntity.getId(), null, round);
		for (BidPriceHisResult bidPriceHisResult : bidPriceHisResultList) {
			if (bidPriceHisResult != null && bidPriceHisResult.getBidPrice() != null
					&& bidPriceHisResult.getSupplierId().equals(supplier.getId())) {
				rank = sortUtil.getSortNo(bidPriceHisResult.getBidPrice().doubleValue());
			}
		}
		return rank;
	}
	
	/**
	 * Plain progress lines are indented with two spaces so they line up under the marked result
	 * lines.
	 */
	private void callBackMsg(String msg) {
		if(callBack!=null) {
			callBack.info(new StringBuilder("  ").append(msg).toString());
		}
	}
	
	/**
	 * Result lines are prefixed with √ for success and × for failure.
	 */
	private void callBackMsg(boolean bool,String msg) {
		if(callBack!=null) {
			callBack.info(new StringBuilder(bool?"√":"×").append(msg).toString());
		}
	}

	/**
	 * 方法说明：当前专家可以看到的评标步骤
	 *@param expert
	 *@return
	 */
	private List<EvaluationStep> getExpertEvaluationStepList(Expert expert){
		// Decides which steps an expert may see: type 01 steps are never returned, and role type
		// then filters the rest. Role types other than 01 to 05, including null, let the step
		// through.
		if(evaluationStepExpertService==null) {
			evaluationStepExpertService = new EvaluationStepExpertService();
		}
		if(evaluationStepList==null){
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		List<EvaluationStep> returnEvaluationStepList = new ArrayList<EvaluationStep>();

		if(evaluationStepList!=null&&evaluationStepList.size()>0){
			// These two lists are fetched at most once per call, on the first step that needs
			// them, and then reused for the expert's remaining steps.
			List<String> customStepList = null;
			List<String> evalGroupStepList = null;
			for(int stepIndex=0;stepIndex<evaluationStepList.size();stepIndex++){
				EvaluationStep evaluationStep = evaluationStepList.get(stepIndex);
				// 步骤类型01不返回
				if(!ObjectUtils.equals(evaluationStep.getStepType(), "01")) {
					if(ObjectUtils.equals(evaluationStep.getRoleType(), "01")) {  //仅组长可见
						// Role type 01 steps are kept only when the expert's isLeader value equals
						// "1".
						if(!ObjectUtils.equals(expert.getIsLeader(), "1")) {
							continue;
						}
					}else if(ObjectUtils.equals(evaluationStep.getRoleType(), "02")) {  //专家不可见
						continue;
					}else if(ObjectUtils.equals(evaluationStep.getRoleType(), "03")) {  //按指定人员
						if(customStepList == null) {
							// Role type 03 steps are kept only when their id is among the step ids
							// assigned to this expert's userId; a null list drops them all.
							customStepList = evaluationStepExpertService.finStepIdByTenderIdAndUserId(tenderProjectEntity.getId(), expert.getUserId());
						}
						if(customStepList == null||!customStepList.contains(evaluationStep.getId())) {
							continue;
						}
					}else if(ObjectUtils.equals(evaluationStep.getRoleType(), "04")) {  //按专家评标类别
						// evalBidType is tested as bit flags: step type 01 needs bit 2, 02 needs
						// bit 4, and 00 needs either. An expert with value 2 sees 01 and 00 steps
						// but not 02; a step with any other or null type is kept.
						if(evaluationStep.getEvalBidType()!=null&&evaluationStep.getEvalBidType().equals("01")) {
							if ((expert.getEvalBidType() & 2) == 0) {
								continue;
							}
						}else if(evaluationStep.getEvalBidType()!=null&&evaluationStep.getEvalBidType().equals("02")) {
							if ((expert.getEvalBidType() & 4) == 0) {
								continue;
							}
						}else if(evaluationStep.getEvalBidType()!=null&&evaluationStep.getEvalBidType().equals("00")) {
							if ((expert.getEvalBidType() & 6) == 0) {
								continue;
							}
						}
					}else if(ObjectUtils.equals(evaluationStep.getRoleType(), "05")){  //按评标分组
						// Role type 05 steps are kept only when the expert belongs to a group
						// whose step list contains the step.
						if(expert.getEvalGroup()==null) {//不属于任何分组
							continue;
						}else {
							if(evalGroupStepList == null) {
								evalGroupStepList = evaluationStepService.getEvalGroupEvalStepList(tenderProjectEntity.getId(), expert.getEvalGroup());
							}
							if(evalGroupStepList == null||!evalGroupStepList.contains(evaluationStep.getId())) {
								continue;
							}
						}
					}
					returnEvaluationStepList.add(evaluationStep);
				}
			}
			
		}
		return  returnEvaluationStepList;
	}
}
