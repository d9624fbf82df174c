/*
 * Reads and saves itemised bid prices. While saving, it copies each supplier's currency and price
 * unit from its items onto that supplier's overall opening result, which is then persisted through
 * a separate SupplierOpeningResultService. The save optionally wipes the tender's existing items
 * first, then writes the items, then the opening results. The outcome is true only if every step
 * succeeded.
 */
package com.gx.obe.web.service;

import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPriceResult;

import java.util.List;

/**
 * 投标人的分项报价：一个投标人一个报价项一条
 */
public class BidPriceResultService extends BaseService<BidPriceResult> {

	/**
	 * Owned instance, used here only to persist the opening results in saveSubBidPriceResult.
	 */
	private final SupplierOpeningResultService supplierOpeningResultService = new SupplierOpeningResultService();

	public BidPriceResultService() {
		super(BidPriceResult.class);
	}

	/**
	 * 项目（标段）的分项报价
	 * @param supplierId 投标人，为空时为全部投标人的
	 */
	public List<BidPriceResult> getBidPriceResultList(String tenderId, String supplierId) {
		if (supplierId == null) {
			return list("tender_id = ?", tenderId);
		}
		return list("tender_id = ? and supplier_id = ?", tenderId, supplierId);
	}

	/**
	 * 保存唱标结果：各投标人的分项报价（没有主键的新增），以及各投标人的开标结果（总报价），
	 * 开标结果的币种、报价单位取该投标人分项报价的
	 * @param deleteOld 为 true 时先删除项目（标段）原有的分项报价
	 * @return 全部保存成功时为 true
	 */
	public boolean saveSubBidPriceResult(String tenderId, List<SupplierOpeningResult> supplierOpeningResultList,
			List<BidPriceResult> bidPriceResultList, boolean deleteOld) {
		// A failed delete returns before any item or opening result is written.
		if (deleteOld && execute("delete from bid_price_result where tender_id = ?", tenderId) < 0) {
			return false;
		}
		boolean success = saveOrUpdateAll(bidPriceResultList) == bidPriceResultList.size();
		for (SupplierOpeningResult supplierOpeningResult : supplierOpeningResultList) {
			for (BidPriceResult bidPriceResult : bidPriceResultList) {
				// The first item of the same supplier that has a non-empty currency code supplies
				// both currency and unit. For example, items A without a currency and B with one
				// leave the result with B's currency and unit.
				if (supplierOpeningResult.getSupplierId().equals(bidPriceResult.getSupplierId())
						&& StringUtils.isNotEmpty(bidPriceResult.getCurrencyCode())) {
					supplierOpeningResult.setCurrencyCode(bidPriceResult.getCurrencyCode());
					supplierOpeningResult.setPriceUnit(bidPriceResult.getPriceUnit());
					break;
				}
			}
			// success sits on the right of &&, so every remaining opening result is still saved
			// after an earlier failure.
			success = supplierOpeningResultService.saveOrUpdate(supplierOpeningResult) && success;
		}
		return success;
	}

	/** 批量只更新指定的属性，全部成功时为 true */
	public boolean batchUpdateProperty(List<BidPriceResult> bidPriceResultList, String[] properties) {
		return updatePropertyAll(bidPriceResultList, properties) == bidPriceResultList.size();
	}
}
