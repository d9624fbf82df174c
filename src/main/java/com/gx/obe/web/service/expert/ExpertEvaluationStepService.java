/*
 * Reads and writes expert_evaluation_step rows, which record each expert's status, apply status
 * and start time within a tender's steps. saveOrUpdateNoEmpty inserts when no row has the given
 * id, and otherwise writes only the properties the caller filled in. rebackExpertEvaluationStep
 * resets the status for one expert of a step, or for all of them.
 */
package com.gx.obe.web.service.expert;

import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.web.service.BaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * 专家在评标步骤中的进度
 */
public class ExpertEvaluationStepService extends BaseService<ExpertEvaluationStep> {

	public ExpertEvaluationStepService() {
		super(ExpertEvaluationStep.class);
	}

	/** 专家在项目（标段）某步骤中的进度，没有时为 null */
	public ExpertEvaluationStep getExpertEvaluationStep(String tenderId, String stepId, String userId) {
		return get("tender_id = ? and step_id = ? and user_id = ?", tenderId, stepId, userId);
	}

	/** 专家在项目（标段）各步骤中的进度 */
	public List<ExpertEvaluationStep> getExpertEvaluationStepList(String tenderId, String userId) {
		return list("tender_id = ? and user_id = ?", tenderId, userId);
	}

	/**
	 * 保存：已有的记录只更新不为空的属性，没有时新增
	 */
	public boolean saveOrUpdateNoEmpty(ExpertEvaluationStep expertEvaluationStep) {
		// A null id skips the lookup and inserts; an id not found in the table also inserts.
		ExpertEvaluationStep old = expertEvaluationStep.getId() == null ? null : findById(expertEvaluationStep.getId());
		if (old == null) {
			return insertEntity(expertEvaluationStep);
		}
		List<String> properties = new ArrayList<String>();
		addIfNotEmpty(properties, "tenderId", expertEvaluationStep.getTenderId());
		addIfNotEmpty(properties, "stepId", expertEvaluationStep.getStepId());
		addIfNotEmpty(properties, "userId", expertEvaluationStep.getUserId());
		addIfNotEmpty(properties, "stepStatus", expertEvaluationStep.getStepStatus());
		addIfNotEmpty(properties, "applyStatus", expertEvaluationStep.getApplyStatus());
		addIfNotEmpty(properties, "startTime", expertEvaluationStep.getStartTime());
		// Null and "" values are left out, so they never overwrite stored data, which also means
		// no field can be cleared here. With nothing filled in, nothing is written and the method
		// returns true.
		return properties.isEmpty() || updateAssignProperty(expertEvaluationStep, properties.toArray(new String[0]));
	}

	private static void addIfNotEmpty(List<String> properties, String property, Object value) {
		// Only a String can equal "", so values of other types are checked only against null.
		if (value != null && !"".equals(value)) {
			properties.add(property);
		}
	}

	/**
	 * 重新授权：专家在该步骤的进度改为已重新授权（03），并清除其申请；userId 为空时为该步骤的全部专家
	 * @return 改了的条数，失败时为 -1
	 */
	public int rebackExpertEvaluationStep(String tenderId, String stepId, String userId) {
		String sql = "update expert_evaluation_step set step_status = '03', apply_status = null where tender_id = ? and step_id = ?";
		if (userId == null) {
			// Only a null userId means all experts; an empty string matches user_id = '' instead.
			return execute(sql, tenderId, stepId);
		}
		return execute(sql + " and user_id = ?", tenderId, stepId, userId);
	}
}
