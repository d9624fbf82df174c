/*
 * Records one bidder's price for one price item in one round of a multi-round bid, with an
 * optional corrected price and a memo. Setters cover only the keys, round and raw price, so
 * finalBidPrice and the memo arrive only through loading. getBidPrice(BigDecimal) gives the single
 * fallback rule for the effective price.
 */
package com.gx.obe.web.entity.price;

import java.math.BigDecimal;

/**
 * 多轮报价中投标人某一轮的报价（历史报价）：一个投标人一个报价项一轮一条
 */
public class BidPriceHisResult {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键 */
	private String supplierId;

	/** 报价项主键（BidPrice） */
	private String bidPriceId;

	/** 轮次，从 1 开始 */
	private Integer bidPriceRound;

	/** 轮次名称 */
	private String roundName;

	/** 报价 */
	private BigDecimal bidPrice;

	/** 最终报价（修正后的报价），没有修正时为空 */
	private BigDecimal finalBidPrice;

	/** 报价说明 */
	private String bidPriceMemo;

	public String getSupplierId() {
		return supplierId;
	}

	public Integer getBidPriceRound() {
		return bidPriceRound;
	}

	public String getRoundName() {
		return roundName;
	}

	public BigDecimal getBidPrice() {
		return bidPrice;
	}

	/** 给出的价格（如最终报价）不为空时取它，否则取报价 */
	public BigDecimal getBidPrice(BigDecimal price) {
		// Typical use passes finalBidPrice. For example, finalBidPrice null and bidPrice 100 gives
		// 100, while finalBidPrice 95 gives 95. A null argument with a null bidPrice returns null.
		return price != null ? price : bidPrice;
	}

	public BigDecimal getFinalBidPrice() {
		return finalBidPrice;
	}

	public String getBidPriceMemo() {
		return bidPriceMemo;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	public void setBidPriceRound(Integer bidPriceRound) {
		this.bidPriceRound = bidPriceRound;
	}

	public void setRoundName(String roundName) {
		this.roundName = roundName;
	}

	public void setBidPrice(BigDecimal bidPrice) {
		this.bidPrice = bidPrice;
	}
}
