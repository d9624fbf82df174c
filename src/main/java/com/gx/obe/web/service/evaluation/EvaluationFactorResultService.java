/*
 * Reads experts' per-factor results for one supplier in one step, and replaces a whole step's
 * results with a new list.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.web.entity.EvaluationFactorResult;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 专家对投标人各评审因素的评审结果（专家端写入）
 */
public class EvaluationFactorResultService extends BaseService<EvaluationFactorResult> {

	public EvaluationFactorResultService() {
		super(EvaluationFactorResult.class);
	}

	/**
	 * 专家对投标人在某步骤中各因素的评审结果
	 * @param userId 专家的用户主键，为空时不限专家（步骤由操作员评审时）
	 */
	public List<EvaluationFactorResult> getExpertEvaluationFactorResult(String tenderId, String stepId, String userId,
			String supplierId) {
		if (userId == null) {
			// With no userId, every user's results for that supplier and step are returned.
			return list("tender_id = ? and step_id = ? and supplier_id = ?", tenderId, stepId, supplierId);
		}
		return list("tender_id = ? and step_id = ? and user_id = ? and supplier_id = ?", tenderId, stepId, userId,
				supplierId);
	}

	/** 保存操作员在某步骤中各因素的评审结果：先删去该步骤已有的结果，返回是否全部保存 */
	public boolean saveStepFactorResult(String tenderId, String stepId, List<EvaluationFactorResult> list) {
		// The delete covers every user and supplier in the step, and its result is not checked; an
		// empty list clears the step and returns true.
		execute("delete from evaluation_factor_result where tender_id = ? and step_id = ?", tenderId, stepId);
		return insertAll(list) == list.size();
	}
}
