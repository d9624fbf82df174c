/*
 * Describes one price column of a tender's opening sheet, keyed by tender and by bidPriceCode,
 * with its type, total-inclusion flag, unit and display order. It is a plain bean: each value is
 * kept exactly as set or loaded, and no method checks or derives anything.
 */
package com.gx.obe.web.entity.price;

/**
 * 项目（标段）的报价项（开标一览表中的一列，如投标总价、分项报价）：唱标时按报价项录入各投标人的报价，
 * 价格因素按报价项编码（bidPriceCode）取报价
 */
public class BidPrice {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 报价项编码 */
	private String bidPriceCode;

	/** 报价项名称 */
	private String bidPriceName;

	/** 报价类型：01 投标价格（可作为价格因素的报价） */
	private String bidPriceType;

	/** 是否计入投标总价：01 计入 */
	private String joinTotal;

	/** 价格单位（元、万元） */
	private String priceUnit;

	/** 排序号 */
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

	public String getBidPriceCode() {
		return bidPriceCode;
	}

	public void setBidPriceCode(String bidPriceCode) {
		this.bidPriceCode = bidPriceCode;
	}

	public String getBidPriceName() {
		return bidPriceName;
	}

	public void setBidPriceName(String bidPriceName) {
		this.bidPriceName = bidPriceName;
	}

	public void setBidPriceType(String bidPriceType) {
		this.bidPriceType = bidPriceType;
	}

	/** 报价类型（即 bidPriceType）：01 投标价格 */
	public String getPriceType() {
		// There is no getBidPriceType, so callers read the type through this name. BaseService
		// maps columns from field names, not getters, so the stored column stays bid_price_type
		// whatever this getter is called.
		return bidPriceType;
	}

	public String getJoinTotal() {
		return joinTotal;
	}

	public void setJoinTotal(String joinTotal) {
		this.joinTotal = joinTotal;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
}
