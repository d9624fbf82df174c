/*
 * Reads and clears the per-round price history of a tender. Each read picks one of two where
 * clauses, so a null bidPriceId widens the query to every price item of the tender instead of
 * binding a value.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.price.BidPriceHisResult;

import java.util.List;

/**
 * 多轮报价中投标人各轮的报价（历史报价）
 */
public class BidPriceHisResultService extends BaseService<BidPriceHisResult> {

	public BidPriceHisResultService() {
		super(BidPriceHisResult.class);
	}

	/**
	 * 某一轮各投标人的报价
	 * @param bidPriceId 报价项，为空时不限
	 */
	public List<BidPriceHisResult> getBidPriceHisResultList(String tenderId, String bidPriceId, int round) {
		if (bidPriceId == null) {
			return list("tender_id = ? and bid_price_round = ?", tenderId, round);
		}
		return list("tender_id = ? and bid_price_id = ? and bid_price_round = ?", tenderId, bidPriceId, round);
	}

	/**
	 * 某投标人各轮的报价，按轮次
	 * @param bidPriceId 报价项，为空时不限
	 */
	public List<BidPriceHisResult> getBidPriceHisResultList(String tenderId, String bidPriceId, String supplierId) {
		if (bidPriceId == null) {
			// Ordering by round gives one supplier's bids from the first round to the last.
			return list("tender_id = ? and supplier_id = ? order by bid_price_round", tenderId, supplierId);
		}
		return list("tender_id = ? and bid_price_id = ? and supplier_id = ? order by bid_price_round", tenderId,
				bidPriceId, supplierId);
	}

	/** 删除项目（标段）的全部历史报价（删除多轮报价步骤时） */
	public boolean deleteBidPrcieByTenderId(String tenderId) {
		// Any non-negative execute result counts as success, including when zero rows were
		// deleted.
		return execute("delete from bid_price_his_result where tender_id = ?", tenderId) >= 0;
	}
}
