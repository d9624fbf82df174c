/*
 * Builds, without saving, the default price rows for a tender's opening summary. The tender's type
 * picks a built-in default, a bidPriceTable.<type> setting may replace it, and each
 * comma-separated name:flag item becomes one BidPrice numbered from 1. All rows share the price
 * unit from the tender's rule.
 */
package com.gx.tools.utils;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;

import java.util.ArrayList;
import java.util.List;

/**
 * 开标一览表的预设报价项：项目（标段）还没有报价项时，按项目类型预设。
 * 预设写成“报价项名称:是否计入总价(01 计入,00 不计入)”，以逗号分隔；
 * 系统配置 bidPriceTable.项目类型 可改写，没有配置时建设工程（01、04）预设投标报价与安全文明施工费，其他类型不预设
 */
public class BidPriceUtils {

	/** 建设工程的预设 */
	private static final String CONSTRUCTION_BID_PRICE_TABLE = "投标报价:01,安全文明施工费:00";

	/**
	 * 项目（标段）的预设报价项（未保存），编码为“项目编号_序号”
	 * @param tenderId 项目（标段）主键
	 * @param tenderNo 项目（标段）编号
	 * @return 没有预设时为空集合
	 */
	public static List<BidPrice> getBidPriceTable(String tenderId, String tenderNo) {
		List<BidPrice> bidPriceList = new ArrayList<BidPrice>();
		TenderProjectEntity tenderProject = new TenderProjectService().findById(tenderId);
		if (tenderProject == null) {
			return bidPriceList;
		}
		String tenderType = tenderProject.getTenderType();
		// Types 01 and 04 default to the construction table; any other type defaults to empty, so
		// without a setting no rows are made.
		String defaultTable = "01".equals(tenderType) || "04".equals(tenderType) ? CONSTRUCTION_BID_PRICE_TABLE : "";
		String table = PropertiesUtils.getProperty("bidPriceTable." + tenderType, defaultTable).trim();
		if (table.length() == 0) {
			return bidPriceList;
		}
		TenderProjectRuleEntity projectRule = new ProjectRuleService().getProjectRule(tenderId);
		String priceUnit = projectRule == null ? new TenderProjectRuleEntity().getPriceUnitUseDefault()
				: projectRule.getPriceUnitUseDefault();
		int sortNo = 1;
		// Example: "投标报价:01,安全文明施工费:00" with tenderNo T1 gives T1_1 with joinTotal 01 and T1_2
		// with joinTotal 00; an item with no colon, such as "材料费", gets 01 and counts in the
		// total.
		for (String item : table.split(",")) {
			String[] nameAndJoinTotal = item.split(":");
			BidPrice bidPrice = new BidPrice();
			bidPrice.setId(UuidUtils.getUUID());
			bidPrice.setTenderId(tenderId);
			bidPrice.setBidPriceCode(tenderNo + "_" + sortNo);
			bidPrice.setBidPriceName(nameAndJoinTotal[0].trim());
			bidPrice.setBidPriceType("01");
			bidPrice.setJoinTotal(nameAndJoinTotal.length > 1 ? nameAndJoinTotal[1].trim() : "01");
			bidPrice.setPriceUnit(priceUnit);
			// sortNo is incremented only after the code on the same row has used it, so the code
			// suffix and the sort number match.
			bidPrice.setSortNo(sortNo++);
			bidPriceList.add(bidPrice);
		}
		return bidPriceList;
	}
}
