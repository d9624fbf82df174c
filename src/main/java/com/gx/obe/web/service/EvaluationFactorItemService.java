/*
 * Bulk-inserts suppliers' response items and deletes all items of a tender in one statement.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.EvaluationFactorItem;

import java.util.List;

/**
 * 投标人对评审指标的响应项（从评标响应文件解析）
 */
public class EvaluationFactorItemService extends BaseService<EvaluationFactorItem> {

	public EvaluationFactorItemService() {
		super(EvaluationFactorItem.class);
	}

	/** 批量新增，返回成功的条数 */
	public int batchSave(List<EvaluationFactorItem> list) {
		return insertAll(list);
	}

	/** 删除项目（标段）中各投标人的响应项 */
	public boolean deleteByTenderId(String tenderId) {
		// Succeeds on any non-negative execute result, so deleting zero rows still returns true.
		return execute("delete from evaluation_factor_item where tender_id = ?", tenderId) >= 0;
	}
}
