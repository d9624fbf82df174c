/*
 * Holds one bidder's opening result and formats its prices for display. The helpers fall back in
 * steps: getBidPrice(price) takes the given price or else the bid price, and getPriceUnitCN takes
 * the stored unit or else the given default. The WithUnit methods pass both results to MoneyUtils.
 * The three per-part bid statuses have setters but no getters.
 */
package com.gx.obe.web.entity;

import com.gx.obe.components.core.util.MoneyUtils;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 投标人的开标结果：一个投标人在项目（标段）中一条。唱标时录入报价（有分项报价时为计入总价的分项之和），
 * 评标价为换算汇率、修正后参与评审的价格。金额都以“元”保存
 */
public class SupplierOpeningResult {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键 */
	private String supplierId;

	/** 投标报价 */
	private BigDecimal bidPrice;

	/** 最终报价（修正后的报价），没有修正时同投标报价 */
	private BigDecimal finalBidPrice;

	/** 评标价 */
	private BigDecimal evaluationPrice;

	/** 报价币种代码，如 CNY */
	private String currencyCode;

	/** 报价单位：元、万元 */
	private String priceUnit;

	/** 开标状态：01 已开标 */
	private String bidOpeningStatus;

	/** 开标时间 */
	private Date bidOpeningTime;

	/** 价格标开标状态：01 已开标 */
	private String priceBidStatus;

	/** 商务标开标状态：01 已开标 */
	private String businessBidStatus;

	/** 技术标开标状态：01 已开标 */
	private String technologyBidStatus;

	/** 撤销（作废）状态：00 未撤销，01 已撤销 */
	private String revokeStatus;

	/** 评标价的修正原因 */
	private String modifyReason;

	/** 给出的价格（如最终报价）不为空时取它，否则取投标报价 */
	public BigDecimal getBidPrice(BigDecimal price) {
		// Passing finalBidPrice gives the corrected price when there is one: a bid of 100 with a
		// null final price gives 100, and a final price of 95 gives 95.
		return price != null ? price : bidPrice;
	}

	/** 报价单位，未设置时为给出的单位 */
	public String getPriceUnitCN(String defaultPriceUnit) {
		// A blank unit such as " " counts as unset, so the default is used.
		return priceUnit == null || priceUnit.trim().length() == 0 ? defaultPriceUnit : priceUnit;
	}

	/** 投标报价按报价单位（未设置时为给出的单位）显示，带单位 */
	public String getBidPriceWithUnit(String defaultPriceUnit) {
		// For the unit, a stored priceUnit of 万元 with a default of 元 passes 万元 to MoneyUtils, and
		// a blank stored unit passes 元.
		return MoneyUtils.getMoneyWidthUnit(bidPrice, getPriceUnitCN(defaultPriceUnit));
	}

	/** 最终报价（没有时为投标报价）按报价单位（未设置时为给出的单位）显示，带单位 */
	public String getFinalBidPriceWithUnit(String defaultPriceUnit) {
		// Falls back to bidPrice when finalBidPrice is null, so a bid that was never corrected
		// shows its original price.
		return MoneyUtils.getMoneyWidthUnit(getBidPrice(finalBidPrice), getPriceUnitCN(defaultPriceUnit));
	}

	/** 评标价按给出的单位显示，不带单位 */
	public String getFormatEvaluatoinPriceByUnit(String priceUnit) {
		// The unit comes only from the argument; neither the stored priceUnit nor any default is
		// consulted.
		return MoneyUtils.getMoneyFormatByUnit(evaluationPrice, priceUnit);
	}

	/** 开标状态，同 bidOpeningStatus：01 已开标 */
	public String getOpeningStatus() {
		// An alias of getBidOpeningStatus that reads the same field.
		return bidOpeningStatus;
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

	/**
	 * This no-argument form returns the stored bid price even when finalBidPrice is set.
	 */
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

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
	}

	public String getBidOpeningStatus() {
		return bidOpeningStatus;
	}

	public void setBidOpeningStatus(String bidOpeningStatus) {
		this.bidOpeningStatus = bidOpeningStatus;
	}

	public Date getBidOpeningTime() {
		return bidOpeningTime;
	}

	public void setBidOpeningTime(Date bidOpeningTime) {
		this.bidOpeningTime = bidOpeningTime;
	}

	public void setPriceBidStatus(String priceBidStatus) {
		this.priceBidStatus = priceBidStatus;
	}

	public void setBusinessBidStatus(String businessBidStatus) {
		this.businessBidStatus = businessBidStatus;
	}

	public void setTechnologyBidStatus(String technologyBidStatus) {
		this.technologyBidStatus = technologyBidStatus;
	}

	/**
	 * Status codes are text such as "00" or "01", so compare them with equals.
	 */
	public String getRevokeStatus() {
		return revokeStatus;
	}

	public void setRevokeStatus(String revokeStatus) {
		this.revokeStatus = revokeStatus;
	}

	public String getModifyReason() {
		return modifyReason;
	}

	public void setModifyReason(String modifyReason) {
		this.modifyReason = modifyReason;
	}
}
