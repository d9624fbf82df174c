/*
 * Holds one node of a bill-of-quantities tree as plain fields; the tree exists only through
 * parentId links, and the class stores quantities and prices without computing or checking any of
 * them.
 */
package com.gx.obe.web.entity.boq;

import java.math.BigDecimal;

/**
 * 工程量清单的一个节点：从招标文件或投标人的工程量清单文件（bill.xml）解析，
 * 按 parentId 组成一棵树：工程项目 &gt; 单位工程 &gt; 分部工程 &gt; 清单项
 */
public class ConstructProjectDetail {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键，招标文件的清单为空 */
	private String supplierId;

	/** 上级节点主键，工程项目为空 */
	private String parentId;

	/** 节点类型：00 工程项目，01 单位工程，02 分部工程，03 清单项 */
	private String nodeType;

	/** 编码（清单项为项目编码） */
	private String code;

	/** 名称 */
	private String name;

	/** 项目特征 */
	private String feature;

	/** 计量单位 */
	private String unit;

	/** 工程量 */
	private BigDecimal quantity;

	/** 综合单价 */
	private BigDecimal unitPrice;

	/** 合价（工程项目、单位工程、分部工程为其汇总金额） */
	private BigDecimal totalPrice;

	/** 排序号（在同一个文件中的顺序） */
	private Integer sortNo;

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

	/**
	 * Nodes from the tender document and from each bidder share one tenderId; this field is what
	 * separates their lists.
	 */
	public String getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	/**
	 * No child list is kept here; callers rebuild the tree by matching parentId to id, with a null
	 * parentId marking the project root.
	 */
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	/**
	 * Stored as given: for quantity 2 and unit price 10.50 nothing here sets 21.00, and the
	 * rolled-up amounts of upper nodes are likewise supplied by the caller.
	 */
	public BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	/**
	 * Boxed, so it may be null; ordering within one file relies on it.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
}
