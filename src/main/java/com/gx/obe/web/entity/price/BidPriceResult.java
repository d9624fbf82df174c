/*
 * Stores one bidder's price for one price item: the raw price, a corrected price, the evaluation
 * price before and after currency conversion, and the currency and unit of the quote. The display
 * helpers settle two fallbacks before formatting: finalBidPrice falls back to bidPrice, and a
 * blank priceUnit falls back to a unit the caller supplies, usually the rule's default. Formatting
 * itself is left to MoneyUtils, which receives the chosen amount and unit.
 */
package com.gx.obe.web.entity.price;

import com.gx.obe.components.core.util.MoneyUtils;

import java.math.BigDecimal;

/**
 * 投标人的分项报价：一个投标人一个报价项（BidPrice）一条。金额都以“元”保存；
 * 评标价为换算汇率后的价格，换算前的评标价（报价币种）保存在 evaluationPriceOriginal
 */
public class BidPriceResult {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键 */
	private String supplierId;

	/** 报价项主键（BidPrice） */
	private String bidPriceId;

	/** 报价项名称 */
	private String bidPriceName;

	/** 报价类型：01 投标价格 */
	private String bidPriceType;

	/** 是否计入投标总价：01 计入（同报价项） */
	private String joinTotal;

	/** 报价 */
	private BigDecimal bidPrice;

	/** 最终报价（修正后的报价） */
	private BigDecimal finalBidPrice;

	/** 评标价（换算汇率后） */
	private BigDecimal evaluationPrice;

	/** 换算汇率前的评标价（报价币种），没有换算过时为空 */
	private BigDecimal evaluationPriceOriginal;

	/** 报价币种代码，如 CNY */
	private String currencyCode;

	/** 报价币种名称，如 人民币 */
	private String currencyName;

	/** 报价单位：元、万元 */
	private String priceUnit;

	/** 给出的价格（如最终报价）不为空时取它，否则取报价 */
	public BigDecimal getBidPrice(BigDecimal price) {
		// Pass finalBidPrice to get the corrected price when one exists. For example,
		// finalBidPrice null and bidPrice 1200 returns 1200. Any non-null argument wins even when
		// bidPrice is set.
		return price != null ? price : bidPrice;
	}

	/** 报价单位，未设置时为给出的单位 */
	public String getPriceUnit(String defaultPriceUnit) {
		// A unit of only spaces counts as unset. For example, priceUnit " " with default "元"
		// returns "元", while priceUnit "万元" returns "万元" whatever the default is.
		return priceUnit == null || priceUnit.trim().length() == 0 ? defaultPriceUnit : priceUnit;
	}

	/** 报价按报价单位（未设置时为给出的单位）显示，带单位 */
	public String getBidPriceWithUnit(String defaultPriceUnit) {
		// Always uses the raw bidPrice, never finalBidPrice, and passes the resolved unit to
		// MoneyUtils.getMoneyWidthUnit.
		return MoneyUtils.getMoneyWidthUnit(bidPrice, getPriceUnit(defaultPriceUnit));
	}

	/** 最终报价（没有时为报价）按报价单位（未设置时为给出的单位）显示，不带单位 */
	public String getFormatFinalBidPriceByUnit(String defaultPriceUnit) {
		// Chains both fallbacks before formatting. For example, finalBidPrice null, bidPrice
		// 50000, priceUnit blank and default "万元" sends 50000 with "万元" to
		// MoneyUtils.getMoneyFormatByUnit.
		return MoneyUtils.getMoneyFormatByUnit(getBidPrice(finalBidPrice), getPriceUnit(defaultPriceUnit));
	}

	/** 是否计入投标总价，同 joinTotal：01 计入 */
	public String getToinTotal() {
		// This is the only getter for joinTotal, under this spelling. The column itself comes from
		// the field name, join_total.
		return joinTotal;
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

	public String getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	public String getBidPriceId() {
		return bidPriceId;
	}

	public void setBidPriceId(String bidPriceId) {
		this.bidPriceId = bidPriceId;
	}

	public void setBidPriceName(String bidPriceName) {
		this.bidPriceName = bidPriceName;
	}

	public void setBidPriceType(String bidPriceType) {
		this.bidPriceType = bidPriceType;
	}

	public void setJoinTotal(String joinTotal) {
		this.joinTotal = joinTotal;
	}

	public BigDecimal getBidPrice() {
		return bidPrice;
	}

	public void setBidPrice(BigDecimal bidPrice) {
		this.bidPrice = bidPrice;
	}

	public BigDecimal getFinalBidPrice() {
		return finalBidPrice;
	}

	public void setFinalBidPrice(BigDecimal finalBidPrice) {
		this.finalBidPrice = finalBidPrice;
	}

	public BigDecimal getEvaluationPrice() {
		return evaluationPrice;
	}

	public void setEvaluationPrice(BigDecimal evaluationPrice) {
		this.evaluationPrice = evaluationPrice;
	}

	public BigDecimal getEvaluationPriceOriginal() {
		return evaluationPriceOriginal;
	}

	public void setEvaluationPriceOriginal(BigDecimal evaluationPriceOriginal) {
		this.evaluationPriceOriginal = evaluationPriceOriginal;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
	}
}
