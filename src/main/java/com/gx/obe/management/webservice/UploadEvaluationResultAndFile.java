/*
 * Builds a tender project's evaluation results into one zip archive and uploads it to the
 * project's transaction server. uploadEvaluateResult finds the server and asks it for permission
 * to submit. It then calls getZipFile and posts the archive, and on success stores the project's
 * new upload and completion statuses. getZipFile first loads the project rule, suppliers, per-step
 * and per-expert results into keyed maps. It then writes a series of XML files, copies report and
 * attachment files under UUID names, lists every produced file in an index XML and zips them all.
 * The XML builders share these maps and a set of lazily filled caches (step list, expert lists,
 * factor lists per step), so they depend on getZipFile having loaded the data first and on the
 * order in which it calls them. Progress text goes to the UploadListener, with √ or × marking
 * success or failure.
 */
package com.gx.obe.management.webservice;

import com.gx.obe.business.entity.BidPriceRound;
import com.gx.obe.business.entity.ScoreItem;
import com.gx.obe.business.entity.SignatureFile;
import com.gx.obe.business.entity.SupplierEvaluationFactor;
import com.gx.obe.business.entity.SupplierEvaluationStep;
import com.gx.obe.business.entity.Worker;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUpload;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.business.http.UploadListener;
import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.common.file.download.DownloadFileUtill;
import com.gx.obe.common.file.download.infer.DownloadFileListener;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.file.service.SignatureFileService;
import com.gx.obe.common.file.utils.ZipUtils;
import com.gx.obe.components.core.enumeration.CommonEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.formula.BenchmarkPriceParam;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.FileUtils;
import com.gx.obe.util.utils.ListSortUtils;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.SerializeUtils;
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
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.price.BidPriceHisResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceHisResultService;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.ReBidPriceRoundService;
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
import com.gx.utils.ActionLogUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @Description: 上传评标结果及文件
 */
public class UploadEvaluationResultAndFile implements IUploadEvaluateResult {

	private SignatureFileService signatureFileService = new SignatureFileService(); 
	private SupplierService supplierService = new SupplierService();
	private TenderProjectService tenderProjectService = new TenderProjectService();
	/**
	 * Declared without an initializer, like the other services below that lack one; each is
	 * created on first use by the method that needs it, which tests for null before every use.
	 */
	private ProjectRuleService projectRuleService;
	private SupplierEvaluationStepService supplierEvaluationStepService = new SupplierEvaluationStepService();
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	/**
	 * Created only when getExpertAndWorkerUserMap first needs the worker list.
	 */
	private WorkerService workerService;
	private ExpertService expertService = new ExpertService();
	private ExpertEvaluationResultService expertEvaluationResultService;
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	private SupplierEvaluationResultService supplierEvaluationResultService;
	private ReBidPriceRoundService reBidPriceRoundService;
	private Logger LOG = Logger.getLogger(UploadEvaluationResultAndFile.class);

	/**
	 * Receives progress text and the final result. uploadEvaluateResult sets it, and getZipFile
	 * replaces it only when given a non-null listener. While it is null, both callBackMsg
	 * overloads drop their messages.
	 */
	private UploadListener callBack;

	/**
	 * The project whose id keys every service query below. getZipFile assigns it again, so
	 * getZipFile also works when called on its own without uploadEvaluateResult.
	 */
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	/**
	 * Set only when the project has a parent id; otherwise it stays null and is passed as null to
	 * the URL builder.
	 */
	private TenderProjectEntity parentProject;
	/**
	 * Resolved from the project's transaction server id; when it is null, the upload is refused
	 * before any file is built.
	 */
	private TransactionServer transactionServer;
	private List<Supplier> supplierList;
	/**
	 * Encoding passed to XmlUtils.createXmlFile for every XML file written here.
	 */
	private final String XML_ENCODING = "UTF-8";
	private EvaluationStepExpertService evaluationStepExpertService;
	private EvaluationFactorResultService evaluationFactorResultService = new EvaluationFactorResultService();
	/**
	 * Formats an expert's sign time as year-month-day hours:minutes:seconds in
	 * setExpertByExpertXML.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SupplierOpeningResultService supplierOpeningResultService = new SupplierOpeningResultService();
	private EvaluationGroupService evaluationGroupService;
	private SupplierEvaluationFactorService supplierEvaluationFactorService;
	
	/**
	 * The four lists here are loaded only when still null and are then reused by every XML builder
	 * in the same run. Because nothing resets them, a second getZipFile call on the same instance
	 * reuses what the first one loaded.
	 */
	private List<EvaluationFactor> allEvaluationFactorList;
	private List<EvaluationStep> evaluationStepList;
	private List<Expert> allExpertList;
	private List<Worker> allWorkerList;

	
	//初始化数据容器
	private Map<String, SupplierEvaluationStep> supplierEvaluationStepMap = new HashMap<String, SupplierEvaluationStep>();
	/**
	 * Keyed userId_stepId_supplierId, the same key that createExpertEvaluationResult and
	 * setExpertEvaluationResultToSupplier rebuild for lookups. The supplier-step map above is
	 * keyed supplierId_stepId, and the two maps after this one are keyed by supplier id. All four
	 * are filled in getZipFile, and a duplicate key keeps the last row.
	 */
	private Map<String, ExpertEvaluationResult> expertEvaluationResultMap = new HashMap<String, ExpertEvaluationResult>();
	private Map<String, SupplierEvaluationResult> supplierEvaluationResultMap = new HashMap<String, SupplierEvaluationResult>();
	private Map<String, SupplierOpeningResult> supplierOpeningResultMap = new HashMap<String,SupplierOpeningResult>();
	/**
	 * Per-step caches keyed by step id, filled on first use. One builder can fill a step's entry
	 * and a later builder reads it back, so the first builder to touch a step decides the cached
	 * content.
	 */
	private Map<String, List<Expert>> stepExpertListMap = new HashMap<String, List<Expert>>();
	private Map<String, List<EvaluationFactor>> stepEvaluationFactorListMap = new HashMap<String, List<EvaluationFactor>>();
	/**
	 * Holds the single expert returned by getEvaluationStepExpert for a step, used to read base
	 * prices.
	 */
	private Map<String, Expert> stepExpertMap = new HashMap<String, Expert>();
	private BidPriceService bidPriceService = new BidPriceService();
	private BidPriceHisResultService bidPriceHisResultService;

	/**
	 * Runs the whole submission. It resolves the parent project and server, then requests
	 * permission, builds the archive and uploads it to the configured upload servlet. Whatever
	 * happens, the listener's finish is called exactly once with the final success flag.
	 */
	@Override
	public void uploadEvaluateResult(TenderProjectEntity tenderProjectEntity, List<File> reportFileList, List<File> attachmentFileList,
			UploadListener callBack) {
		this.callBack = callBack;
		this.tenderProjectEntity = tenderProjectEntity;
		// The parent is loaded and attached to the entity so that both the URL builder and
		// getZipFile see it.
		if (StringUtils.isNotEmpty(tenderProjectEntity.getParentId())) {
			parentProject = tenderProjectService.getById(tenderProjectEntity.getParentId());
			tenderProjectEntity.setParentProjectEntity(parentProject);
		}
		transactionServer = HttpUtils.getTransactionServer(tenderProjectEntity.getTransactionServerId());
		boolean uploadSuccess = false;
		// With no matching server, nothing is built and finish receives false.
		if (transactionServer != null) {
			// A refused request reports its own messages and leaves uploadSuccess false without
			// any further message here.
			boolean applySubmitEvalResult = applySubmitEvalResult(transactionServer);
			if (applySubmitEvalResult) {
				callBackMsg("正在准备上传数据...");
				File zipFile = getZipFile(tenderProjectEntity, reportFileList, attachmentFileList, callBack);
				// getZipFile returns null when zipping fails, so both null and a missing file lead
				// to the not-found message.
				if (zipFile != null && zipFile.exists()) {
					HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity, parentProject, transactionServer, PropertiesUtils.getWebserviceProperty("uploadFileServlet", ""));
					// The same fileType attribute is sent with the permission request in
					// applySubmitEvalResult.
					httpUrl.setAttribute("fileType", "bidEvaluationResultFile");

					HttpUpload httpURLUpload = new HttpUpload(callBack);
					uploadSuccess = httpURLUpload.upload(httpUrl, zipFile);
					// The server log entry is written whether the upload succeeded or not, with
					// the outcome passed in.
					ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "上传评标结果", httpUrl, uploadSuccess);
					if (uploadSuccess) {
						tenderProjectEntity.setUploadEvaluationResultStatus("02");
						tenderProjectEntity.setComplateStatus("02");
						// Only these two properties are persisted, so other unsaved changes on the
						// entity, such as the attached parent project, are not written by this
						// update.
						tenderProjectService.updateAssignProperty(tenderProjectEntity, new String[] { "uploadEvaluationResultStatus", "complateStatus" });
					}
				} else {
					callBackMsg(false, "未找到要上传的文件！");
				}
			}
		} else {
			callBackMsg(false, "未找到要上传的服务器！");
		}

		if (callBack != null) {
			callBack.finish(uploadSuccess);
		}

	}

	/**
	 * 添加节点
	 */
	private Element addSectionElement(Element format, String name, String docId, String fileName, String type) {
		// Appends one fileItem entry to the index document. It returns the parent passed in, not
		// the new item. Name and file name pass through XmlUtils.getXmlText, while the id and type
		// are written as given.
		Element selection = format.addElement("fileItem");
		selection.addElement("name").setText(XmlUtils.getXmlText(name));
		selection.addElement("fileId").setText(docId);
		selection.addElement("fileName").setText(XmlUtils.getXmlText(fileName));
		selection.addElement("type").setText(type);
		return format;
	}

	/**
	 * 创建评标结果XML
	 */
	private boolean createEvalResultRecordXml(String path) {
		// Each create*Xml method follows this pattern: it builds a document, writes it to the
		// given path and returns true. Any exception is logged and gives false, possibly with no
		// file written. getZipFile ignores the return value and checks whether the file exists
		// instead.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("expertEvalResultList");
			setExpertElementByExpert(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}
	
	/**
	 * Writes the project-level result fields into EvaluationResult.xml using the shared
	 * try/log/false pattern.
	 */
	private boolean createEvaluationResultXml(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationResult");
			setEvaluationResult(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}
	
	/**
	 * 专家
	 */
	private Element setExpertElementByExpert(Element rootElement) {
		// Loads the project's experts with the "03" filter once; setExpertToEvaluationScore,
		// getExpertAndWorkerUserMap and setExpertByExpertXML reuse the same cached list.
		if (allExpertList == null) {
			allExpertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		}
		Expert expert=null;
		if (allExpertList != null) {
			for (int i=0,j=allExpertList.size(); i<j; i++) {
				expert=allExpertList.get(i); 
				AuthUser user = expert.getUser();
				// An expert without a user still gets an element, filled from a freshly
				// constructed AuthUser, so the loop never dereferences a null user.
				if(user == null){
					user = new AuthUser();
				}
				Element expertElement = rootElement.addElement("expert");
				expertElement.addElement("expertId").setText(XmlUtils.getXmlText(user.getId()));
				expertElement.addElement("expertName").setText(XmlUtils.getXmlText(user.getUserName()));
				expertElement.addElement("expertAccount").setText(XmlUtils.getXmlText(user.getUserAccount()));
				// Each expert element then receives one supplier element per qualifying supplier,
				// each with that expert's visible steps.
				setSupplierElement(expertElement, expert);
			}
			return rootElement;
		}
		return rootElement;
	}	
	
	/**
	 * Reads each value from the project's evaluation parameter map by key and casts it to String.
	 * A value of another type raises ClassCastException, which createEvaluationResultXml catches
	 * and logs, leaving no file.
	 */
	private Element setEvaluationResult(Element rootElement) {
		String winBidType = (String) tenderProjectEntity.getEvaluationParamByKey("winBidType");
 		String childrenFirm = (String) tenderProjectEntity.getEvaluationParamByKey("childrenFirm");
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
		// Only "other" gets an explicit empty text when null; the rest rely on XmlUtils.getXmlText
		// for their values.
		if(other != null){
			rootElement.addElement("other").addText(XmlUtils.getXmlText(other));
		}
		else{
			rootElement.addElement("other").addText("");
		}
		rootElement.addElement("effectiveType").addText(XmlUtils.getXmlText(tenderProjectEntity.getEffectiveType()));
		rootElement.addElement("effectiveMemo").addText(XmlUtils.getXmlText(tenderProjectEntity.getEffectiveMemo()));
		return rootElement;
	}	
	
	/**
	 * 供应商
	 */
	private void setSupplierElement(Element expertElement, Expert expert) {
		// Needs supplierList already set by getZipFile, which never leaves it null. Only suppliers
		// whose opening status equals "01" are written, and suppliers with no opening result are
		// skipped.
		SupplierOpeningResult openBidResult=null;
		for (int i=0,j=supplierList.size(); i<j; i++) {
			Supplier supplier =supplierList.get(i);
			openBidResult=supplier.getSupplierOpeningResult();
			if (openBidResult != null && openBidResult.getBidOpeningStatus() != null && openBidResult.getBidOpeningStatus().equals("01")) {
				Element supplierElement = expertElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				// mainId carries the same orgId value as orgId.
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				createExpertEvaluationResult(supplierElement, expert, supplier.getId());	
			}
		}
	}
	
	/**
	 * 专家评审结果
	 */
	private void createExpertEvaluationResult(Element supplierElement, Expert expert, String suppierId) {
		// Lists only the steps this expert may see, so the number of evalStep elements can differ
		// between experts.
		List<EvaluationStep> evaluationDetailStepList = getExpertEvaluationStepList(expert);
		if (evaluationDetailStepList == null) {
			return;
		}
		EvaluationStep evaluationStep=null;
		for (int i=0,j=evaluationDetailStepList.size(); i<j; i++) {
			evaluationStep=evaluationDetailStepList.get(i);
			// A missing result still produces a step element, with every score field left as an
			// empty string.
			ExpertEvaluationResult expertEvaluationResult = expertEvaluationResultMap.get(expert.getUserId() + "_" + evaluationStep.getId() + "_" + suppierId);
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
			if (expertEvaluationResult != null) {

				evaluationScore = expertEvaluationResult.getEvaluationScore() != null ? expertEvaluationResult.getEvaluationScore().toString() : "";
				evaluationFinalScore = expertEvaluationResult.getEvaluationFinalScore() != null ? expertEvaluationResult.getEvaluationFinalScore().toString() : "";
				accessment = expertEvaluationResult.getAccessment() != null ? expertEvaluationResult.getAccessment() : "";
				// A sort number of zero or less is written as empty text, for example 0 becomes ""
				// and 3 becomes "3".
				sortNo = expertEvaluationResult.getSortNoIntValue() > 0 ? expertEvaluationResult.getSortNoIntValue() + "" : "";
				opinion = expertEvaluationResult.getSupplierOpinion() != null ? expertEvaluationResult.getSupplierOpinion() : "";
			}

			evalStepElement.addElement("evaluationScore").setText(evaluationScore);
			evalStepElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
			evalStepElement.addElement("accessment").setText(accessment);
			evalStepElement.addElement("sortNo").setText(sortNo);
			evalStepElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));

		}
	}

	/**
	 * Writes the rule's evaluation method and currency fields, then one element per supplier.
	 * tenderProjectRuleEntity is never null here because getZipFile falls back to an empty entity.
	 */
	private boolean createSupplierEvalResultXml(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("supplierEvalResultList");
			rootElement.addElement("evaluationMethod").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalMethodType()));
			rootElement.addElement("evaluationMethodName").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalMethodName()));
			rootElement.addElement("evaluationCurrencyCode").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalCurrencyCode()));
			rootElement.addElement("evaluationPriceUnit").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalPriceUnit()));
			// The unit type is derived from the evaluation price unit through
			// CommonEnum.getPriceUnitType.
			rootElement.addElement("evaluationPriceUnitType").setText(XmlUtils.getXmlText(CommonEnum.getPriceUnitType(tenderProjectRuleEntity.getEvalPriceUnit())));

			createSupplierEvaluationResult(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}
	
	/**
	 * Writes, for every supplier in supplierList, the opening prices, the overall evaluation
	 * result and then the per-step breakdown. Unlike setSupplierElement, it does not filter on
	 * opening status.
	 */
	private void createSupplierEvaluationResult(Element rootElement) {
		if (supplierList != null) {
			Supplier supplier=null;
			SupplierOpeningResult openBidResult=null;
			// A rule without an exchange rate parameter gets an empty ExchangeRate, so the rate
			// lookup below still has a map to query.
			ExchangeRate exchangeRate = (ExchangeRate) tenderProjectRuleEntity.getParamByKey("exchangeRate");
			if (exchangeRate == null) {
				exchangeRate = new ExchangeRate();
			}
			Map<String, BigDecimal> exchangeRateMap = exchangeRate.getExchangeRateMap();
			for (int i=0,j=supplierList.size(); i<j; i++) {
				supplier=supplierList.get(i);
				openBidResult= supplier.getSupplierOpeningResult();
				Element supplierElement = rootElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));

				String bidPrice = "";
				String finalBidPrice = "";
				String evaluationPrice = "";
				// These defaults stay in place when the supplier has no opening result: currency
				// CNY, the rule's default unit and an empty rate.
				String currencyCode = "CNY";
				String priceUnit = tenderProjectRuleEntity.getPriceUnitUseDefault();
				String priceUnitType = CommonEnum.getPriceUnitType(tenderProjectRuleEntity.getPriceUnitUseDefault());
				String rate = "";
				if (openBidResult != null) {
					bidPrice = NumberFormatUtils.trim(openBidResult.getBidPrice());
					// The final price is obtained by passing the final bid price into
					// openBidResult.getBidPrice, then trimmed by NumberFormatUtils.
					finalBidPrice = NumberFormatUtils.trim(openBidResult.getBidPrice(openBidResult.getFinalBidPrice()));
					evaluationPrice = NumberFormatUtils.trim(openBidResult.getEvaluationPrice());
					if(StringUtils.hasLength(openBidResult.getCurrencyCode())) {
						currencyCode = openBidResult.getCurrencyCode();
					}
					priceUnit = openBidResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault());
					priceUnitType = CommonEnum.getPriceUnitType(openBidResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault()));
					// The rate is filled only when the exchange rate map has an entry for the
					// supplier's currency; otherwise it stays empty.
					if (currencyCode != null && exchangeRateMap.get(currencyCode) != null) {
						rate = exchangeRateMap.get(currencyCode).toString();
					}
				}

				supplierElement.addElement("bidPrice").setText(bidPrice);
				supplierElement.addElement("finalBidPrice").setText(finalBidPrice);
				supplierElement.addElement("priceUnit").setText(XmlUtils.getXmlText(priceUnit));
				supplierElement.addElement("priceUnitType").setText(XmlUtils.getXmlText(priceUnitType));
				supplierElement.addElement("currencyCode").setText(XmlUtils.getXmlText(currencyCode));
				supplierElement.addElement("rate").setText(XmlUtils.getXmlText(rate));

				String evaluationScore = "";
				String evaluationFinalScore = "";
				String accessment = "";
				String priceScore = "";
				String priceFinalScore = "";
				String sortNo = "";
				String winSortNo = "";
				String opinion = "";
				String recommend = "";
				String winBidRecommend = "";
				String choiceType = "";
				String biddingRequest = "";
				String vetoType = "";
				SupplierEvaluationResult supplierEvaluationResult = supplierEvaluationResultMap.get(supplier.getId());
				if (supplierEvaluationResult != null) {
					evaluationScore = supplierEvaluationResult.getEvaluationScore() != null ? supplierEvaluationResult.getEvaluationScore().toString() : "";
					evaluationFinalScore = supplierEvaluationResult.getEvaluationFinalScore() != null ? supplierEvaluationResult.getEvaluationFinalScore().toString() : "";
					accessment = supplierEvaluationResult.getAccessment() != null ? supplierEvaluationResult.getAccessment() : "";
					priceScore = supplierEvaluationResult.getPriceScore() != null ? supplierEvaluationResult.getPriceScore().toString() : "";
					priceFinalScore = supplierEvaluationResult.getPriceFinalScore() != null ? supplierEvaluationResult.getPriceFinalScore().toString() : "";
					sortNo = supplierEvaluationResult.getSortNo() > 0 ? supplierEvaluationResult.getSortNo() + "" : "";
					winSortNo = supplierEvaluationResult.getWinBidSortNo()>0 ?supplierEvaluationResult.getWinBidSortNo()+"" : "";
					
					// The opinion is cleared when accessment equals "01"; for any other value the
					// evaluation opinion is used, which may be null and then goes through
					// getXmlText.
					opinion = "01".equals(supplierEvaluationResult.getAccessment())?
							"":supplierEvaluationResult.getEvaluationOpinion(); 
							
					recommend = (supplierEvaluationResult.getRecommend()!=null?supplierEvaluationResult.getRecommend():"");	
					winBidRecommend = (supplierEvaluationResult.getWinBidRecommend()!=null?supplierEvaluationResult.getWinBidRecommend(): "" );
					
					// choiceType, biddingRequest and vetoType are copied as they are and may be
					// null.
					choiceType = supplierEvaluationResult.getChoiceType();
					
					biddingRequest = supplierEvaluationResult.getBiddingRequest();
					vetoType = supplierEvaluationResult.getVetoType();
				}
				supplierElement.addElement("evaluationPrice").setText(evaluationPrice);
				supplierElement.addElement("evaluationScore").setText(evaluationScore);
				supplierElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				supplierElement.addElement("accessment").setText(accessment);
				supplierElement.addElement("priceScore").setText(priceScore);
				supplierElement.addElement("priceFinalScore").setText(priceFinalScore);
				supplierElement.addElement("sortNo").setText(sortNo);
				supplierElement.addElement("winSortNo").setText(winSortNo);
				supplierElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
				// biddingRequest and vetoType elements are omitted entirely when null, so their
				// presence varies per supplier.
				if(biddingRequest != null){
					supplierElement.addElement("biddingRequest").setText(biddingRequest);
				}
				if(vetoType != null){
					supplierElement.addElement("vetoType").setText(vetoType);
				}
				// A non-empty winBidRecommend takes precedence. For example, recommend "A" with
				// winBidRecommend "" writes "A", while recommend "A" with winBidRecommend "B"
				// writes "B".
				if(winBidRecommend.isEmpty()==true){
					supplierElement.addElement("recommend").setText(recommend);
				}
				else{
					supplierElement.addElement("recommend").setText(winBidRecommend);
				}
				supplierElement.addElement("choiceType").setText(XmlUtils.getXmlText(choiceType));
				createSupplierEvaluationStepResult(supplierElement, supplier);
			}
		}
	}

	/**
	 * Adds one evalStep per step of type "04", "05" or "06" to a supplier element. It adds the
	 * supplier's step result, base price data for "06" steps and, unless the role type is "02",
	 * each assigned expert's result.
	 */
	private void createSupplierEvaluationStepResult(Element supplierElement, Supplier supplier) {

		// The step list is shared with the other builders and getExpertEvaluationStepList and
		// loaded once.
		if (evaluationStepList == null) {
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		if (evaluationStepList != null) {
			List<String> supplierStepList  =new ArrayList<String>();
			supplierStepList.add("04");
			supplierStepList.add("05");
			supplierStepList.add("06");
			EvaluationStep evaluationStep=null;
			for (int i=0,j=evaluationStepList.size(); i<j; i++) {
				evaluationStep=evaluationStepList.get(i);
				if(!supplierStepList.contains(evaluationStep.getStepType())){
					continue;
				}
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

				// Uses the supplierId_stepId key built in getZipFile; a miss leaves every value
				// empty.
				SupplierEvaluationStep supplierEvaluationStep = supplierEvaluationStepMap.get(supplier.getId() + "_" + evaluationStep.getId());
				if (supplierEvaluationStep != null) {
					evaluationScore = (supplierEvaluationStep.getEvaluationScore() != null?supplierEvaluationStep.getEvaluationScore().toString():"");
					evaluationFinalScore = (supplierEvaluationStep.getEvaluationFinalScore() != null ?supplierEvaluationStep.getEvaluationFinalScore().toString():"");
					accessment = (supplierEvaluationStep.getAccessment() != null?supplierEvaluationStep.getAccessment():"");
					
					// A null sort number is written as "0", a positive one as its number and zero
					// or a negative one as empty text. For example, null gives "0", 2 gives "2"
					// and 0 gives "".
					if(supplierEvaluationStep.getSortNo() ==null)
						{ 
							sortNo ="0"; 
						}else{sortNo =(supplierEvaluationStep.getSortNo()>0 ? supplierEvaluationStep.getSortNo()+"":"");} 
					
					opinion = (supplierEvaluationStep.getSupplierOpinion() != null?supplierEvaluationStep.getSupplierOpinion():"");
				}
				
				stepElement.addElement("accessment").setText(accessment);
				stepElement.addElement("evaluationScore").setText(evaluationScore);
				stepElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);

				//如果是报价评审步骤需要获取该步骤的下浮率与投标总价
				if ("06".equals(evaluationStep.getStepType())) {		
					EvaluationFactor priceEvaluationFactor = null;
					// When this step is not cached yet, the list comes from
					// getEvaluationStepFactorList, so an empty step gets the placeholder factor.
					// getZipFile runs this builder before EvaluationScores.xml and
					// FactorsEvalResult.xml, so those later builders reuse this cached list for
					// "06" steps.
					List<EvaluationFactor> priceFactorList = stepEvaluationFactorListMap.get(evaluationStep.getId());
					if(priceFactorList==null){
						priceFactorList = getEvaluationStepFactorList(evaluationStep, true);
						stepEvaluationFactorListMap.put(evaluationStep.getId(), priceFactorList);
					}
					if (priceFactorList != null && priceFactorList.size() > 0) {
						// Takes the first factor that has computer parameters and falls back to
						// the first factor in the list, which may be the placeholder.
						for (EvaluationFactor factor : priceFactorList) {
							if (factor.getComputerParams() != null) {
								priceEvaluationFactor = factor;
								break;
							}
						}
						if(priceEvaluationFactor==null){
							priceEvaluationFactor = priceFactorList.get(0);
						}
					}
					if(priceEvaluationFactor!=null){
						BigDecimal basePrice = null;
						BigDecimal basePriceFloat = null;
						// The base price float comes from the deserialized price parameters; if
						// deserialization gives null, the float stays null and is written as such.
						PriceParam priceParam = PriceParam.deserializePriceParam(priceEvaluationFactor.getComputerParams());						
						if(priceParam!=null){
							// Sets the price score rounding from the rule on the deserialized
							// object before its benchmark settings are read.
							priceParam.setPriceScorePoint(tenderProjectRuleEntity.getScoreRoundIntVal());
							BenchmarkPriceParam basePriceParam = priceParam.getBasePriceParam();
							if(basePriceParam!=null){
								if(basePriceParam.getBasePriceFloat()!=null){
									basePriceFloat = basePriceParam.getBasePriceFloat();
									// A downward float is stored as a negative number. For
									// example, a float of 5 with isDownFloat true is written as
									// -5.
									if(basePriceParam.isDownFloat()){
										basePriceFloat = BigDecimalUtils.mul(basePriceParam.getBasePriceFloat(), new BigDecimal(-1));
									}
								}	
							}
						}
						// The step's single expert is fetched once per step and cached, then used
						// to read that expert's factor results for this supplier.
						Expert commonExpert = stepExpertMap.get(evaluationStep.getId());
						if (commonExpert == null) {
							commonExpert = expertService.getEvaluationStepExpert(tenderProjectEntity.getId(), evaluationStep);		
							stepExpertMap.put(evaluationStep.getId(), commonExpert);
						}	
						List<EvaluationFactorResult> evaluateFactorResultList=evaluationFactorResultService.getExpertEvaluationFactorResult(tenderProjectEntity.getId(), evaluationStep.getId(), commonExpert.getUserId(), supplier.getId());
						if (evaluateFactorResultList != null && evaluateFactorResultList.size() > 0) {
							// Only the first factor result's base price is used; with no results,
							// basePrice stays null.
							basePrice = evaluateFactorResultList.get(0).getBasePrice();	
						}
						stepElement.addElement("basePriceFloat").setText(XmlUtils.getXmlText(basePriceFloat));
						stepElement.addElement("basePrice").setText(XmlUtils.getXmlText(NumberFormatUtils.trim(basePrice)));
					}
				}
				stepElement.addElement("sortNo").setText(sortNo);
				stepElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
				
				// Steps with role type "02" get no per-expert breakdown; all other role types list
				// every expert assigned to the step.
				if(!"02".equals(evaluationStep.getRoleType()) ){
					setExpertEvaluationResultToSupplier(stepElement, supplier.getId(),evaluationStep);
				}
								
			}
		}
	}
	
	
	/**
	 * Returns the step's factors from the service. When the service returns null or an empty list,
	 * it returns a one-element list holding a placeholder factor with a fresh UUID and a fixed
	 * name, so callers always get at least one factor.
	 */
	private List<EvaluationFactor> getEvaluationStepFactorList(EvaluationStep evaluationStep,boolean removeTopOnly){
		List<EvaluationFactor> factorList=evaluationFactorService.getEvaluationStepFactorList(tenderProjectEntity.getId(), evaluationStep,removeTopOnly);
		if(factorList==null || factorList.size()<1){
			if(factorList==null){
				factorList = new ArrayList<EvaluationFactor>();
			}
			EvaluationFactor evalFactor=new EvaluationFactor();
			evalFactor.setId(UuidUtils.getUUID());
			evalFactor.setFactorName("指标");
			// Only a type "06" step's placeholder carries the total bid price code.
			if(evaluationStep.getStepType().equals("06")) {
				evalFactor.setBidPriceCode("BID_PRICE_TOTAL_CODE");
			}
			factorList.add(evalFactor);			
		}
		return factorList;
	}
	
	/**
	 * Adds one expert element per expert assigned to the step, with that expert's result for the
	 * supplier looked up in expertEvaluationResultMap.
	 */
	private void setExpertEvaluationResultToSupplier(Element stepElement, String supplierId, EvaluationStep evaluationStep) {
		// The expert list is cached per step id and shared with setExpertToFactorsEvalResultXML
		// and setExpertToEvaluationStepXml.
		List<Expert> expertList = stepExpertListMap.get(evaluationStep.getId());
		if (expertList == null) {
			expertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
			stepExpertListMap.put(evaluationStep.getId(), expertList);
		}

		if (expertList != null) {
		    Expert expert=null;
			for (int i=0,j=expertList.size(); i<j; i++) {
			    expert=expertList.get(i);
				String expertName = "";
				String expertAccount = "";

				String evaluationScore = "";
				String evaluationFinalScore = "";
				String accessment = "";
				String sortNo = "";
				String opinion = "";
				// The name falls back in order: user name, the expert's own userName, then the
				// user account. If all three are null it stays empty.
				if (expert.getUser() != null && expert.getUser().getUserName() != null) {
					expertName = expert.getUser().getUserName();
				} else if (expert.getUserName() != null) {
					expertName = expert.getUserName();
				} else if (expert.getUser() != null && expert.getUser().getUserAccount() != null) {
					expertName = expert.getUser().getUserAccount();
				}
				// The account is taken only from the linked user; without one it is empty.
				if (expert.getUser() != null && expert.getUser().getUserAccount() != null) {
					expertAccount = expert.getUser().getUserAccount();
				}

				ExpertEvaluationResult expertEvaluationResult = expertEvaluationResultMap.get(expert.getUserId() + "_" + evaluationStep.getId() + "_" + supplierId);
				if (expertEvaluationResult != null) {
					evaluationScore = expertEvaluationResult.getEvaluationScore() != null ? expertEvaluationResult.getEvaluationScore().toString() : "";
					evaluationFinalScore = expertEvaluationResult.getEvaluationFinalScore() != null ? expertEvaluationResult.getEvaluationFinalScore().toString() : "";
					accessment = expertEvaluationResult.getAccessment() != null ? expertEvaluationResult.getAccessment() : "";
					sortNo = expertEvaluationResult.getSortNoIntValue() > 0 ? expertEvaluationResult.getSortNoIntValue() + "" : "";
					opinion = expertEvaluationResult.getSupplierOpinion() != null ? expertEvaluationResult.getSupplierOpinion() : "";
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

	/**
	 * Writes the project name and number, then nests expert, "05" step, supplier and factor
	 * elements using the shared try/log/false pattern.
	 */
	private boolean createEvaluationScoreXml(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("scoreResult");
			rootElement.addElement("name").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderName()));
			rootElement.addElement("code").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderNo()));

			setExpertToEvaluationScore(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}

	/**
	 * Produces one expert element per cached expert, with a blank AuthUser standing in when the
	 * expert has no user.
	 */
	private void setExpertToEvaluationScore(Element rootElement) {

		if (allExpertList == null) {
			allExpertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		}
		Expert expert=null;
		if (allExpertList != null) {
			for (int i=0,j=allExpertList.size(); i<j; i++) {
				expert=allExpertList.get(i); 
				Element expertElement = rootElement.addElement("expert");
				AuthUser user = expert.getUser();
				if(user == null){
					user = new AuthUser();
				}
				expertElement.addElement("account").setText(XmlUtils.getXmlText(user.getUserAccount()));
				expertElement.addElement("expertId").setText(XmlUtils.getXmlText(user.getId()));
				expertElement.addElement("name").setText(XmlUtils.getXmlText(user.getUserName()));
				expertElement.addElement("idCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
				expertElement.addElement("isLeader").setText(XmlUtils.getXmlText(expert.getIsLeader()));
				expertElement.addElement("company").setText(XmlUtils.getXmlText(user.getCompany()));
				setStepToEvaluationScore(expertElement, expert);
			}
		}
	}

	/**
	 * Of the steps visible to this expert, only those of type "05" produce an EvaluationStep
	 * element.
	 */
	private void setStepToEvaluationScore(Element expertElement, Expert expert) {
		List<EvaluationStep> evaluationDetailStepList = getExpertEvaluationStepList(expert);
		if (evaluationDetailStepList != null) {
			EvaluationStep evaluationStep=null;
			for (int i=0,j=evaluationDetailStepList.size(); i<j; i++) {
				evaluationStep=evaluationDetailStepList.get(i);
				if ("05".equals(evaluationStep.getStepType())) {

					Element evaluationStepElement = expertElement.addElement("EvaluationStep");
					evaluationStepElement.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
					evaluationStepElement.addElement("stepType").setText(XmlUtils.getXmlText(evaluationStep.getStepType()));
					evaluationStepElement.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
					// When this step is not yet cached, the raw service list is cached with no
					// placeholder, so a step without factors gets no factor elements.
					List<EvaluationFactor> listEvaluationFactor = stepEvaluationFactorListMap.get(evaluationStep.getId());
					if (listEvaluationFactor == null) {
						//得到某一个评标步骤下的指标
						listEvaluationFactor = evaluationFactorService.getEvaluationStepFactorList(tenderProjectEntity.getId(), evaluationStep, true);
						stepEvaluationFactorListMap.put(evaluationStep.getId(), listEvaluationFactor);
					}
					setSupplierToEvaluationScore(evaluationStepElement, evaluationStep, listEvaluationFactor);
				}
			}
		}
	}

	/**
	 * Repeats the same factor list for every supplier, giving each supplier identical factor
	 * definitions under the step.
	 */
	private void setSupplierToEvaluationScore(Element evaluationStepElement, EvaluationStep evaluationStep, List<EvaluationFactor> listEvaluationFactor) {
		if (supplierList != null) {
			Supplier supplier=null;
			for (int i=0,j=supplierList.size(); i<j; i++) {
				supplier=supplierList.get(i);
				Element supplierElement = evaluationStepElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				setStepDetailedEavluactionScore(supplierElement, evaluationStep, listEvaluationFactor);
			}
		}
	}

	/**
	 * A null factor list writes nothing. Parent id and code become empty when null, while id and
	 * auditType are set as they are.
	 */
	private void setStepDetailedEavluactionScore(Element supplierElement, EvaluationStep evaluationStep, List<EvaluationFactor> listEvaluationFactor) {
		if (listEvaluationFactor != null) {
			EvaluationFactor evaluationFactor=null;
			for (int i=0,j=listEvaluationFactor.size(); i<j; i++) {
				evaluationFactor=listEvaluationFactor.get(i);
				Element evaluationFactorEemelent = supplierElement.addElement("factor");
				evaluationFactorEemelent.addElement("id").setText(evaluationFactor.getId());
				evaluationFactorEemelent.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
				evaluationFactorEemelent.addElement("parentId").setText(evaluationFactor.getParentId() == null ? "" : evaluationFactor.getParentId());
				evaluationFactorEemelent.addElement("code").setText(evaluationFactor.getFactorCode() == null ? "" : evaluationFactor.getFactorCode());
				evaluationFactorEemelent.addElement("auditType").setText(evaluationFactor.getAuditType());
				// The score text is built with StringBuilder.append on the factor score.
				evaluationFactorEemelent.addElement("score").setText(new StringBuilder().append(evaluationFactor.getFactorScore()).toString());
			}
		}
	}
	
	/**
	 * Asks the server, through the configured applySubmitEvalResult method, whether results may be
	 * submitted. It returns the response status. A refusal reports two × messages, the second
	 * containing the server's own message.
	 */
	private boolean applySubmitEvalResult(TransactionServer transactionServer){
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity, parentProject, transactionServer, PropertiesUtils.getWebserviceProperty("applySubmitEvalResult.method", ""));
		httpUrl.setAttribute("fileType", "bidEvaluationResultFile");
		httpUrl.setName("上传评标结果");
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		if(httpResponse.getStatus()){
			callBackMsg(true, "请求通过，允许上传。");
			return true;
		}else{
			callBackMsg(false, "请求拒绝，不允许上传！");
			callBackMsg(false, "服务器消息：" + ObjectUtils.getObjString(httpResponse.getMsg()));
		}
		return false;
	}
	/**
	 * 获取压缩文件对象
	 */
	public File getZipFile(TenderProjectEntity tenderProjectEntity, List<File> reportFileList, List<File> uploadFileList, UploadListener zipCallBack) {
		
		// getZipFile is public and can run without uploadEvaluateResult. It loads all data first,
		// then writes the files, and returns the zip or null when zipping fails. The maps are
		// added to rather than cleared, so repeated calls overwrite matching keys and keep the
		// rest.
		if (supplierEvaluationResultService == null) {
			supplierEvaluationResultService = new SupplierEvaluationResultService();
		}

		this.tenderProjectEntity = tenderProjectEntity;
		
		// A null listener keeps whatever callBack was already set, such as the one from
		// uploadEvaluateResult.
		if(zipCallBack != null){
			callBack = zipCallBack;
		}
		
		// 初始化service对象
		if(supplierEvaluationStepService == null){
			supplierEvaluationStepService = new SupplierEvaluationStepService();
		}
		
		if(projectRuleService == null){
			projectRuleService = new ProjectRuleService();
		}
		
		// A project without a rule gets an empty rule entity, so every builder can call getters on
		// it.
		tenderProjectRuleEntity = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		if(tenderProjectRuleEntity == null){
			tenderProjectRuleEntity = new TenderProjectRuleEntity();
		}
		
		// Falls back to an empty list, so the later supplierList null checks always pass and loops
		// simply write nothing.
		supplierList = supplierService.getOpenBidSuccessSupplier(tenderProjectEntity.getId());
		if(supplierList == null){
			supplierList = new ArrayList<Supplier>();
		}
		
		// The loads below fill the shared lookup maps; every builder reads them, so they must
		// finish before any XML is written.
		List<SupplierEvaluationStep> supplierEvaluationStepList = supplierEvaluationStepService.getSupplierEvaluationStepByTenderId(tenderProjectEntity.getId());
		if (supplierEvaluationStepList != null) {
			for (SupplierEvaluationStep supplierEvaluationStep : supplierEvaluationStepList) {
				supplierEvaluationStepMap.put(supplierEvaluationStep.getSupplierId() + "_" + supplierEvaluationStep.getStepId(), supplierEvaluationStep);
			}
		}
		
		if(expertEvaluationResultService == null){
			expertEvaluationResultService = new ExpertEvaluationResultService();
		}
		
		List<ExpertEvaluationResult> expertEvaluationResultList = expertEvaluationResultService.getAllExpertEvaluationResultList(tenderProjectEntity.getId());
		if (expertEvaluationResultList != null) {
			for (ExpertEvaluationResult expertEvaluationResult : expertEvaluationResultList) {
				expertEvaluationResultMap.put(expertEvaluationResult.getUserId() + "_" + expertEvaluationResult.getStepId() + "_" + expertEvaluationResult.getSupplierId(), expertEvaluationResult);
			}
		}
		
		List<SupplierEvaluationResult> supplierEvaluationResultList = supplierEvaluationResultService.getSupplierEvaluationResultListByTenderId(tenderProjectEntity.getId());		
		if (supplierEvaluationResultList != null) {
			for (SupplierEvaluationResult supplierEvaluationResult : supplierEvaluationResultList) {				
				supplierEvaluationResultMap.put(supplierEvaluationResult.getSupplierId(), supplierEvaluationResult);
			}
		}
		
		// Opening results by supplier id are used only by the multi-round bid price builder.
		List<SupplierOpeningResult> supplierOpeningResultList = supplierOpeningResultService.getSupplierOpeningResultListByTenderId(tenderProjectEntity.getId());
		if (supplierOpeningResultList != null) {
			for (SupplierOpeningResult supplierOpeningResult : supplierOpeningResultList) {
				supplierOpeningResultMap.put(supplierOpeningResult.getSupplierId(),supplierOpeningResult);
			}
		}
		
		boolean reCreateFile = true;
		
		List<String> zipFileList = new ArrayList<String>();
		// The project id is appended directly to FileConstants.TEMP_PATH with no separator added.
		// Generated XML and report copies go under "auto", and attachment copies go under
		// "upload".
		File zipFolder = new File(FileConstants.TEMP_PATH + tenderProjectEntity.getId());
		String autoCreateFilePath = zipFolder.getAbsolutePath() + File.separator + "auto" + File.separator;
		String uploadFilePath = zipFolder.getAbsolutePath() + File.separator + "upload" + File.separator;			
		if(reCreateFile) {
			ExecutorService executorService = null;
			// Report downloads start only when the caller supplied report files, and only if the
			// service lists signed report files. The pool has one thread per file up to 5, so 3
			// files give 3 threads and 8 give 5.
			if(reportFileList != null && reportFileList.size() > 0){
				List<SignatureFile> signatureFileList = signatureFileService.getSignatureFileList(tenderProjectEntity.getId(), FileConstants.REPORT_FILE_FOLDER);
				if (CollectionUtils.isNotNull(signatureFileList)) {
					executorService = Executors.newFixedThreadPool(signatureFileList.size() > 5 ?  5 : signatureFileList.size());
					for (SignatureFile signatureFile : signatureFileList) {
						String fileURL = "/".concat(tenderProjectEntity.getId()).concat("/").concat(FileConstants.REPORT_FILE_FOLDER).concat("/").concat(signatureFile.getFileName());
						// Each file is fetched from /<projectId>/<report folder>/<fileName> into
						// the project's report path; every listener callback is left empty, so
						// progress is not reported.
						DownloadFileUtill downloadFileUtill = new DownloadFileUtill(fileURL, signatureFile.getFileName(), null, FileConstants.getReportFilePath(tenderProjectEntity.getId()), new DownloadFileListener() {
							
							@Override
							public void writeSize(long size) {
								
							}
							
							@Override
							public void speed(String speed) {
								
							}
							
							@Override
							public void remainingTime(String remainingTime) {
								
							}
							
							@Override
							public void progress(int percent) {
								
							}
							
							@Override
							public void complate(boolean flag) {
								
							}

							@Override
							public void checkMD5(boolean success) {
								
							}
						});
						
						downloadFileUtill.startDownloadFile(executorService);
					}
					
					// shutdown only stops new tasks. The downloads keep running while the XML
					// files are built, and the wait happens later, before the report files are
					// copied.
					executorService.shutdown();
				}
			}
			
			// The auto folder is emptied or created first, so an existing file checked below can
			// only have come from this run.
			if (new File(autoCreateFilePath).exists()) {
				FileUtils.delAllFile(autoCreateFilePath);
			} else {
				new File(autoCreateFilePath).mkdirs();
			}

			// Makes sure the parent project is attached even when getZipFile is called on its own.
			if(StringUtils.isNotEmpty(tenderProjectEntity.getParentId()) && tenderProjectEntity.getParentProjectEntity() == null){
				TenderProjectEntity parent = tenderProjectService.getById(tenderProjectEntity.getParentId());
				tenderProjectEntity.setParentProjectEntity(parent);
			}
			
			/******************** 创建文件描述文件 ********************/
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("bidEvaluationResultFileItemList");
			rootElement.addAttribute("name", "评审指标文件格式");

            //创建结果xml文件
            
			
		    File uploadEvalResultRecordFile = new File(autoCreateFilePath + "ExpertEvalResult.xml");
            callBackMsg("正在生成评标结果...");
            // The order of these builders matters for the shared caches; for example, the supplier
            // result file fills the factor cache for "06" steps before the later files read it.
            createEvalResultRecordXml(uploadEvalResultRecordFile.getAbsolutePath());
            if(uploadEvalResultRecordFile.exists()){
                addSectionElement(rootElement, "评标结果", "ExpertEvalResult", uploadEvalResultRecordFile.getName(), "sytemReport");
                zipFileList.add(uploadEvalResultRecordFile.getAbsolutePath());
            }
            
						
		    File uploadEvaluationResultFile = new File(autoCreateFilePath + "EvaluationResult.xml");
            callBackMsg("正在生成评审结果...");
            createEvaluationResultXml(uploadEvaluationResultFile.getAbsolutePath());
            if(uploadEvaluationResultFile.exists()){
                addSectionElement(rootElement, "评审结果", "EvaluationResult", uploadEvaluationResultFile.getName(), "sytemReport");
                zipFileList.add(uploadEvaluationResultFile.getAbsolutePath());
            }
			
			File upLoadSupplierValuactionFile = new File(autoCreateFilePath + "SupplierEvalResult.xml");
			callBackMsg("正在生成供应商评审结果...");
			createSupplierEvalResultXml(upLoadSupplierValuactionFile.getAbsolutePath());
			if (upLoadSupplierValuactionFile.exists()) {
				addSectionElement(rootElement, "供应商评审结果", "SupplierEvalResult", upLoadSupplierValuactionFile.getName(), "sytemReport");
				zipFileList.add(upLoadSupplierValuactionFile.getAbsolutePath());
			}
			
			File upLoadcreateClearBidContentXml = new File(autoCreateFilePath + "ClearBidContent.xml");
			// Unlike the other builders, createClearBidContentXml has no try/catch, so an
			// exception there propagates out of getZipFile and uploadEvaluateResult.
			createClearBidContentXml(upLoadcreateClearBidContentXml.getAbsolutePath());
			if (upLoadcreateClearBidContentXml.exists()) {
				addSectionElement(rootElement, "清标内容", "ClearBidContent", upLoadcreateClearBidContentXml.getName(), "sytemReport");
				zipFileList.add(upLoadcreateClearBidContentXml.getAbsolutePath());
			}
			
			File upLoadcreateEvaluationScoreXml = new File(autoCreateFilePath + "EvaluationScores.xml");
			callBackMsg("正在生成供应商详细评审结果...");
			createEvaluationScoreXml(upLoadcreateEvaluationScoreXml.getAbsolutePath());
			if (upLoadcreateEvaluationScoreXml.exists()) {
				addSectionElement(rootElement, "供应商详细评审结果", "EvaluationScore", upLoadcreateEvaluationScoreXml.getName(), "sytemReport");
				zipFileList.add(upLoadcreateEvaluationScoreXml.getAbsolutePath());
			}
			File upLoadExpertXml = new File(autoCreateFilePath + "Expert.xml");
			callBackMsg("正在生成专家信息...");
			createExpertXml(upLoadExpertXml.getAbsolutePath());
			if (upLoadExpertXml.exists()) {
				// The display name for this entry comes from the Messages resource rather than a
				// literal.
				addSectionElement(rootElement, Messages.Title_expertInfo, "Expert", upLoadExpertXml.getName(), "sytemReport");
				zipFileList.add(upLoadExpertXml.getAbsolutePath());
			}
			
			File upLoadEvaluationStepXml = new File(autoCreateFilePath + "EvaluationStep.xml");
			callBackMsg("正在生成评标步骤信息...");
			createupLoadEvaluationStepXml(upLoadEvaluationStepXml.getAbsolutePath());
			if (upLoadEvaluationStepXml.exists()) {
				addSectionElement(rootElement, "评标步骤信息", "EvaluationStep", upLoadEvaluationStepXml.getName(), "sytemReport");
				zipFileList.add(upLoadEvaluationStepXml.getAbsolutePath());
			}
			
			File upLoadMultiRoundPriceXml = new File(autoCreateFilePath + "MultiRoundsBidPrice.xml");
			callBackMsg("正在生成多轮报价结果...");
			createMultiRoundsBidPrice(upLoadMultiRoundPriceXml.getAbsolutePath());
			if (upLoadMultiRoundPriceXml.exists()) {
				addSectionElement(rootElement, "多轮报价信息", "MultiRoundsBidPrice", upLoadMultiRoundPriceXml.getName(), "sytemReport");
				zipFileList.add(upLoadMultiRoundPriceXml.getAbsolutePath());
			}
			
			File associationOpinionXml = new File(autoCreateFilePath + "AssociationOpinionXml.xml");
			callBackMsg("正在生成关联关系查询结果...");
			createAssociationOpinion(associationOpinionXml.getAbsolutePath());
			if (associationOpinionXml.exists()) {
				addSectionElement(rootElement, "关联关系", "AssociationOpinion", associationOpinionXml.getName(), "sytemReport");
				zipFileList.add(associationOpinionXml.getAbsolutePath());
			}	
			
			File upLoadWasteBidReasonXml = new File(autoCreateFilePath + "WasteBidReason.xml");
			callBackMsg("正在生成废标意见表...");
			createWasteBidReason(upLoadWasteBidReasonXml.getAbsolutePath());
			if (upLoadWasteBidReasonXml.exists()) {
				addSectionElement(rootElement, "废标意见", "WasteBidReason", upLoadWasteBidReasonXml.getName(), "sytemReport");
				zipFileList.add(upLoadWasteBidReasonXml.getAbsolutePath());
			}
			
			File upLoadFactorsEvalResultxml = new File(autoCreateFilePath + "FactorsEvalResult.xml");
			callBackMsg("正在生成评标步骤详细评审信息...");
			createFactorsEvalResultxml(upLoadFactorsEvalResultxml.getAbsolutePath());
			if (upLoadFactorsEvalResultxml.exists()) {
				addSectionElement(rootElement, "评标步骤详细评审信息", "FactorsEvalResult", upLoadFactorsEvalResultxml.getName(), "sytemReport");
				zipFileList.add(upLoadFactorsEvalResultxml.getAbsolutePath());
			}
			
			File upLoadEvaluationFactorsxml = new File(autoCreateFilePath + "EvaluationFactors.xml");
			callBackMsg("正在生成评审指标信息...");
			createEvaluationFactorsxml(upLoadEvaluationFactorsxml.getAbsolutePath());
			if (upLoadEvaluationFactorsxml.exists()) {
				addSectionElement(rootElement, "评审指标信息", "EvaluationFactors", upLoadEvaluationFactorsxml.getName(), "sytemReport");
				zipFileList.add(upLoadEvaluationFactorsxml.getAbsolutePath());
			}

			/******************** 获取评标报告 ********************/
			if(reportFileList != null && reportFileList.size() > 0){
				
				// Waits up to one day for the downloads. An interruption is only logged, and the
				// report copying continues.
				if(executorService != null){
					try {
						executorService.awaitTermination(1, TimeUnit.DAYS);
					} catch (InterruptedException e) {
						LOG.error("", e);
					}
				}
				
				// Each report is copied under a UUID name. The base name and extension are split
				// at the last dot, so "report.v2.pdf" gives the name "report.v2" and the copy
				// "<uuid>.pdf". Names with no dot, or only a leading dot, are skipped.
				for(File reportFile : reportFileList){
					int suffixIndex = reportFile.getName().lastIndexOf(".");
					if(suffixIndex > 0){
						String fileType = reportFile.getName().substring(suffixIndex + 1);
						String reportNameUUID = UuidUtils.getUUID(); 
						String reportName = reportFile.getName().substring(0, suffixIndex);
						File uuidReportFile = new File(autoCreateFilePath + reportNameUUID + "." + fileType);
						callBackMsg("正在生成" + reportFile.getName() + "...");
						if(FileUtils.copy(reportFile.getAbsolutePath(), uuidReportFile.getAbsolutePath())){
							callBackMsg(true, reportFile.getName() + "生成成功！");
						}else{
							callBackMsg(false, reportFile.getName() + "生成失败！");
						}
						
						// The index entry depends on the copy existing, not on the copy result
						// reported just above.
						if(uuidReportFile.exists()){
							String reportType = "evalReport";
							//加入xml文件
							if(reportName.contains("评标报告") || reportName.contains("评审报告")){
								reportType = "bidEvaluationReport";
							}
							addSectionElement(rootElement, reportName + "", reportNameUUID, uuidReportFile.getName(), reportType);
							zipFileList.add(uuidReportFile.getAbsolutePath());
						}
					}
				}
			}
		
			/******************** 获取评标文件 ********************/
			File uploadUUidNameFile = new File(uploadFilePath + "uuidName");
			// The uuidName folder is emptied or created so that only this run's attachment copies
			// remain in it.
			if(uploadUUidNameFile.exists()){
				FileUtils.delAllFile(uploadUUidNameFile.getAbsolutePath());
			}else{
				uploadUUidNameFile.mkdirs();
			}
			if(uploadFileList != null && uploadFileList.size() > 0){
				for(File file : uploadFileList){
					String fileName =  file.getName();
					String fileExt = "";
					String uuid = UuidUtils.getUUID();
					// Attachments split at the first dot, unlike reports: "a.b.doc" gives the name
					// "a" and the extension "b.doc". A name without a dot keeps its full name and
					// gets a copy named "<uuid>.".
					if(file.getName().indexOf(".") > 0){
						fileName = file.getName().substring(0, file.getName().indexOf("."));
						fileExt = file.getName().substring(file.getName().indexOf(".") + 1);
					}
					String newFileName = uploadUUidNameFile.getAbsolutePath() + File.separator + uuid + "." + fileExt;					
					// The copy result is not checked, so the index entry and zip path are added
					// even if the copy failed.
					FileUtils.copy(file.getAbsolutePath(), newFileName);
					addSectionElement(rootElement, fileName, uuid, file.getName(), "evalReport");
					zipFileList.add(newFileName);
				}
			}
			
			callBackMsg("正在生成评标结果描述文件...");
			// Written last so that it lists every file added before it; its own path goes last
			// into the zip list.
			XmlUtils.createXmlFile(document, autoCreateFilePath + "BidEvaluationResultFileIndex.xml", XML_ENCODING);
			zipFileList.add(autoCreateFilePath + "BidEvaluationResultFileIndex.xml");
			
		}

		/************* 将这些文件压缩为一个文件并返回 *************/
		callBackMsg("开始压缩评标结果...");
		boolean zipSuccess = false;
		// Any earlier archive is deleted so the new one is not mixed with old content.
		File zipFile = new File(new File(zipFolder.getAbsolutePath()) + File.separator + "evalResult.zip");
		if(zipFile != null && zipFile.exists()){
			zipFile.delete();
		}
		try {
			// The "评标结果" string and the trailing false and null are passed straight to
			// ZipUtils.zip. Any exception is reported and logged, and the method then returns
			// null.
			ZipUtils.zip(zipFileList.toArray(new String[zipFileList.size()]), zipFile.getAbsolutePath(), "评标结果", false, null);
			zipSuccess = true;
		} catch (Exception e) {
			callBackMsg(false, "压缩评标结果失败！");
			LOG.error("", e);
		}

		if(zipSuccess){
			// The inner call reads the zip size and the outer call formats it for the message.
			callBackMsg("压缩结束，总大小:" + FileUtils.getFileSize(FileUtils.getFileSize(zipFile)));
		}
		
		if(zipSuccess){
			return zipFile;
		}else{
			return null;
		}

	}

	/**
	 * 清标内容
	 */ 
	private void createClearBidContentXml(String path) {
		// Writes the project name, number and evaluation currency and unit, then the per-supplier
		// clear-bid content, straight to the path.
		Document document = DocumentHelper.createDocument();
		Element rootElement = document.addElement("clearBidContent");
		rootElement.addElement("name").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderName()));
		rootElement.addElement("code").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderNo()));
		rootElement.addElement("evaluationCurrencyCode").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalCurrencyCode()));
		rootElement.addElement("evaluationPriceUnit").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getEvalPriceUnit()));
		rootElement.addElement("evaluationPriceUnitType").setText(XmlUtils.getXmlText(CommonEnum.getPriceUnitType(tenderProjectRuleEntity.getEvalPriceUnit())));
		setSupplierToClearBidContent(rootElement.addElement("supplierList"));
		XmlUtils.createXmlFile(document, path, XML_ENCODING);
	}
	
	/**
	 * 添加供应商信息
	 * @param supplierListElement
	 */
	private void setSupplierToClearBidContent(Element supplierListElement) {
		// For each supplier it writes a business, a technology and a price comparison section,
		// each filled only when that supplier has a group of the matching type with a known user.
		if(evaluationGroupService == null){
			evaluationGroupService = new EvaluationGroupService();
		}
		//供应商
		if(CollectionUtils.isNull(supplierList)){
			return;
		}
		// The group map goes from supplier id to a map of group type to group, and the opinion map
		// goes from supplier id to a map of factor code to supplier factor. The user map covers
		// both experts and workers.
		Map<String, Map<String, EvaluationGroup>> groupTypeMapSupplierMap = evaluationGroupService.getGroupTypeMapSupplierMap(tenderProjectEntity.getId());
		Map<String, Map<String, SupplierEvaluationFactor>> opinionFactorCodeMapSupplierIdMap = getOpinionFactorCodeMapSupplierIdMap(tenderProjectEntity.getId());
		Map<String, AuthUser> userMap = getExpertAndWorkerUserMap(tenderProjectEntity.getId());
		
		for(Supplier supplier : supplierList){	
			Element supplierElement = supplierListElement.addElement("supplier");
			supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
			supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
			supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
			supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
		
			Map<String, EvaluationGroup> groupTypeMap = groupTypeMapSupplierMap.get(supplier.getId());
			Map<String, SupplierEvaluationFactor> opinionFactorCodeMap = opinionFactorCodeMapSupplierIdMap.get(supplier.getId());
			// An empty map replaces a missing one, so opinion lookups in addFactorElement need no
			// null check. A missing group map is handled by each section method returning early.
			if(opinionFactorCodeMap == null){
				opinionFactorCodeMap = new HashMap<String, SupplierEvaluationFactor>();
			}
			//商务评估
			setBusinessToClearBidContent(supplierElement.addElement("business"), groupTypeMap, opinionFactorCodeMap, userMap);
			//技术评估
			setTechnologyToClearBidContent(supplierElement.addElement("technology"), groupTypeMap, opinionFactorCodeMap, userMap);
			//报价比较
			setBidPriceToClearBidContent(supplierElement.addElement("priceCompare"), groupTypeMap, userMap, supplier);
		}
	}
	
	/**
	 * 获取专家和评审员AuthUser的映射关系
	 * @param tenderId
	 * @return
	 */
	private Map<String, AuthUser> getExpertAndWorkerUserMap(String tenderId){
		// Maps user id to AuthUser for the project's experts and then its workers. A worker with
		// the same user id as an expert replaces that expert's entry, and the stored user may
		// itself be null.
		Map<String, AuthUser> userMap = new HashMap<String, AuthUser>();
		//评审专家
		if(allExpertList == null){
			allExpertList = expertService.getExpertList(tenderId, "03");
		}
		if(CollectionUtils.isNotNull(allExpertList)){
			for(Expert expert : allExpertList){
				userMap.put(expert.getUserId(), expert.getUser());
			}
		}
		//评审员
		if(allWorkerList ==null){
			if(workerService == null){
				workerService = new WorkerService();
			}
			// Workers are loaded once with a false flag and "01" and cached in allWorkerList.
			allWorkerList = workerService.getWorkerList(false, tenderId, "01");
		}
		if(CollectionUtils.isNotNull(allWorkerList)){
			for(Worker worker : allWorkerList){
				userMap.put(worker.getUserId(), worker.getUser());
			}
		}
		
		return userMap;
	}
	
	
	
	/**
	 * 获取供应商指标被措施意见的指标编码 与SupplierEvaluationFactor的映射关系
	 * @return
	 */
	private Map<String, Map<String, SupplierEvaluationFactor>> getOpinionFactorCodeMapSupplierIdMap(String tenderId){
		// Groups the project's supplier evaluation factors first by supplier id and then by factor
		// code. A second factor with the same supplier and code replaces the first, and an empty
		// result gives an empty map.
		if(supplierEvaluationFactorService  == null){
			supplierEvaluationFactorService = new SupplierEvaluationFactorService();
		}
		List<SupplierEvaluationFactor> evalFactorResultList = supplierEvaluationFactorService.getEntityListByTenderId(tenderId);
		if(CollectionUtils.isNull(evalFactorResultList)){
			return new HashMap<String, Map<String,SupplierEvaluationFactor>>();
		}
		Map<String, Map<String, SupplierEvaluationFactor>> opinionFactorCodeMapSupplierIdMap = new HashMap<String, Map<String,SupplierEvaluationFactor>>();
		for(SupplierEvaluationFactor supplierEvaluationFactor : evalFactorResultList){
			String factorCode = supplierEvaluationFactor.getFactorCode();
			String supplierId = supplierEvaluationFactor.getSupplierId();
			if(opinionFactorCodeMapSupplierIdMap.containsKey(supplierId)){
				opinionFactorCodeMapSupplierIdMap.get(supplierId).put(factorCode, supplierEvaluationFactor);
			}else{
				Map<String, SupplierEvaluationFactor> opinionFactorCodeMap = new HashMap<String, SupplierEvaluationFactor>();
				opinionFactorCodeMap.put(factorCode, supplierEvaluationFactor);
				opinionFactorCodeMapSupplierIdMap.put(supplierId, opinionFactorCodeMap);
			}
		}
		
		return opinionFactorCodeMapSupplierIdMap;
	}
	
	/**
	 * 商务评估内容
	 * @param evalBidTypeElement
	 * @param groupTypeMap
	 * @param opinionFactorCodeMap
	 * @param userMap
	 */
	private void setBusinessToClearBidContent(Element evalBidTypeElement, Map<String, EvaluationGroup> groupTypeMap, Map<String, SupplierEvaluationFactor> opinionFactorCodeMap, Map<String, AuthUser> userMap) {
		
		// Each of these returns leaves the business element empty. The section is filled only for
		// group type "01" with a user found in userMap.
		if(groupTypeMap == null){
			return;
		}
		EvaluationGroup evaluationGroup = groupTypeMap.get("01");
		if(evaluationGroup == null){
			return;
		}
		AuthUser user = userMap.get(evaluationGroup.getUserId());
		if(user == null){
			return;
		}
		//当前商务负责人
		evalBidTypeElement.addElement("username").setText(XmlUtils.getXmlText(user.getUserName()));
		evalBidTypeElement.addElement("userIdCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
		//评估指标征求意见结果
		setFactorToClearBidContent(evalBidTypeElement.addElement("factorList"), "01", opinionFactorCodeMap);
	}
	
	/**
	 * 技术评估内容
	 * @param evalBidTypeElement
	 * @param groupTypeMap
	 * @param opinionFactorCodeMap
	 * @param userMap
	 */
	private void setTechnologyToClearBidContent(Element evalBidTypeElement, Map<String, EvaluationGroup> groupTypeMap, Map<String, SupplierEvaluationFactor> opinionFactorCodeMap, Map<String, AuthUser> userMap) {
		
		// Same as the business section, but for group type "02", with factors filtered on
		// evalBidType "02".
		if(groupTypeMap == null){
			return;
		}
		EvaluationGroup evaluationGroup = groupTypeMap.get("02");
		if(evaluationGroup == null){
			return;
		}
		AuthUser user = userMap.get(evaluationGroup.getUserId());
		if(user == null){
			return;
		}
		//当前技术负责人
		evalBidTypeElement.addElement("username").setText(XmlUtils.getXmlText(user.getUserName()));
		evalBidTypeElement.addElement("userIdCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
		//评估指标征求意见结果
		setFactorToClearBidContent(evalBidTypeElement.addElement("factorList"), "02", opinionFactorCodeMap);
	}
	
	/**
	 * 报价比较内容
	 * @param evalBidTypeElement
	 * @param groupTypeMap
	 * @param userMap
	 * @param supplier
	 */
	private void setBidPriceToClearBidContent(Element evalBidTypeElement, Map<String, EvaluationGroup> groupTypeMap, Map<String, AuthUser> userMap, Supplier supplier) {
		
		// Same early returns as the other sections, for group type "03"; after them come the price
		// figures instead of factors.
		if(groupTypeMap == null){
			return;
		}
		EvaluationGroup evaluationGroup = groupTypeMap.get("03");
		if(evaluationGroup == null){
			return;
		}
		AuthUser user = userMap.get(evaluationGroup.getUserId());
		if(user == null){
			return;
		}
		//当前报价负责人
		evalBidTypeElement.addElement("username").setText(XmlUtils.getXmlText(user.getUserName()));
		evalBidTypeElement.addElement("userIdCard").setText(XmlUtils.getXmlText(user.getUserIdcard()));
		
		//价格情况
		SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
		BigDecimal bidPrice = null;
		BigDecimal finalBidPrice = null;
		BigDecimal evaluationPrice = null;
		BigDecimal modifyPrice = null;
		String modifyReason = null;
		if(supplierOpeningResult != null){
			bidPrice = supplierOpeningResult.getBidPrice();
			finalBidPrice = supplierOpeningResult.getBidPrice(supplierOpeningResult.getFinalBidPrice());
			evaluationPrice = supplierOpeningResult.getEvaluationPrice();
			// The modified price is the evaluation price minus the bid price. For example, a bid
			// of 1000 evaluated at 950 gives -50.
			modifyPrice = BigDecimalUtils.sub(evaluationPrice, bidPrice);
			modifyReason = supplierOpeningResult.getModifyReason();
			// With an opening result, the currency is the rule's currency code, set as it is;
			// without one, it is the literal CNY.
			evalBidTypeElement.addElement("currencyCode").setText(tenderProjectRuleEntity.getCurrencyCode());
			evalBidTypeElement.addElement("priceUnit").setText(XmlUtils.getXmlText(supplierOpeningResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault())));
			evalBidTypeElement.addElement("priceUnitType").setText(XmlUtils.getXmlText(CommonEnum.getPriceUnitType(supplierOpeningResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault()))));
		}else{
			evalBidTypeElement.addElement("currencyCode").setText("CNY");
			evalBidTypeElement.addElement("priceUnit").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getPriceUnitUseDefault()));
			evalBidTypeElement.addElement("priceUnitType").setText(XmlUtils.getXmlText(CommonEnum.getPriceUnitType(tenderProjectRuleEntity.getPriceUnitUseDefault())));
		}
		evalBidTypeElement.addElement("bidPrice").setText(XmlUtils.getXmlText(bidPrice));
		evalBidTypeElement.addElement("finalBidPrice").setText(XmlUtils.getXmlText(finalBidPrice));
		evalBidTypeElement.addElement("evaluationPrice").setText(XmlUtils.getXmlText(evaluationPrice));
		evalBidTypeElement.addElement("modifyPrice").setText(XmlUtils.getXmlText(modifyPrice));
		evalBidTypeElement.addElement("modifyReason").setText(XmlUtils.getXmlText(modifyReason));
	}
	
	/**
	 * 评估指标节点
	 * @param factorListElement
	 * @param evalBidType
	 * @param opinionFactorCodeMap
	 */
	private void setFactorToClearBidContent(Element factorListElement, String evalBidType, Map<String, SupplierEvaluationFactor> opinionFactorCodeMap) {

		// All factors of every type are loaded once, with a null type, and cached for both factor
		// sections of every supplier.
		if(allEvaluationFactorList == null){
			allEvaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), null);			
		}		
		if(CollectionUtils.isNull(allEvaluationFactorList)){
			return;
		}
		for(EvaluationFactor evaluationFactor : allEvaluationFactorList){
			// Only factors whose evalBidType equals the section's code are written as top-level
			// entries.
			if(evalBidType.equals(evaluationFactor.getEvalBidType())){
				addFactorElement(factorListElement, evaluationFactor, opinionFactorCodeMap);
			}
		}
	}
	
	/**
	 * Writes the factor and then recursively each of its children as sibling factor elements in
	 * the same list, depth first. The hierarchy is kept only through the parentId values. The
	 * opinion comes from the supplier's factor with the same code.
	 */
	private void addFactorElement(Element factorListElement, EvaluationFactor evaluationFactor, Map<String, SupplierEvaluationFactor> opinionFactorCodeMap) {
		Element factorElement = factorListElement.addElement("factor");
		factorElement.addElement("id").setText(ObjectUtils.getObjString(evaluationFactor.getId()));
		factorElement.addElement("parentId").setText(ObjectUtils.getObjString(evaluationFactor.getParentId()));
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));
		String opinion = null;
		SupplierEvaluationFactor supplierEvaluationFactor = opinionFactorCodeMap.get(evaluationFactor.getFactorCode());
		if(supplierEvaluationFactor != null){
			opinion = supplierEvaluationFactor.getOpinion();
		}
		factorElement.addElement("opinion").setText(XmlUtils.getXmlText(opinion));
		
		if(CollectionUtils.isNull(evaluationFactor.getChildFactorList()))
			return;
		for(EvaluationFactor childFactor : evaluationFactor.getChildFactorList()){
			addFactorElement(factorListElement, childFactor, opinionFactorCodeMap);
		}
	}
	
	/**
	 * 评审指标信息
	 * @param path
	 * @return
	 */
	private boolean createEvaluationFactorsxml(String path){
		// Writes three sections in a fixed order: compliance factors (type "00"), score factors
		// ("01") and price factors ("02"). Unlike the clear-bid content, each factor's children
		// are nested inside a childFactorList.
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationFactor");
			setComplianceFactors(rootElement);
			setscoreFactors(rootElement);
			setPriceFactors(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}
	
	private void setPriceFactors(Element rootElement) {
		Element complianceFactorsElement = rootElement.addElement("priceFactors");
		// Price factors are fetched fresh here rather than from the allEvaluationFactorList cache.
		List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "02");
		if(evaluationFactorList!=null){
			EvaluationFactor evaluationFactor =null;
			for (int i=0,j=evaluationFactorList.size(); i<j; i++) {
				evaluationFactor=evaluationFactorList.get(i);
				setEvaluationPriceFactor(complianceFactorsElement, evaluationFactor);
			}
		}
	}
	
	private void setEvaluationPriceFactor(Element complianceFactorsElement,
			EvaluationFactor evaluationFactor) {
		// Each price factor keeps its own id, and its children are written recursively inside it.
		Element factorElement = complianceFactorsElement.addElement("factor");
		factorElement.addElement("id").setText(evaluationFactor.getId());
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));
		factorElement.addElement("score").setText(new StringBuilder().append(evaluationFactor.getFactorScore()).toString());
		factorElement.addElement("weight").setText(XmlUtils.getXmlText(evaluationFactor.getFactorWeight()));
		factorElement.addElement("memo").setText(XmlUtils.getXmlText(evaluationFactor.getMemo()));
		setPriceChildren(factorElement, evaluationFactor);
	}

	private void setPriceChildren(Element factorElement,
			EvaluationFactor evaluationFactor) {
		// Requires getChildFactorList to return a list, empty for a leaf; a null list throws, and
		// createEvaluationFactorsxml logs the error and returns false.
		List<EvaluationFactor> listEvaluationFactor = evaluationFactor.getChildFactorList();
		Element fchildFactorListElement = factorElement.addElement("childFactorList");
		for (int i=0,j=listEvaluationFactor.size(); i<j; i++) {
			EvaluationFactor factor =listEvaluationFactor.get(i);
			setEvaluationPriceFactor(fchildFactorListElement, factor);
		}
	}

	private void setscoreFactors(Element rootElement) {
		Element complianceFactorsElement = rootElement.addElement("scoreFactors");
		List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "01");
		if(evaluationFactorList!=null){
			EvaluationFactor evaluationFactor =null;
			for (int i=0,j=evaluationFactorList.size(); i<j; i++) {
				evaluationFactor=evaluationFactorList.get(i);
				setEvaluationScoreFactor(complianceFactorsElement, evaluationFactor);
			}
		}
	}
	
	private void setEvaluationScoreFactor(Element complianceFactorsElement,
			EvaluationFactor evaluationFactor) {
		Element factorElement = complianceFactorsElement.addElement("factor");
		factorElement.addElement("id").setText(evaluationFactor.getId());
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));
		factorElement.addElement("score").setText(new StringBuilder().append(evaluationFactor.getFactorScore()).toString());
		// Minimum score, maximum score, weight, objective and factor type are written as empty
		// text when null.
		factorElement.addElement("minScore").setText(evaluationFactor.getFactorMinScore()==null?"":new StringBuilder().append(evaluationFactor.getFactorMinScore()).toString());
		factorElement.addElement("maxScore").setText(evaluationFactor.getFactorMaxScore()==null?"":new StringBuilder().append(evaluationFactor.getFactorMaxScore()).toString());
		factorElement.addElement("weight").setText(evaluationFactor.getFactorWeight()==null?"":new StringBuilder().append(evaluationFactor.getFactorWeight()).toString());
		factorElement.addElement("objective").setText(evaluationFactor.getObjective()==null?"":evaluationFactor.getObjective());
		factorElement.addElement("factorType").setText(evaluationFactor.getFactorType()==null?"":evaluationFactor.getFactorType());		
		factorElement.addElement("memo").setText(XmlUtils.getXmlText(evaluationFactor.getMemo()));
		setScoreOptions(factorElement, evaluationFactor);
		setScoreChildren(factorElement, evaluationFactor);
	}

	private void setScoreOptions(Element factorElement, EvaluationFactor evaluationFactor) {
		Element optionsElement = factorElement.addElement("options");
		// The options are deserialized from the factor's objectiveItem as a list of ScoreItem.
		// Each item gets its name, or empty text, and its score, or 0 when null.
		List<ScoreItem> itemList = (List<ScoreItem>)SerializeUtils.deserializeObject(evaluationFactor.getObjectiveItem());
		if(itemList!=null && itemList.size()>0){
			for (ScoreItem item : itemList) {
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
		else{
			// With no deserialized items, a single option with empty name and value is still
			// written.
			Element objectiveElement = optionsElement.addElement("option");
			objectiveElement.addElement("name").setText("");
			objectiveElement.addElement("value").setText("");
		}		
	}

	private void setScoreChildren(Element factorElement,
			EvaluationFactor evaluationFactor) {
		List<EvaluationFactor> listEvaluationFactor = evaluationFactor.getChildFactorList();
		Element fchildFactorListElement = factorElement.addElement("childFactorList");
		for (int i=0,j=listEvaluationFactor.size(); i<j; i++) {
			EvaluationFactor factor =listEvaluationFactor.get(i);
			setEvaluationScoreFactor(fchildFactorListElement, factor);
		}
	}

	private void setComplianceFactors(Element rootElement) {
		Element complianceFactorsElement = rootElement.addElement("complianceFactors");
		List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProjectEntity.getId(), "00");
		if(evaluationFactorList!=null){
			EvaluationFactor evaluationFactor =null;
			for (int i=0,j=evaluationFactorList.size(); i<j; i++) {
				evaluationFactor=evaluationFactorList.get(i);
				setEvaluationComplianceFactor(complianceFactorsElement, evaluationFactor);
			}
		}
	}

	private void setEvaluationComplianceFactor(Element complianceFactorsElement,
			EvaluationFactor evaluationFactor) {
		Element factorElement = complianceFactorsElement.addElement("factor");
		// Compliance factors get a new UUID as id on every run instead of the stored factor id, so
		// these ids differ between uploads.
		factorElement.addElement("id").setText(UuidUtils.getUUID());
		factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
		factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));
		factorElement.addElement("objective").setText(evaluationFactor.getObjective()==null?"":evaluationFactor.getObjective());
		factorElement.addElement("memo").setText(XmlUtils.getXmlText(evaluationFactor.getMemo()));
		setComplianceOptions(factorElement, evaluationFactor);
		setComplianceChildren(factorElement, evaluationFactor);
	}

	private void setComplianceOptions(Element factorElement,
			EvaluationFactor evaluationFactor) {
		Element optionsElement = factorElement.addElement("options");
		// A comma-separated evalContent with exactly two parts gives two options valued "01" and
		// "02". For example, "A,B" gives A=01 and B=02, while "A,B,C" or an empty value gives one
		// empty option.
		if(evaluationFactor.getEvalContent()!=null && !"".equals(evaluationFactor.getEvalContent())){
			String[] evalContentValues = evaluationFactor.getEvalContent().split(",");
				if(evalContentValues.length==2){
					Element yesOptionElement = optionsElement.addElement("option");
					yesOptionElement.addElement("name").setText(XmlUtils.getXmlText(evalContentValues[0]));
					yesOptionElement.addElement("value").setText("01");
					
					Element noOptionElement = optionsElement.addElement("option");
					noOptionElement.addElement("name").setText(XmlUtils.getXmlText(evalContentValues[1]));
					noOptionElement.addElement("value").setText("02");
				}else{
					Element yesOptionElement = optionsElement.addElement("option");
					yesOptionElement.addElement("name").setText("");
					yesOptionElement.addElement("value").setText("");
				}
			
		}else{
			Element yesOptionElement = optionsElement.addElement("option");
			yesOptionElement.addElement("name").setText("");
			yesOptionElement.addElement("value").setText("");
		}
	}

	private void setComplianceChildren(Element factorElement,
			EvaluationFactor evaluationFactor) {
		// Same non-null child list requirement as setPriceChildren.
		List<EvaluationFactor> listEvaluationFactor = evaluationFactor.getChildFactorList();
		Element fchildFactorListElement = factorElement.addElement("childFactorList");
		for (int i=0,j=listEvaluationFactor.size(); i<j; i++) {
			EvaluationFactor factor =listEvaluationFactor.get(i);
			setEvaluationComplianceFactor(fchildFactorListElement, factor);
		}
		
	}
	
	/**
	 * Writes, for each step of type "04", "05", "06" or "11", every supplier and then each
	 * expert's per-factor results, using the shared try/log/false pattern.
	 */
	private boolean createFactorsEvalResultxml(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("factorsEvalResult");
			setEvaluationStepToFactorsEvalResultXML(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}


	private void setEvaluationStepToFactorsEvalResultXML(Element rootElement) {
		if (evaluationStepList == null) {
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		if (evaluationStepList != null) {
			List<String> supplierStepList  =new ArrayList<String>();
			supplierStepList.add("04");
			supplierStepList.add("05");
			supplierStepList.add("06");
			supplierStepList.add("11");
			EvaluationStep evaluationStep=null;
			for (int i=0,j=evaluationStepList.size(); i<j; i++) {
				evaluationStep=evaluationStepList.get(i);
				if(!supplierStepList.contains(evaluationStep.getStepType())){
					continue;
				}
				
				Element evalStepElement = rootElement.addElement("evalStep");
				evalStepElement.addElement("stepId").setText(evaluationStep.getId());
				evalStepElement.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
				evalStepElement.addElement("stepType").setText(evaluationStep.getStepType());
				evalStepElement.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
				setSupplierToFactorsEvalResultXML(evalStepElement,evaluationStep);
				
			}
		}
	}
	
	/**
	 * The scores written here come from the supplier's overall result, not the step's, so they are
	 * the same under every step.
	 */
	private void setSupplierToFactorsEvalResultXML(Element evalStepElement, EvaluationStep evaluationStep) {
		if (supplierList != null) {
			Supplier supplier=null;
			for (int i=0,j=supplierList.size(); i<j; i++) {
				supplier=supplierList.get(i);
				Element supplierElement = evalStepElement.addElement("supplier");
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				String evaluationScore = "";
				String evaluationFinalScore = "";
				String accessment = "";
				String sortNo = "";
				SupplierEvaluationResult supplierEvaluationResult = supplierEvaluationResultMap.get(supplier.getId());
				if (supplierEvaluationResult != null) {
					evaluationScore = supplierEvaluationResult.getEvaluationScore() != null ? supplierEvaluationResult.getEvaluationScore().toString() : "";
					evaluationFinalScore = supplierEvaluationResult.getEvaluationFinalScore() != null ? supplierEvaluationResult.getEvaluationFinalScore().toString() : "";
					accessment = supplierEvaluationResult.getAccessment() != null ? supplierEvaluationResult.getAccessment() : "";
					sortNo = supplierEvaluationResult.getSortNo()>0 ? supplierEvaluationResult.getSortNo()+"" : "";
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
     * A type "11" step has no expert level: its factor results are written directly under the
     * supplier, looked up with a null user id.
     */
    private void setExpertToFactorsEvalResultXML(Element supplierElement, EvaluationStep evaluationStep, String supplierId) {
        if(evaluationStep.getStepType().equals("11")){
            setFactorResultToFactorsEvalResultXML(supplierElement, evaluationStep, null, supplierId);
            return;
        }
        // Uses the same per-step expert cache as the other builders.
        List<Expert> expertList = stepExpertListMap.get(evaluationStep.getId());
        if (expertList == null) {
            expertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
            stepExpertListMap.put(evaluationStep.getId(), expertList);
        }

        if (expertList != null) {
            Expert expert = null;
            for (int i = 0, j = expertList.size(); i < j; i++) {
                expert = expertList.get(i);
                Element expertElement = supplierElement.addElement("expert");
                String expertId = "";
                String account = "";
                String expertName = "";
                // Id, account and name stay empty when the expert has no linked user.
                if (expert.getUser() != null) {
                    expertId = expert.getUser().getId();
                    account =
                        expert.getUser().getUserAccount();
                    expertName =
                        expert.getUser().getUserName();
                }
                expertElement.addElement("expertId").setText(XmlUtils.getXmlText(expertId));
                expertElement.addElement("account").setText(XmlUtils.getXmlText(account));
                expertElement.addElement("expertName").setText(XmlUtils.getXmlText(expertName));
                setFactorResultToFactorsEvalResultXML(expertElement,
                    evaluationStep,
                    expert,
                    supplierId);
            }
        }
    }
	
	
	/**
	 * Writes one factor element per step factor, with the result this user gave for this supplier.
	 * It looks results up by the linked user's id, whereas expertEvaluationResultMap is keyed by
	 * expert.getUserId().
	 */
	public void setFactorResultToFactorsEvalResultXML(Element expertElement, EvaluationStep evaluationStep, Expert expert, String supplierId) {
		// The step's factor list may already be cached by an earlier builder, including the
		// placeholder list for "06" steps.
		List<EvaluationFactor> evaluationFactorList = stepEvaluationFactorListMap.get(evaluationStep.getId());
		if (evaluationFactorList == null) {
			evaluationFactorList = evaluationFactorService.getEvaluationStepFactorList(tenderProjectEntity.getId(), evaluationStep, true);
			stepEvaluationFactorListMap.put(evaluationStep.getId(), evaluationFactorList);
		}
		if (evaluationFactorList != null) {

            String userId = null;
            if (expert != null) {
                userId = expert.getUser().getId();
            }
			List<EvaluationFactorResult> evaluationFactorResultList = evaluationFactorResultService.getExpertEvaluationFactorResult(tenderProjectEntity.getId(), evaluationStep.getId(), userId, supplierId);
			// Results are indexed by factor id, so a second result for the same factor replaces
			// the first.
			Map<String, EvaluationFactorResult> evaluationFactorResultMap = new HashMap<String, EvaluationFactorResult>();
			if (evaluationFactorResultList != null && evaluationFactorResultList.size() > 0) {
				for (EvaluationFactorResult factorResult : evaluationFactorResultList) {
					evaluationFactorResultMap.put(factorResult.getFactorId(), factorResult);
				}
			}

			EvaluationFactor evaluationFactor =null;
			for (int i=0,j=evaluationFactorList.size(); i<j; i++) {
				evaluationFactor=evaluationFactorList.get(i);
				Element factorElement = expertElement.addElement("factor");
				factorElement.addElement("id").setText(evaluationFactor.getId());
				factorElement.addElement("name").setText(XmlUtils.getXmlText(evaluationFactor.getFactorName()));
				factorElement.addElement("code").setText(XmlUtils.getXmlText(evaluationFactor.getFactorCode()));

				String evaluationScore = "";
				String evaluationFinalScore = "";
				String evaluationResult = "";
				String evaluationOpinion = "";

				EvaluationFactorResult factorResult = evaluationFactorResultMap.get(evaluationFactor.getId());

				// A result counts only if its supplier id and factor id both match; otherwise all
				// four fields stay empty.
				if (factorResult != null && ObjectUtils.equals(supplierId, factorResult.getSupplierId()) && ObjectUtils.equals(evaluationFactor.getId(), factorResult.getFactorId())) {
					evaluationScore = factorResult.getEvaluationScore() != null ? factorResult.getEvaluationScore().toString() : "";
					evaluationFinalScore = factorResult.getEvaluationFinalScore() != null ? factorResult.getEvaluationFinalScore().toString() : "";
					evaluationResult = factorResult.getEvaluationResult() != null ? factorResult.getEvaluationResult() : "";
					evaluationOpinion = factorResult.getEvaluationOpinion() != null ? factorResult.getEvaluationOpinion() : "";
				}

				factorElement.addElement("evaluationScore").setText(evaluationScore);
				factorElement.addElement("evaluationFinalScore").setText(evaluationFinalScore);
				factorElement.addElement("evaluationResult").setText(evaluationResult);
				factorElement.addElement("evaluationOpinion").setText(XmlUtils.getXmlText(evaluationOpinion));
			}
		}
	}
	
	/**
	 * Writes every step with its metadata and, for some step types, its expert list, using the
	 * shared try/log/false pattern.
	 */
	private boolean createupLoadEvaluationStepXml(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("evaluationStepList");
			setStepToEvaluationStepXml(rootElement);

			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}

	private void setStepToEvaluationStepXml(Element rootElement) {
	    // Step type "16" is included only when the netService property equals one specific value;
	    // the property defaults to empty text.
	    String service = PropertiesUtils.getProperty("netService", "");
		if (evaluationStepList == null) {
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		if (evaluationStepList != null) {			
			EvaluationStep evaluationStep=null;
			for (int i=0,j=evaluationStepList.size(); i<j; i++) {
				evaluationStep=evaluationStepList.get(i);
				if(evaluationStep.getStepType().equals("16") && !service.equals("ZDJService")){
				    continue;
				}
				Element evaluationFactorEemelent = rootElement.addElement("evaluationStep");
				evaluationFactorEemelent.addElement("stepId").setText(evaluationStep.getId());
				evaluationFactorEemelent.addElement("stepName").setText(XmlUtils.getXmlText(evaluationStep.getStepName()));
				evaluationFactorEemelent.addElement("darkEvaluation").setText(XmlUtils.getXmlText(evaluationStep.getDarkEvaluation()));
				evaluationFactorEemelent.addElement("stepType").setText(XmlUtils.getXmlText(evaluationStep.getStepType()));
				evaluationFactorEemelent.addElement("evalBidType").setText(XmlUtils.getXmlText(evaluationStep.getEvalBidType()));
				evaluationFactorEemelent.addElement("stepMemo").setText(XmlUtils.getXmlText(evaluationStep.getStepMemo()));
				// The sort number is rendered with StringBuilder.append.
				evaluationFactorEemelent.addElement("sortNo").setText(new StringBuilder().append(evaluationStep.getSortNo()).toString());
				Element expertListElement = evaluationFactorEemelent.addElement("expertList");
				// Steps of type "04" and "05" list the experts assigned to them, type "01" lists
				// every project expert, and other types get an empty expertList.
				if ("05".equals(evaluationStep.getStepType()) || "04".equals(evaluationStep.getStepType())) {
					setExpertToEvaluationStepXml(expertListElement, evaluationStep);

				} else if ("01".equals(evaluationStep.getStepType())) {
					setExpertByExpertXML(expertListElement);
				}
			}
		}
	}
	
	private void setExpertToEvaluationStepXml(Element expertListElement, EvaluationStep evaluationStep) {
		List<Expert> expertList = stepExpertListMap.get(evaluationStep.getId());
		if (expertList == null) {
			expertList = expertService.getEvaluationStepExpertList(tenderProjectEntity.getId(), evaluationStep);
			stepExpertListMap.put(evaluationStep.getId(), expertList);
		}
		if (expertList != null) {
			Expert expert =null;
			for (int i=0,j=expertList.size(); i<j; i++) {
				expert=expertList.get(i);
				Element expertElement = expertListElement.addElement("expert");
				// Unlike the other expert writers, this one reads expert.getUser() with no null
				// fallback, so every assigned expert is expected to have a user.
				expertElement.addElement("expertId").setText(XmlUtils.getXmlText(expert.getUser().getId()));
				expertElement.addElement("expertName").setText(XmlUtils.getXmlText(expert.getUser().getUserName()));
				expertElement.addElement("expertAccount").setText(XmlUtils.getXmlText(expert.getUser().getUserAccount()));
			}
		}
	}
	
	/**
	 * Writes the full detail of every cached project expert to Expert.xml, using the shared
	 * try/log/false pattern.
	 */
	private boolean createExpertXml(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("expertList");
			setExpertByExpertXML(rootElement);

			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}

	private void setExpertByExpertXML(Element rootElement) {
		if (allExpertList == null) {
			allExpertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
		}
		if (allExpertList != null) {

			for (Expert expert : allExpertList) {
				Element expertElement = rootElement.addElement("expert");
				AuthUser user = expert.getUser();
				if(user == null){
					user = new AuthUser();
				}
				// A blank AuthUser stands in for a missing user. The id and account are set as
				// they are, while idCard, phone, expertType and signType are replaced by empty
				// text when null.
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
				// Sign time is formatted with the shared format field and left empty when not set.
				if(expert.getSignTime() != null ){
				    signTime = format.format(expert.getSignTime());
				}
				expertElement.addElement("signTime").setText(signTime);
			}
		}
	}
	
	/**
	 * Writes the association check results to AssociationOpinionXml.xml, using the shared
	 * try/log/false pattern.
	 */
	private boolean createAssociationOpinion(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("associationOpinion");
			setAssociationOpinionXML(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}

	private void setAssociationOpinionXML(Element rootElement) {
		Element suppliersElement = rootElement.addElement("supplierList");
		// Only the first step of type "22" is used; with none, the supplierList element stays
		// empty.
		List<EvaluationStep> associationStepList = evaluationStepService.getEvaluationStepListByType(tenderProjectEntity.getId(), "22");
		if(associationStepList != null && associationStepList.size() > 0){
			EvaluationStep step = associationStepList.get(0);
		
			List<SupplierEvaluationStep> resultList = supplierEvaluationStepService.getSupplierEvaluationStepByTenderIdAndStepId(tenderProjectEntity.getId(), step.getId());
			Map<String, SupplierEvaluationStep> resultMap = new HashMap<String, SupplierEvaluationStep>();
			if(resultList !=null && resultList.size() > 0){
				for(SupplierEvaluationStep result : resultList){
					resultMap.put(result.getSupplierId(), result);
				}
			}
			
			// This local supplier list comes from the association step itself and hides the field
			// for the rest of the method.
			List<Supplier> supplierList = supplierService.getEvaluationStepSupplierList(tenderProjectEntity.getId(), step);
			if(supplierList != null && supplierList.size() > 0){
				Supplier supplier = null;
				for(int i=0,j=supplierList.size(); i<j; i++){

					supplier = supplierList.get(i);
					Element supplierElement = suppliersElement.addElement("supplier");
					supplierElement.addElement("supplierId").setText(supplier.getId());
					supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName().toString()));
					supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
					supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
					supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
					SupplierEvaluationStep result = resultMap.get(supplier.getId());
					if(result !=null){
						// The result element is written only when the supplier has a step result:
						// accessment "01" gives the first fixed label and any other value the
						// second.
						supplierElement.addElement("result").setText("01".equals(result.getAccessment()) ? "符合":"不符合");
					}
				}
			}
		}
	}
	
	/**
	 * Writes every supplier's bid price in each round, with ranks, to MultiRoundsBidPrice.xml,
	 * using the shared try/log/false pattern.
	 */
	private boolean createMultiRoundsBidPrice(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("multiRoundsBidPrice");
			setBidPRiceBysupplierXML(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}

	private void setBidPRiceBysupplierXML(Element rootElement) {
		
		if (supplierList != null) {
						
			// The header currency and unit come from the first supplier's opening result; with no
			// suppliers this result is null.
			SupplierOpeningResult supplierOpeningResult = supplierList.size() > 0 ? supplierOpeningResultMap.get(supplierList.get(0).getId()) : null;
			
			rootElement.addElement("price_unit").setText(XmlUtils.getXmlText(tenderProjectRuleEntity.getPriceUnitUseDefault() != null ? tenderProjectRuleEntity.getPriceUnitUseDefault(): ""));
			rootElement.addElement("currencyCode").setText(
					               supplierOpeningResult.getCurrencyCode()!=null?supplierOpeningResult.getCurrencyCode():tenderProjectRuleEntity.getCurrencyCode());
			rootElement.addElement("priceUnit").setText(XmlUtils.getXmlText(supplierOpeningResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault())));
			rootElement.addElement("priceUnitType").setText( XmlUtils.getXmlText(CommonEnum.getPriceUnitType(supplierOpeningResult.getPriceUnitCN(tenderProjectRuleEntity.getPriceUnitUseDefault()))));
			
			Element	suppliersElement = rootElement.addElement("supplierList");
			
			// The comparator compares the second argument's opening bid price with the first's, so
			// it orders suppliers by opening bid price from highest to lowest. For example, prices
			// 100 and 200 give 200.compareTo(100) = 1, placing the 200 supplier first. The overall
			// rank element is read from this sorter.
			ListSortUtils<Supplier> listSortUtils = new ListSortUtils<Supplier>(supplierList, new Comparator<Supplier>() {
				@Override
				public int compare(Supplier behindSupplier,
						Supplier frontSupplier) {
					SupplierOpeningResult frontRank =
							supplierOpeningResultMap.get(frontSupplier.getId());
					SupplierOpeningResult behindRank =
							supplierOpeningResultMap.get(behindSupplier.getId());
					return frontRank.getBidPrice().compareTo(behindRank.getBidPrice());
				}
			});
			
			// key: supplierId ; value: Supplier
			Map<String, Supplier> supplierMap = CollectionUtils.toHashMap(supplierList,
					supplier -> ((Supplier) supplier).getId());
	
			
			// Orders one round's results by bid price from lowest to highest.
			Comparator<BidPriceHisResult> comparator = new Comparator<BidPriceHisResult>() {
				@Override
				public int compare(BidPriceHisResult o1,
						BidPriceHisResult o2) {
					return o1.getBidPrice().compareTo(o2.getBidPrice());
				}
			};
			
			
			if(reBidPriceRoundService == null){
				reBidPriceRoundService = new ReBidPriceRoundService();
			}			
			
			// The highest round number sets the number of columns per supplier in the rank array.
			int round = reBidPriceRoundService.getMaxRound(tenderProjectEntity.getId());
			
			// 得到供应商每一轮报价的排名
			// 供应商对应的排名映射数组，供应商规定的顺序，
			// 价格由低到高排序，排序好的位置在数组中以供应商为单位存放
			int[][] rankss = new int[supplierList.size()][round];
			
			if(bidPriceHisResultService == null){
				bidPriceHisResultService = new BidPriceHisResultService();
			}
			
			BidPrice bidPrice = null;
			// The bid price factor used for the round queries is the first one whose priceType is
			// "01"; with none, a null id is passed to both history queries.
			List<BidPrice> bidPriceList = bidPriceService.getBidPriceFactorList(tenderProjectEntity.getId());
			if(bidPriceList != null && bidPriceList.size() > 0){
				for(BidPrice _bidPrice : bidPriceList){
					if("01".equals(_bidPrice.getPriceType())){
						bidPrice = _bidPrice;
						break;
					}
				}
			}
			// 循环得到每一轮的报价结果列表
			for (int i = 1; i <= round; i++) {
				// Each round's results are sorted separately, so a supplier's rank can change from
				// round to round.
				List<BidPriceHisResult> bidPriceHisResultRankList = 
						bidPriceHisResultService.getBidPriceHisResultList(tenderProjectEntity.getId(), bidPrice!=null?bidPrice.getId():null, i);
				ListSortUtils<BidPriceHisResult> supplierSortUtils =
						new ListSortUtils<BidPriceHisResult>(
								bidPriceHisResultRankList, comparator);

				// 循环得到当前轮次中的供应商报价
				for (BidPriceHisResult bidPriceHisResult_rank : bidPriceHisResultRankList) {
					// 通过供应商id得到供应商排名
					Supplier supplier = supplierMap.get(bidPriceHisResult_rank.getSupplierId());
					if (supplier != null) {
						// The rank is stored in the supplier's row, following supplierList order,
						// and in column round minus one. Results from suppliers not in
						// supplierList are skipped, and cells never filled stay 0.
						rankss[supplierList.indexOf(supplier)][i - 1] = supplierSortUtils.getSortNo(bidPriceHisResult_rank);
					}
				}
			}
			// index follows the row of the current supplier in the rank array, since both loops
			// walk supplierList in the same order.
			int index=0;
			
			// Round records are keyed by the string form of their round number, the same form used
			// in the lookup below.
			List<BidPriceRound> bidPriceRoundList = reBidPriceRoundService.getBidPriceRoundList(tenderProjectEntity.getId());
			Map<String, BidPriceRound> roundMap = new HashMap<String, BidPriceRound>();
			for(BidPriceRound bidPriceRound : bidPriceRoundList){
				roundMap.put(bidPriceRound.getRoundNo()+"", bidPriceRound);
			}
			for (Supplier supplier : supplierList) {				
				Element	supplierElement	=	suppliersElement.addElement("supplier");
				supplierElement.addElement("supplierId").setText(supplier.getId());
				supplierElement.addElement("supplierName").setText(XmlUtils.getXmlText(supplier.getSupplierName().toString()));
				supplierElement.addElement("orgCode").setText(XmlUtils.getXmlText(supplier.getOrgCode()));
				supplierElement.addElement("orgId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("mainId").setText(XmlUtils.getXmlText(supplier.getOrgId()));
				supplierElement.addElement("rank").setText(new StringBuilder(String.valueOf(listSortUtils.getSortNo(supplier))).toString());
				List<BidPriceHisResult> bidPriceHisResultList = bidPriceHisResultService.getBidPriceHisResultList(tenderProjectEntity.getId(), bidPrice!=null?bidPrice.getId():null, supplier.getId());
				if (bidPriceHisResultList != null) {
					Element roundElement = supplierElement.addElement("roundList");
					for (BidPriceHisResult bidPriceHisResult : bidPriceHisResultList) {
						Element roundsElement = roundElement.addElement("bidPriceRound");
						roundsElement.addElement("round").setText(new StringBuilder(String.valueOf(bidPriceHisResult.getBidPriceRound())).toString());
						BidPriceRound bidPriceRound = roundMap.get(new StringBuilder(String.valueOf(bidPriceHisResult.getBidPriceRound())).toString());
						//增加一个对于该轮次的截标时间
						roundsElement.addElement("offerEndDateTime").setText(bidPriceRound != null ? DateUtils.getTimestampFormat(bidPriceRound.getRoundEndTime()) : "");
						roundsElement.addElement("roundName").setText(XmlUtils.getXmlText(bidPriceHisResult.getRoundName().toString()));
						// Reads the rank filled in the per-round loop, at this supplier's row and
						// the round's column.
						roundsElement.addElement("rank").setText(String.valueOf(rankss[index][bidPriceHisResult.getBidPriceRound()-1]));
						roundsElement.addElement("bidPrice").setText(XmlUtils.getXmlText(bidPriceHisResult.getBidPrice()));
						roundsElement.addElement("finalBidPrice").setText(XmlUtils.getXmlText(bidPriceHisResult.getBidPrice(bidPriceHisResult.getFinalBidPrice())));
						roundsElement.addElement("bidPriceMemo").setText(XmlUtils.getXmlText(bidPriceHisResult.getBidPriceMemo()!=null?bidPriceHisResult.getBidPriceMemo():""));
					}
				}
				index++;
			}
		}
	}
	/**
	 * Writes the project name, number and effectiveness type and memo to WasteBidReason.xml, using
	 * the shared try/log/false pattern.
	 */
	private boolean createWasteBidReason(String path) {
		try {
			Document document = DocumentHelper.createDocument();
			Element rootElement = document.addElement("wastebidreason");
			setWastebidReasonXML(rootElement);
			XmlUtils.createXmlFile(document, path, XML_ENCODING);
			return true;
		} catch (Exception e) {
			LOG.error("", e);
		}
		return false;
	}

	private void setWastebidReasonXML(Element rootElement) {
		rootElement.addElement("name").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderName()));
		rootElement.addElement("code").setText(XmlUtils.getXmlText(tenderProjectEntity.getTenderNo()));
		// A null effective type is written as "01".
		rootElement.addElement("wasteBidType").setText(tenderProjectEntity.getEffectiveType()!=null?tenderProjectEntity.getEffectiveType():"01");
		rootElement.addElement("wasteBidReason").setText(XmlUtils.getXmlText(tenderProjectEntity.getEffectiveMemo()));
	}
	
	/**
	 * 消息回调-包含关键字√
	 */
	private void callBackMsg(String msg) {
		// Neutral progress messages are indented by two spaces instead of carrying a √ or × mark.
		if (callBack != null) {
			callBack.info("  " + msg);
		}
	}

	/**
	 * 消息回调-包含关键字√×
	 */
	private void callBackMsg(boolean bool, String msg) {
		// The leading mark lets the listener tell successes from failures by the first character.
		if (callBack != null) {
			callBack.info((bool ? "√" : "×") + msg);
		}
	}
	
	/**
	 * 获取专家评标步骤
	 * @param expert
	 * @return
	 */
	private List<EvaluationStep> getExpertEvaluationStepList(Expert expert) {

		// Returns the steps this expert may see, in step list order, by checking each step's role
		// type against the expert. The result is never null; it is empty when the project has no
		// steps.
		if(evaluationStepExpertService == null){
			evaluationStepExpertService = new EvaluationStepExpertService();
		}
		
		if(evaluationStepList == null){
			evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		}
		
		List<EvaluationStep> returnEvaluationStepList = new ArrayList<EvaluationStep>();
		
		if(evaluationStepList != null && evaluationStepList.size() > 0){
			EvaluationStep evaluationStep = null;
			List<String> customStepList = null;
			List<String> evalGroupStepList = null;
			// Role type "01" steps need isLeader "1", and "02" steps are always skipped. "03"
			// needs the step in the expert's custom step ids, "04" needs matching evalBidType bits
			// and "05" needs the expert's group to cover the step. Steps with any other role type
			// are kept.
			for (int stepIndex = 0; stepIndex < evaluationStepList.size(); stepIndex++) {
				evaluationStep = evaluationStepList.get(stepIndex);
				//定标步骤不显示给专家
				if(ObjectUtils.equals(evaluationStep.getStepType(), "01")){
					continue;
				}
				if (ObjectUtils.equals(evaluationStep.getRoleType(), "01")) {// 组长
					if(!ObjectUtils.equals(expert.getIsLeader(), "1")){
						continue;
					}
				}else{
					if (ObjectUtils.equals(evaluationStep.getRoleType(), "02")) {//所有成员
						continue;
					}else{
						if(ObjectUtils.equals(evaluationStep.getRoleType(), "03")){//自定义
							// The custom step ids are fetched once per call, by the expert's user
							// id, and reused for the remaining steps.
							if(customStepList==null) customStepList = evaluationStepExpertService.finStepIdByTenderIdAndUserId(tenderProjectEntity.getId(), expert.getUser().getId());
							if (customStepList != null && customStepList.contains(evaluationStep.getId())) {								
							} else {
								continue;
							}
						}else{
							if(ObjectUtils.equals(evaluationStep.getRoleType(), "04")){
								// The step's evalBidType selects a bit in the expert's value: "01"
								// needs bit 2, "02" needs bit 4 and "00" needs either. For
								// example, a value of 2 keeps "01" and "00" steps and skips "02"
								// steps. A null or other evalBidType keeps the step.
								if (evaluationStep.getEvalBidType()!=null && evaluationStep.getEvalBidType().equals("01") ? (expert.getEvalBidTypeNotNull() & 2) == 0 :
								evaluationStep.getEvalBidType()!=null && evaluationStep.getEvalBidType().equals("02") ? (expert.getEvalBidTypeNotNull() & 4) == 0 :
								evaluationStep.getEvalBidType()!=null && evaluationStep.getEvalBidType().equals("00") && (expert.getEvalBidTypeNotNull() & 6) == 0
								) {
									continue;
								}
							}else{
								if(ObjectUtils.equals(evaluationStep.getRoleType(), "05")){//评审小组
								    // An expert without an evaluation group sees no role type "05"
								    // steps.
								    if(expert.getEvalGroup()==null)
                                    {
								        continue;
                                    }
	                                if(evalGroupStepList==null)
	                                {
	                                    // The group's step ids are fetched once per call and
	                                    // reused for later group steps.
	                                    evalGroupStepList=evaluationStepService.getEvalGroupEvalStepList(tenderProjectEntity.getId(),expert.getEvalGroup());
	                                }
	                                if (evalGroupStepList != null && evalGroupStepList.contains(evaluationStep.getId())) {                                                                
	                                } else {
	                                    continue;
	                                }
								}
							}
						}
					}
				}
		
				returnEvaluationStepList.add(evaluationStep);
			}
			return returnEvaluationStepList;
		}
		return returnEvaluationStepList;

	}
}
