package com.gx.obe.management.composite;

import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

import java.util.List;

public interface IBidPriceResultTable {

	/**
	 * 刷新评标结果存储
	 * @param tendeProject - 招标项目
	 * @param tenderProjectRule - 招标规则
	 * @param supplierList - 投标供应商
	 * @param bidPriceList - 投标报价单（修正前）
	 */
	void refreshBidPriceResult(TenderProjectEntity tendeProject, TenderProjectRuleEntity tenderProjectRule,
			List<Supplier> supplierList, List<BidPrice> bidPriceList, boolean isViewStage);

	/**
	 * 保存评标存储结果
	 */
	boolean saveBidPriceResult();

	/**
	 * 导入开标报价单
	 */
	void importBidPrice();
}
