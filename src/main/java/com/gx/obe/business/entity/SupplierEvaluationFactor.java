/*
 * A bidder's response to one evaluation indicator, matched to the project's factors by factorCode.
 * Its detail entries are kept in a list that is not saved.
 */
package com.gx.obe.business.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 投标人对评审指标的响应：从投标人的评标响应文件（pszb.xml）解析，一个投标人的一个指标一条，
 * 指标按编码与项目的评审因素对应
 */
public class SupplierEvaluationFactor {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键 */
	private String supplierId;

	/** 指标编码（同评审因素的 factorCode） */
	private String factorCode;

	/** 指标名称 */
	private String factorName;

	/** 投标人对该指标的响应说明（上传清标内容时作为该指标的意见） */
	private String opinion;

	/** 排序号 */
	private Integer sortNo;

	/** 该指标的响应项（不保存，另存为 EvaluationFactorItem） */
	private transient List<EvaluationFactorItem> evaluationFactorItemList = new ArrayList<EvaluationFactorItem>();

	public void setId(String id) {
		this.id = id;
	}

	public String getTenderId() {
		return tenderId;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	/**
	 * Matching against the tender's evaluation factors uses this code, so it must equal the
	 * factor's factorCode exactly.
	 */
	public String getFactorCode() {
		return factorCode;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

	public void setFactorName(String factorName) {
		this.factorName = factorName;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this object's entries. The list
	 * starts empty, never null, and is left out of Java serialization because it is transient.
	 */
	public List<EvaluationFactorItem> getEvaluationFactorItemList() {
		return evaluationFactorItemList;
	}
}
