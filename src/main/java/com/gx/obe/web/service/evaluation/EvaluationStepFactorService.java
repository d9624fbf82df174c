/*
 * Data access for the links between evaluation steps and the factors they review, in the
 * evaluation_step_factor table, built on the generic BaseService queries.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.business.entity.EvaluationStepFactor;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 评标步骤与评审因素的关系
 */
public class EvaluationStepFactorService extends BaseService<EvaluationStepFactor> {

	public EvaluationStepFactorService() {
		super(EvaluationStepFactor.class);
	}

	/** 步骤评审的因素的主键 */
	public List<Object> getFactorIdLsitByStepId(String stepId) {
		// Returns only the factor_id column of each link row for the step; an unknown step gives
		// whatever queryColumn returns for no rows.
		return queryColumn("select factor_id from evaluation_step_factor where step_id = ?", stepId);
	}

	/** 项目（标段）全部步骤与因素的关系 */
	public List<EvaluationStepFactor> getStepFactorList(String tenderId) {
		return list("tender_id = ?", tenderId);
	}

	/** 批量新增，全部成功时为 true */
	public boolean batchSave(List<EvaluationStepFactor> list) {
		// Reports success only when insertAll's returned count equals the number of entities
		// passed in, so a partial insert gives false.
		return insertAll(list) == list.size();
	}
}
