/*
 * Reads per-step summary results of a tender and replaces one step's results by deleting and then
 * inserting.
 */
package com.gx.obe.web.service;

import com.gx.obe.business.entity.SupplierEvaluationStep;

import java.util.List;

/**
 * 投标人在各评审步骤中的汇总结果
 */
public class SupplierEvaluationStepService extends BaseService<SupplierEvaluationStep> {

	public SupplierEvaluationStepService() {
		super(SupplierEvaluationStep.class);
	}

	/** 项目（标段）中各投标人在各步骤的汇总结果 */
	public List<SupplierEvaluationStep> getSupplierEvaluationStepByTenderId(String tenderId) {
		return list("tender_id = ?", tenderId);
	}

	/** 项目（标段）中各投标人在某步骤的汇总结果 */
	public List<SupplierEvaluationStep> getSupplierEvaluationStepByTenderIdAndStepId(String tenderId, String stepId) {
		return list("tender_id = ? and step_id = ?", tenderId, stepId);
	}

	/** 保存操作员评审的步骤汇总结果：先删去该步骤已有的结果，返回是否全部保存 */
	public boolean saveStepResult(String tenderId, String stepId, List<SupplierEvaluationStep> list) {
		// The return value depends only on the insert count matching the list size. An empty list
		// clears the step's rows and returns true.
		execute("delete from supplier_evaluation_step where tender_id = ? and step_id = ?", tenderId, stepId);
		return insertAll(list) == list.size();
	}
}
