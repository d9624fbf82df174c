/*
 * Lists a tender's price items in sort order and inserts them one at a time or in bulk through the
 * base service.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.price.BidPrice;

import java.util.List;

/**
 * 项目（标段）的报价项（开标一览表的列）
 */
public class BidPriceService extends BaseService<BidPrice> {

	public BidPriceService() {
		super(BidPrice.class);
	}

	/** 项目（标段）的全部报价项，按排序号 */
	public List<BidPrice> getTenderBidPriceList(String tenderId) {
		// id as the second key keeps the order stable when sort numbers tie.
		return list("tender_id = ? order by sort_no, id", tenderId);
	}

	/** 可作为价格因素的报价项（报价类型 01 投标价格），按排序号 */
	public List<BidPrice> getBidPriceFactorList(String tenderId) {
		return list("tender_id = ? and bid_price_type = '01' order by sort_no, id", tenderId);
	}

	/** 新增一个报价项 */
	public boolean insert(BidPrice bidPrice) {
		return insertEntity(bidPrice);
	}

	/**
	 * 保存从招标文件解析的报价项（开标一览表，项目还没有报价项时）
	 * @return 全部新增成功时为 true
	 */
	public boolean batchSaveResolverBidPriceTable(List<BidPrice> bidPriceList) {
		// True only when the inserted count equals the list size, so an empty list yields true.
		return insertAll(bidPriceList) == bidPriceList.size();
	}
}
