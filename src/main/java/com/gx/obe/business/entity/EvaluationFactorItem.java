/*
 * Data holder for one entry of a bidder's response to an evaluation indicator. Only setters are
 * declared, so code here can fill it but cannot read it back.
 */
package com.gx.obe.business.entity;

/**
 * 投标人对某个评审指标的一项响应内容（如响应的条目及其在投标文件中的页码），随 SupplierEvaluationFactor 从评标响应文件解析
 */
public class EvaluationFactorItem {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键 */
	private String supplierId;

	/** 指标编码（同评审因素的 factorCode） */
	private String factorCode;

	/** 响应项名称 */
	private String itemName;

	/** 响应内容 */
	private String itemContent;

	/** 在投标文件中的页码 */
	private String pageNumber;

	/** 排序号 */
	private Integer sortNo;

	public void setId(String id) {
		this.id = id;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemContent(String itemContent) {
		this.itemContent = itemContent;
	}

	/**
	 * Kept as text, so a page reference need not be a single number.
	 */
	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
}
