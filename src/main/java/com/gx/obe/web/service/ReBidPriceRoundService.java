/*
 * Lists the re-bid rounds of a tender and computes the highest round number found in either the
 * round table or the price history.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.BidPriceRound;

import java.util.List;

/**
 * 多轮报价（再次报价）的轮次
 */
public class ReBidPriceRoundService extends BaseService<BidPriceRound> {

	public ReBidPriceRoundService() {
		super(BidPriceRound.class);
	}

	/** 项目（标段）的各轮，按轮次 */
	public List<BidPriceRound> getBidPriceRoundList(String tenderId) {
		return list("tender_id = ? order by round_no", tenderId);
	}

	/** 报价的最大轮次：各轮与投标人各轮报价（历史报价）中最大的轮次，没有时为 0 */
	public int getMaxRound(String tenderId) {
		// Each max is coalesced to 0 before greatest, so an empty table does not make the result
		// null. For example, rounds up to 2 and history up to 3 give 3.
		Object round = queryValue("select greatest(coalesce((select max(round_no) from bid_price_round where tender_id = ?), 0),"
				+ " coalesce((select max(bid_price_round) from bid_price_his_result where tender_id = ?), 0))", tenderId, tenderId);
		// A null or non-numeric result falls back to 0.
		return round instanceof Number number ? number.intValue() : 0;
	}
}
