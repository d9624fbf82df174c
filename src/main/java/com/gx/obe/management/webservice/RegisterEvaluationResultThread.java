/*
 * Sends a tender project's evaluation results to a block-chain service on a background task and
 * reports the outcome through a callback. run reads the service URL, then uploadGx builds a
 * request, posts it and passes the response to resolveXml. The request holds a "param" JSON
 * string, built from project, rule, user, bidder, expert and attachment data, and a "sign"
 * computed over that string. On success the returned transaction hash is stored on the project
 * entity and in a Chain record of type "evaluationResultRegister". projectRule, parentProject and
 * the cached supplierEvaluationResultMap are filled during a run, so getJsonObject must load
 * projectRule before it reads it.
 */
package com.gx.obe.management.webservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.thread.MyRunnable;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.Chain;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierEvaluationResult;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ChainService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierEvaluationResultService;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.ActionLogUtils;

import hyperledger.FosunBlockChain;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.core.CallBack;

/**
 * 登记评标结果到区块链上
 */
public class RegisterEvaluationResultThread extends MyRunnable
{
	private CallBack callBack;
	private ExpertService expertService;
	private SupplierService supplierService = new SupplierService();
	private TenderProjectService tenderProjectService;
	private Logger LOG = Logger.getLogger(RegisterEvaluationResultThread.class);
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectEntity parentProject;
	/**
	 * Renders a time as 14 digits, year down to second; upperChainTime, expertSignTime and every
	 * dataTimestamp share this pattern.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Set in run from web-service properties; it is both the POST target and the URL handed to
	 * FB902 for file digests.
	 */
	private String blockChainUrl;
	private ProjectRuleService projectRuleService;
	private UserService userService;
	private TenderProjectRuleEntity projectRule;
	private SupplierOpeningResultService supplierOpeningResultService;
	private List<File> reportFileList;
	/**
	 * Keyed by bare file name, so an attachment whose name is absent gets a null urlPath, and two
	 * files with the same name get the same URL.
	 */
	private Map<String, String> fileUrlMap;
	/**
	 * Lazily built in getSupplierEvaluationResult and keyed by supplier id; it stays null when the
	 * tender has no results, so the query is repeated for each supplier.
	 */
	private Map<String, SupplierEvaluationResult> supplierEvaluationResultMap;
	private SupplierEvaluationResultService supplierEvaluationResultService;
	private ChainService chainService;
	
	
	/**
	 * Only stores inputs and creates services; no database or network work happens until run.
	 * reportFileList must be non-null because setAttachmentInfoList copies it with addAll.
	 */
	public RegisterEvaluationResultThread(TenderProjectEntity tenderProject, List<File> reportFileList, Map<String, String> fileUrlMap, CallBack callBack) {
		this.fileUrlMap = fileUrlMap;
		this.callBack = callBack;
		this.reportFileList=reportFileList;
		this.tenderProjectEntity = tenderProject;
		this.callBack = callBack;
		this.expertService = new ExpertService();
		this.tenderProjectService = new TenderProjectService();
		this.projectRuleService=new ProjectRuleService();
		this.userService=new UserService();
		this.supplierOpeningResultService = new SupplierOpeningResultService();
		this.supplierEvaluationResultService = new SupplierEvaluationResultService();
		this.chainService = new ChainService();
	}
	
	@Override
	public void run()
	{
		
		// The default of "" makes uploadGx stop before any request is built or posted.
		blockChainUrl = PropertiesUtils.getWebserviceProperty("blockChainUrl", "");
		boolean upLoadFlag = this.uploadGx();
		// The callback gets true with an empty message only when the upload succeeds; every
		// failure, including a missing URL, gets false with one fixed message.
		if (callBack != null && upLoadFlag) {
			callBack.callBack(true, "");
		} else if (callBack != null) {
			callBack.callBack(false, "上传失败！");
		}
	}
	/***
	 * 上传公证链
	 * @return
	 */
	private boolean uploadGx() {
		if(blockChainUrl.length() ==0) {
			LOG.error("未获取到区块链地址！");
			return false;
		}
		// All data gathering happens here, including database reads and one FB902 call per
		// attachment, before the POST is sent.
		String params =getParams().toJSONString();
		HttpUrl httpUrl = new HttpUrl(blockChainUrl);
		httpUrl.setRequestProperty("Content-Type", "application/json");
		httpUrl.setRequestProperty("connection", "keep-alive");
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl, params);
		boolean uploadFlag = this.resolveXml(tenderProjectEntity,httpResponse);
		// The server log records the outcome whether it succeeded or not.
		ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "上传区块链"+uploadFlag, blockChainUrl);
		if (!uploadFlag) {
			LOG.error("上传区块链失败，："+ httpUrl.getUrl() + "\r\n参数：" + params + "\r\n返回：" + httpResponse.getContent());
		}
		return uploadFlag;
	}
	
	
	/**
	 * 生成json
	 */
	private String getJsonObject() {
		// Loaded first because qualType, bidOpeningTime and bidEvaluationTime below all read it.
		projectRule = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		
		JSONObject jsonMap = new JSONObject();
		jsonMap.put("funcName", "FB805");
        jsonMap.put("platCode", "platCode");
        jsonMap.put("toolCode", "toolCode");
		
		// With a non-empty parentId the project code and name come from the parent and the section
		// pair from this entity; otherwise both pairs carry this entity's number and name, e.g.
		// tender number X gives X for tenderProjectCode and bidSectionCode.
		if(StringUtils.isNotEmpty(tenderProjectEntity.getParentId())) {
			parentProject = tenderProjectService.getById(tenderProjectEntity.getParentId());
			jsonMap.put("tenderProjectCode", parentProject.getTenderNo());
			jsonMap.put("tenderProjectName", parentProject.getTenderName());
			jsonMap.put("bidSectionCode", tenderProjectEntity.getTenderNo());
			jsonMap.put("bidSectionName", tenderProjectEntity.getTenderName());
		}else {
			jsonMap.put("tenderProjectCode", tenderProjectEntity.getTenderNo());
			jsonMap.put("tenderProjectName", tenderProjectEntity.getTenderName());
			jsonMap.put("bidSectionCode",  tenderProjectEntity.getTenderNo());
			jsonMap.put("bidSectionName",  tenderProjectEntity.getTenderName());
		}
		
        jsonMap.put("tenderCode", "tenderCode");
        jsonMap.put("projectType", tenderProjectEntity.getTenderType());
        jsonMap.put("qualType", projectRule.getEvalMethodType());
        jsonMap.put("tenderCodeType", "tenderCodeType");
        jsonMap.put("tendererCode", "tendererCode");
        jsonMap.put("tenderMode", "tenderMode");
        // A null name or one that is blank after trimming falls back to the literal
        // "tendererName"; a non-blank name is sent untrimmed.
        jsonMap.put("tendererName", tenderProjectEntity.getPurchaserName()!=null&&!"".equals(tenderProjectEntity.getPurchaserName().trim())?tenderProjectEntity.getPurchaserName():"tendererName");
        jsonMap.put("tenderAgencyCodeType", "tenderAgencyCodeType");
        jsonMap.put("tenderAgencyCode", "tenderAgencyCode");
        jsonMap.put("tendererAgencyName", tenderProjectEntity.getAgentName()!=null&&!"".equals(tenderProjectEntity.getAgentName().trim())?tenderProjectEntity.getAgentName():"tendererAgencyName");
        jsonMap.put("projectLeaderName", tenderProjectEntity.getManagerName());
        String userId = tenderProjectEntity.getUserId();
        // The user is looked up by the project's userId; only a null ID-card number falls back to
        // the literal placeholder.
        AuthUser user = userService.findById(userId);
        jsonMap.put("projectLeaderCode", user.getUserIdcard()!=null?user.getUserIdcard():"projectLeaderCode");
        // String concatenation turns a null start time into the text "null" rather than a
        // placeholder.
        jsonMap.put("bidOpeningTime", projectRule.getBidOpeningStartTime()+"");

        jsonMap.put("bidEvaluationTime", projectRule.getBidEvaluationStartTime()!=null?projectRule.getBidEvaluationStartTime():"bidEvaluationTime");
        jsonMap.put("upperChainTime", sdf.format(new Date()));
        
        JSONArray bidderInfo = setBidderInfoList();
		jsonMap.put("bidderInfoData", bidderInfo);
		
		JSONArray expertInfo = setExpertInfoList();
		jsonMap.put("expertInfoData", expertInfo);
		
		JSONArray attachmentInfo = setAttachmentInfoList();
		jsonMap.put("attachmentInfoData", attachmentInfo);
       
		return jsonMap.toJSONString();
	}

	private JSONArray setBidderInfoList()
	{
		List<Supplier> supplierList = supplierService.getAllSupplierList(tenderProjectEntity.getId());
		JSONArray bidderInfoDataArray=new JSONArray();
		if(supplierList != null && supplierList.size() > 0) {
			for(Supplier supplier : supplierList) {
				JSONObject bidderInfoMap =new JSONObject();
				bidderInfoMap.put("bidCodeType", "bidCodeType1");
				bidderInfoMap.put("bidCode", supplier.getOrgCode()!=null?supplier.getOrgCode():"");
				bidderInfoMap.put("bidName", supplier.getSupplierName()!=null?supplier.getSupplierName():"");
				// One opening-result query is made per supplier; when it returns null, bidQuote
				// and decryptionTime are empty strings.
				SupplierOpeningResult supplierOpeningResult = supplierOpeningResultService.getSupplierOpeningResult(tenderProjectEntity.getId(), supplier.getId());
				bidderInfoMap.put("bidQuote", supplierOpeningResult!=null?supplierOpeningResult.getBidPrice()+"":"");
				bidderInfoMap.put("decryptionTime", supplierOpeningResult!=null?supplierOpeningResult.getBidOpeningTime()+"":"");
				
				
				// The first call loads every evaluation result for the tender; later suppliers are
				// served from the cached map.
				SupplierEvaluationResult supplierEvalResult = getSupplierEvaluationResult(supplier.getId());
				bidderInfoMap.put("bidFinalScore", supplierEvalResult!=null&&supplierEvalResult.getEvaluationFinalScore()!=null?supplierEvalResult.getEvaluationFinalScore():"");
				bidderInfoMap.put("bidFinalRanking",supplierEvalResult!=null?String.valueOf(supplierEvalResult.getSortNo()):"");
				bidderInfoMap.put("winCandidate",supplierEvalResult!=null&&supplierEvalResult.getRecommend()!=null?supplierEvalResult.getRecommend():"");
				bidderInfoDataArray.add(bidderInfoMap);
			}
			return bidderInfoDataArray;
		}else {
			return bidderInfoDataArray;
		}
	}

	private JSONArray setExpertInfoList()
	{
		List<Expert> expertList = expertService.getExpertList(tenderProjectEntity.getId(), null);
		JSONArray expertInfoDataArray=new JSONArray();
		if(expertList != null && expertList.size() > 0) {
			for(Expert expert : expertList) {
				JSONObject expertInfoMap =new JSONObject();
				expertInfoMap.put("expertName", expert.getUser().getUserName());
				expertInfoMap.put("expertCode", expert.getUser().getUserIdcard());
				// A missing sign time is replaced by the current time, so every expert entry
				// carries a timestamp.
				expertInfoMap.put("expertSignTime", sdf.format(expert.getSignTime()!=null?expert.getSignTime():new Date()));
				
				expertInfoDataArray.add(expertInfoMap);
			}
			return expertInfoDataArray;
		}else {
			return expertInfoDataArray;
		}
	}

	
	private JSONArray setAttachmentInfoList()
	{
		// The folder is TEMP_PATH followed directly by the project id, e.g. id "p1" gives
		// TEMP_PATH+"p1" and then an upload subfolder.
		File zipFolder = new File(FileConstants.TEMP_PATH+tenderProjectEntity.getId());
		String uploadFilePath =zipFolder.getAbsolutePath()+File.separator+"upload"+File.separator;
		List<File> fileList = new ArrayList<File>();
		// Report files come first, then the top-level files of the upload folder; a missing folder
		// adds nothing.
		fileList.addAll(reportFileList);
		getFiles(uploadFilePath, fileList);
		JSONArray attachmentInfoDataArray=new JSONArray();
		if (fileList.size() > 0) {
			for(File file : fileList) {
				JSONObject attachmentInfoMap =new JSONObject();
				 // A new UUID is drawn for each file on each run, so the same file gets a
				 // different attachmentCode on every upload.
				 String fileId = UuidUtils.getUUID();
				attachmentInfoMap.put("attachmentCode", fileId);
				attachmentInfoMap.put("fileList", "fileList");
				attachmentInfoMap.put("attachmentFileName", file.getName());
				attachmentInfoMap.put("fileType","fileType");
				attachmentInfoMap.put("dataTimestamp", sdf.format(new Date()));
				String urlPath = fileUrlMap.get(file.getName());
				attachmentInfoMap.put("urlPath", urlPath);
				String Md5 = null;
				try
				{
					// FB902's result is parsed as JSON whose "msg" field is itself a JSON string
					// holding "md5".
					Md5 = FosunBlockChain.FB902(file,blockChainUrl);
					JSONObject root = JSONObject.parseObject(Md5);
					String msg = (String) root.get("msg");
					JSONObject msgRoot = JSONObject.parseObject(msg);
					Md5 = (String) msgRoot.get("md5");
				}
				catch (NoSuchAlgorithmException | IOException | CloneNotSupportedException e)
				{
					LOG.error("获取文件摘要失败：" + file.getName(), e);
				}
				catch (Exception e)
				{
					LOG.error("解析文件摘要失败：" + file.getName(), e);
				}
				attachmentInfoMap.put("md5",Md5);
				attachmentInfoDataArray.add(attachmentInfoMap);
			}
			return attachmentInfoDataArray;
		}else {
			return attachmentInfoDataArray;
		}
	}
	
	/**
	 * The envelope holds "code" F103, "param" as a JSON string rather than a nested object, and
	 * "sign".
	 */
	private JSONObject getParams()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("code", "F103");
		String jsonStr = getJsonObject();
		jsonObject.put("param", jsonStr);
		/**
		 * 结构化数据签名
		 */
		String sign = null;
		try
		{
			// The signature is computed from the code and the exact param string that is sent. If
			// signing throws, sign stays null and the request still goes out.
			sign = FosunBlockChain.FB901(jsonObject.get("code").toString(), jsonStr);
			LOG.error("生成的签名为"+sign);
		}
		catch (NoSuchAlgorithmException e)
		{
			LOG.error("结构化数据签名错误" + jsonStr, e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		jsonObject.put("sign", sign);

		return jsonObject;
	}

	/**
	 * 将文件夹下的文件加入list
	 * 
	 * @param directoryPath
	 * @param fileList
	 */
	private void getFiles(String directoryPath, List<File> fileList) {
		// A path that is not a directory, or does not exist, leaves the list unchanged; subfolders
		// are not walked.
		File file = new File(directoryPath);
		// 如果这个路径是文件夹
		if (file.isDirectory()) {
			// 获取路径下的所有文件
			File[] files = file.listFiles();
			for (File f : files) {
				// 子文件夹跳过，只取文件
				if (f.isDirectory()) {
					continue;
				} else {
					fileList.add(f);
				}
			}

		} else {
			return;
		}
		return;
	}
	
	
	/**
	 * Returns null when the tender has no evaluation results or the supplier has none. If two
	 * results share a supplier id, the later one in the list wins.
	 */
	public SupplierEvaluationResult getSupplierEvaluationResult(String supplierId) {
		if (supplierEvaluationResultMap == null) {
			List<SupplierEvaluationResult> supplierEvaluationResultList = supplierEvaluationResultService.getSupplierEvaluationResultListByTenderId(tenderProjectEntity.getId());
			if (supplierEvaluationResultList != null && supplierEvaluationResultList.size() > 0) {
				supplierEvaluationResultMap = new HashMap<String, SupplierEvaluationResult>();
				for (SupplierEvaluationResult supplierEvaluationResult : supplierEvaluationResultList) {
					supplierEvaluationResultMap.put(supplierEvaluationResult.getSupplierId(), supplierEvaluationResult);
				}
			} else {
				supplierEvaluationResultMap = null;
			}
		}
		if (supplierEvaluationResultMap != null) {
			return supplierEvaluationResultMap.get(supplierId);
		}
		return null;
	}
	
	/***
	 * 解析返回结果
	 * 
	 * @return
	 */
	private boolean resolveXml(TenderProjectEntity tenderProject,HttpResponse httpResponse) {
		// A failed HTTP status returns false without touching the project or the Chain table.
		if (!httpResponse.getStatus()) {
			return false;
		}
		try {
			// The "result" value is converted to a boolean by ObjectUtils.getObjBoolean; only a
			// true value leads to storing the hash.
			boolean resultObject = ObjectUtils.getObjBoolean(httpResponse.getParam("result"));
			if (resultObject) {
				// "msg" is a JSON string whose "TxHash" field is the transaction hash.
				String msg = (String) httpResponse.getParam("msg");
				JSONObject msgRoot = JSONObject.parseObject(msg);
				String txHash = (String) msgRoot.get("TxHash");
				// The hash is set on the entity passed to the constructor, the same object
				// uploadGx passes in as tenderProject.
				tenderProjectEntity.setEvaluationResultBlockchainAddress(txHash);
				// There is one Chain per tender and type: a new record is inserted when none
				// exists, otherwise the existing one gets the new hash.
				Chain chain = chainService.getChainByTenderIdAndType(tenderProjectEntity.getId(), "evaluationResultRegister");
				if (chain == null) {
					chain = new Chain();
					chain.setId(UuidUtils.getUUID());
					chain.setTenderId(tenderProjectEntity.getId());
					chain.setTxHashAddress(txHash);
					chain.setChainType("evaluationResultRegister");
					chainService.insert(chain);
				} else {
					chain.setTxHashAddress(txHash);
					chain.setChainType("evaluationResultRegister");
					// Only the listed properties are written, so the record's other columns keep
					// their stored values.
					chainService.updateAssignProperty(chain, new String[] { "txHashAddress","fileUrlMap" });
				}
				// The file URL map is attached to the entity's evaluation parameters only after a
				// successful registration.
				tenderProjectEntity.setEvaluationParam("fileUrlMap", fileUrlMap);
				return resultObject;
			}else {
				LOG.error("上传公信链失败："+httpResponse.getContent());
				return false;
			}
		} catch (Exception e) {
			return false;
		}

	}

}
