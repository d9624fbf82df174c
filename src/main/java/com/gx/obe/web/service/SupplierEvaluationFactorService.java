/*
 * Reads, bulk-inserts and deletes suppliers' responses to evaluation factors for a tender.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.SupplierEvaluationFactor;

import java.util.List;

/**
 * 投标人对评审指标的响应（从评标响应文件解析）
 */
public class SupplierEvaluationFactorService extends BaseService<SupplierEvaluationFactor> {

	public SupplierEvaluationFactorService() {
		super(SupplierEvaluationFactor.class);
	}

	/** 项目（标段）中各投标人对指标的响应 */
	public List<SupplierEvaluationFactor> getEntityListByTenderId(String tenderId) {
		// Rows are grouped by supplier, and within each supplier ordered by factor sort number.
		return list("tender_id = ? order by supplier_id, sort_no", tenderId);
	}

	/** 批量新增，返回成功的条数 */
	public int batchSave(List<SupplierEvaluationFactor> list) {
		return insertAll(list);
	}

	/** 删除项目（标段）中各投标人对指标的响应 */
	public boolean deleteByTenderId(String tenderId) {
		// Any non-negative execute result is success, including when nothing was deleted.
		return execute("delete from supplier_evaluation_factor where tender_id = ?", tenderId) >= 0;
	}
}
