/*
 * Reads and replaces a tender's rejection clauses, kept in list order through sort_no.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.web.entity.evaluation.BidRegulations;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 项目（标段）的否决条款
 */
public class BidRegulationsService extends BaseService<BidRegulations> {

	public BidRegulationsService() {
		super(BidRegulations.class);
	}

	/** 项目（标段）的否决条款，按排序号 */
	public List<BidRegulations> getBidRegulationsList(String tenderId) {
		return list("tender_id = ? order by sort_no", tenderId);
	}

	/**
	 * 用 contentList 替换项目（标段）的全部否决条款，按其先后排序
	 * @param tenderId 项目（标段）主键
	 * @param contentList 条款内容
	 * @return 是否全部保存成功
	 */
	public boolean saveBidRegulations(String tenderId, List<String> contentList) {
		// Old clauses go first; an empty list just clears them and returns true.
		if (execute("delete from bid_regulations where tender_id = ?", tenderId) < 0) {
			return false;
		}
		int sortNo = 0;
		for (String content : contentList) {
			BidRegulations bidRegulations = new BidRegulations();
			bidRegulations.setTenderId(tenderId);
			bidRegulations.setContent(content);
			// Sort numbers run 1, 2, 3 in list order. The first failed insert stops the loop,
			// leaving the earlier clauses saved and the old ones gone.
			bidRegulations.setSortNo(++sortNo);
			if (!insertEntity(bidRegulations)) {
				return false;
			}
		}
		return true;
	}
}
