/*
 * Holds one bidder of a tender. The persistent fields have plain getters and setters, except the
 * name, whose getter can mask it. Four transient fields carry display state and attached results,
 * and Java serialization skips them. setAnonymous changes only the view: getSupplierName then
 * returns 投标人 plus the index, while the stored name stays as it was.
 */
package com.gx.obe.web.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 项目（标段）的投标人（供应商）
 */
public class Supplier {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 供应商名称 */
	private String supplierName;

	/** 统一社会信用代码（组织机构代码） */
	private String orgCode;

	/** 交易平台上的单位主键 */
	private String orgId;

	/** 联系人 */
	private String linker;

	/** 联系人身份证号 */
	private String idCard;

	/** 联系电话 */
	private String linkerTel;

	/** 地址 */
	private String address;

	/** 邮编 */
	private String zipcode;

	/** 备注 */
	private String memo;

	/** 签到（创建投标）时间，未签到为空 */
	private Date signTime;

	/** 投标保证金（元） */
	private BigDecimal bidBond;

	/** 标书费（元） */
	private BigDecimal tenderFee;

	/** 排序号（唱标等处投标人的顺序，批量排序时设置），未排序时为空 */
	private Integer sortNo;

	/** 是否匿名显示（不保存） */
	private transient boolean anonymous;

	/** 匿名显示时的序号（不保存） */
	private transient int anonymousIndex;

	/** 开标结果（不保存，由 SupplierService 的开标查询带出） */
	private transient SupplierOpeningResult supplierOpeningResult;

	/** 评标结果（不保存，评（废）标意见页面带出） */
	private transient SupplierEvaluationResult supplierEvaluationResult;

	/**
	 * 设置是否匿名显示：匿名时 getSupplierName 返回“投标人”加序号，保存的名称不变
	 */
	public void setAnonymous(boolean anonymous, int index) {
		// Both values are always set together; while anonymous is false the index is ignored.
		this.anonymous = anonymous;
		this.anonymousIndex = index;
	}

	/** 供应商名称，匿名显示时为“投标人”加序号 */
	public String getSupplierName() {
		// For example, setAnonymous(true, 3) gives 投标人3; with anonymity off, the stored name is
		// returned, which may be null.
		return anonymous ? "投标人" + anonymousIndex : supplierName;
	}

	/**
	 * Writes the real name even while the bidder is shown anonymously, because the mask is applied
	 * only when reading.
	 */
	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getLinker() {
		return linker;
	}

	public void setLinker(String linker) {
		this.linker = linker;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getLinkerTel() {
		return linkerTel;
	}

	public void setLinkerTel(String linkerTel) {
		this.linkerTel = linkerTel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Date getSignTime() {
		return signTime;
	}

	public void setSignTime(Date signTime) {
		this.signTime = signTime;
	}

	/**
	 * The money amounts are BigDecimal and stay null until set.
	 */
	public BigDecimal getBidBond() {
		return bidBond;
	}

	public void setBidBond(BigDecimal bidBond) {
		this.bidBond = bidBond;
	}

	public BigDecimal getTenderFee() {
		return tenderFee;
	}

	public void setTenderFee(BigDecimal tenderFee) {
		this.tenderFee = tenderFee;
	}

	/**
	 * The value is transient and only present once a caller attaches it, so a newly built or
	 * Java-deserialized Supplier returns null here.
	 */
	public SupplierOpeningResult getSupplierOpeningResult() {
		return supplierOpeningResult;
	}

	public void setSupplierOpeningResult(SupplierOpeningResult supplierOpeningResult) {
		this.supplierOpeningResult = supplierOpeningResult;
	}

	/**
	 * An Integer rather than an int, so callers must handle null for bidders that have not been
	 * ordered.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	/**
	 * Like the opening result, this is transient and null until a caller attaches it.
	 */
	public SupplierEvaluationResult getSupplierEvaluationResult() {
		return supplierEvaluationResult;
	}

	public void setSupplierEvaluationResult(SupplierEvaluationResult supplierEvaluationResult) {
		this.supplierEvaluationResult = supplierEvaluationResult;
	}
}
