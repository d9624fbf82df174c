/*
 * Represents a tender project or one of its packs, carrying numbering, parties, status codes,
 * meeting details and a price limit. It also holds a JSON params text of evaluation parameters,
 * which JsonParamsUtils reads and rewrites one key at a time. Transient fields hold a child count,
 * the parent project and the rule entity in memory only. BaseService skips transient fields when
 * it builds column maps, so those three are never loaded from or saved to the table.
 */
package com.gx.obe.web.entity.tender;

import java.math.BigDecimal;

import com.gx.obe.util.utils.JsonParamsUtils;

/**
 * 招标项目，或项目下的一个标段（包件）：标段的 parentId 指向所属项目，项目的 parentId 为空
 */
public class TenderProjectEntity {

	/** 主键 */
	private String id;

	/** 所属项目的主键（标段/包件才有，项目为空） */
	private String parentId;

	/** 项目（标段）编号 */
	private String tenderNo;

	/** 项目（标段）名称 */
	private String tenderName;

	/** 招标编号（交易平台推送时的 tenderNoNumber） */
	private String tenderNumber;

	/** 交易平台的分段（阶段）ID */
	private String stageId;

	/** 项目类型：决定“标段/包件”“投标人/供应商”等称呼（I18N），04 有清单评审 */
	private String tenderType;

	/** 招标方式（见 TenderProjectEnum.getTenderMethodCN） */
	private String tenderMethod;

	/** 分期类型：00 分期（阶段）项目 */
	private String phaseType;

	/** 是否分标段（包件）：01 是，即带标段的父项目 */
	private String isPack;

	/** 项目来源：01 本地新建，02 全流程（交易平台下载），03 半流程 */
	private String remoteStatus;

	/** 使用状态：01 进行中，05 已完成（归档） */
	private String useStatus;

	/** 开标状态：02 已开标 */
	private String bidOpeningStatus;

	/** 报价录入状态：02 开标报价已录入完成 */
	private String priceBidStatus;

	/** 评标完成状态：02 已完成，00 未完成（重新评标） */
	private String complateStatus;

	/** 开标结果上传状态：02 已上传 */
	private String uploadOpeningResultStatus;

	/** 评标结果上传状态：02 已上传，04 上传失败 */
	private String uploadEvaluationResultStatus;

	/** 评标结果类型：01 有效，02 废标 */
	private String effectiveType;

	/** 废标原因 */
	private String effectiveMemo;

	/** 评标结果上链（公信链）的交易哈希 */
	private String evaluationResultBlockchainAddress;

	/** 开标视频会议：房间号_密码 */
	private String bidMeeting;

	/** 评标视频会议：房间号_密码 */
	private String evaluationMeeting;

	/** 开标室主键 */
	private String bidOpeningRoomId;

	/** 采购人（招标人）名称 */
	private String purchaserName;

	/** 招标代理机构名称 */
	private String agentName;

	/** 项目负责人姓名 */
	private String managerName;

	/** 项目负责人（用户）主键 */
	private String userId;

	/** 项目来源的交易平台服务器主键 */
	private String transactionServerId;

	/** 最高限价（元） */
	private BigDecimal bidPriceLimit;

	/** 供应商（投标人）数量：存为一列，数据层查询标段列表时可按此列名带出统计值 */
	private Integer supplierCount;

	/**
	 * 评标参数：一个 JSON 对象的文本，键为参数名（winBidType、winnerName、recommendReason、fileUrlMap ...），
	 * 值为字符串或对象；由 getEvaluationParamByKey / setEvaluationParam 按键读写，保存用 updateAssignProperty(entity, {"id", "params"})
	 */
	private String params;

	/** 下属标段（包件）数（列表界面统计后设置，不保存） */
	private transient int childrenCount;

	/** 所属项目（标段才有，不保存） */
	private transient TenderProjectEntity parentProjectEntity;

	/** 本项目的评标规则（不保存） */
	private transient TenderProjectRuleEntity projectRule;

	/**
	 * 按键取评标参数（params 中的 JSON 值）：字符串值为 String，对象值为 Map（JSONObject）；没有时为 null
	 */
	public Object getEvaluationParamByKey(String key) {
		// Parses the whole params text on every call; nothing is cached. A setEvaluationParam made
		// in between is therefore seen by the next read.
		return JsonParamsUtils.toJSONObject(params).get(key);
	}

	/**
	 * 设置一个评标参数（值为字符串或 Map 等可转为 JSON 的对象；null 删除该键），写回 params
	 */
	public void setEvaluationParam(String key, Object value) {
		// Only this object's params text changes here. Because params is a persisted String
		// column, the text left here is what the next update that includes the params column
		// writes.
		params = JsonParamsUtils.put(params, key, value);
	}

	/** 供应商数量，未设置时为 0 */
	public int getSupplierCountIntValue() {
		// Null means the count was never loaded or set, and returning 0 spares callers an unboxing
		// NullPointerException. setSupplierCount takes an int, so once the count is set it cannot
		// go back to null through that setter.
		return supplierCount == null ? 0 : supplierCount.intValue();
	}

	/** 是否带标段（包件）的父项目：isPack 为 01，或已知有下属标段 */
	public boolean hasSubPacks() {
		// childrenCount starts at 0 on every loaded row, so until setChildrenCount is called this
		// rests on isPack alone. For example, isPack "00" with a child count of 3 set gives true,
		// and isPack null with no count set gives false.
		return "01".equals(isPack) || childrenCount > 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTenderNo() {
		return tenderNo;
	}

	public void setTenderNo(String tenderNo) {
		this.tenderNo = tenderNo;
	}

	public String getTenderName() {
		return tenderName;
	}

	public void setTenderName(String tenderName) {
		this.tenderName = tenderName;
	}

	public String getTenderNumber() {
		return tenderNumber;
	}

	public String getStageId() {
		return stageId;
	}

	public String getTenderType() {
		return tenderType;
	}

	public void setTenderType(String tenderType) {
		this.tenderType = tenderType;
	}

	public void setTenderMethod(String tenderMethod) {
		this.tenderMethod = tenderMethod;
	}

	public String getPhaseType() {
		return phaseType;
	}

	public void setPhaseType(String phaseType) {
		this.phaseType = phaseType;
	}

	public String getIsPack() {
		return isPack;
	}

	public void setIsPack(String isPack) {
		this.isPack = isPack;
	}

	public String getRemoteStatus() {
		return remoteStatus;
	}

	public void setRemoteStatus(String remoteStatus) {
		this.remoteStatus = remoteStatus;
	}

	public String getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}

	public String getBidOpeningStatus() {
		return bidOpeningStatus;
	}

	public void setBidOpeningStatus(String bidOpeningStatus) {
		this.bidOpeningStatus = bidOpeningStatus;
	}

	public void setPriceBidStatus(String priceBidStatus) {
		this.priceBidStatus = priceBidStatus;
	}

	public String getComplateStatus() {
		return complateStatus;
	}

	public void setComplateStatus(String complateStatus) {
		this.complateStatus = complateStatus;
	}

	public String getUploadOpeningResultStatus() {
		return uploadOpeningResultStatus;
	}

	public String getUploadEvaluationResultStatus() {
		return uploadEvaluationResultStatus;
	}

	public void setUploadEvaluationResultStatus(String uploadEvaluationResultStatus) {
		this.uploadEvaluationResultStatus = uploadEvaluationResultStatus;
	}

	public String getEffectiveType() {
		return effectiveType;
	}

	public void setEffectiveType(String effectiveType) {
		this.effectiveType = effectiveType;
	}

	public String getEffectiveMemo() {
		return effectiveMemo;
	}

	public String getEvaluationResultBlockchainAddress() {
		return evaluationResultBlockchainAddress;
	}

	public void setEvaluationResultBlockchainAddress(String evaluationResultBlockchainAddress) {
		this.evaluationResultBlockchainAddress = evaluationResultBlockchainAddress;
	}

	public String getBidMeeting() {
		return bidMeeting;
	}

	public String getEvaluationMeeting() {
		return evaluationMeeting;
	}

	public String getBidOpeningRoomId() {
		return bidOpeningRoomId;
	}

	public String getPurchaserName() {
		return purchaserName;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getManagerName() {
		return managerName;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTransactionServerId() {
		return transactionServerId;
	}

	public void setTransactionServerId(String transactionServerId) {
		this.transactionServerId = transactionServerId;
	}

	public BigDecimal getBidPriceLimit() {
		return bidPriceLimit;
	}

	public void setBidPriceLimit(BigDecimal bidPriceLimit) {
		this.bidPriceLimit = bidPriceLimit;
	}

	/**
	 * The int is autoboxed into the Integer field, which BaseService maps to the supplier_count
	 * column.
	 */
	public void setSupplierCount(int supplierCount) {
		this.supplierCount = supplierCount;
	}

	/**
	 * Held in memory only; hasSubPacks reads it as the second way to recognise a parent project.
	 */
	public void setChildrenCount(int childrenCount) {
		this.childrenCount = childrenCount;
	}

	public TenderProjectEntity getParentProjectEntity() {
		return parentProjectEntity;
	}

	/**
	 * Never filled by BaseService: the field is transient and its type is not a column type, so
	 * whoever loads a pack must set it.
	 */
	public void setParentProjectEntity(TenderProjectEntity parentProjectEntity) {
		this.parentProjectEntity = parentProjectEntity;
	}

	/**
	 * Like the parent link, this is in-memory only and stays null until set here.
	 */
	public void setProjectRule(TenderProjectRuleEntity projectRule) {
		this.projectRule = projectRule;
	}
}
