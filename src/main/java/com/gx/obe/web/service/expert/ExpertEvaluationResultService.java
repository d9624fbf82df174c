/*
 * Reads a tender's expert_evaluation_result rows, for all steps or for one step, through
 * BaseService list filters.
 */
package com.gx.obe.web.service.expert;

import com.gx.obe.web.entity.expert.ExpertEvaluationResult;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 专家对投标人在评审步骤中的评审结果（专家端写入）
 */
public class ExpertEvaluationResultService extends BaseService<ExpertEvaluationResult> {

	public ExpertEvaluationResultService() {
		super(ExpertEvaluationResult.class);
	}

	/** 项目（标段）中各专家在各步骤的评审结果 */
	public List<ExpertEvaluationResult> getAllExpertEvaluationResultList(String tenderId) {
		return list("tender_id = ?", tenderId);
	}

	/** 项目（标段）某步骤中各专家的评审结果 */
	public List<ExpertEvaluationResult> getExpertEvaluationResultList(String tenderId, String stepId) {
		// There is no order clause, so rows come back in whatever order the database returns.
		return list("tender_id = ? and step_id = ?", tenderId, stepId);
	}
}
