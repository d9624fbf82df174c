package com.gx.obe.web.service.evaluation;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 项目（标段）的评标步骤
 */
public class EvaluationStepService extends BaseService<EvaluationStep> {

	public EvaluationStepService() {
		super(EvaluationStep.class);
	}

	/** 项目（标段）的评标步骤，按排序号 */
	public List<EvaluationStep> getEvaluationStepList(String tenderId) {
		return list("tender_id = ? order by sort_no, id", tenderId);
	}

	/** 项目（标段）是否已有评标步骤 */
	public boolean isHasEvaluationStep(String tenderId) {
		Object count = queryValue("select count(*) from evaluation_step where tender_id = ?", tenderId);
		return count instanceof Number number && number.intValue() > 0;
	}

	/** 项目（标段）中排序号为 sortNo 的评标步骤，没有时为 null */
	public EvaluationStep getEvaluationStepBySortNo(String tenderId, int sortNo) {
		return get("tender_id = ? and sort_no = ?", tenderId, sortNo);
	}

	/** 项目（标段）中某类型的评标步骤，按排序号 */
	public List<EvaluationStep> getEvaluationStepListByType(String tenderId, String stepType) {
		return list("tender_id = ? and step_type = ? order by sort_no, id", tenderId, stepType);
	}

	/**
	 * 清除专家组长的评审结果（更换或撤销组长时）：仅组长参评（roleType 01）的步骤中各专家的进度
	 */
	public boolean deleteExpertLeaderEvaluationStepResult(String tenderId) {
		return execute("delete from expert_evaluation_step where tender_id = ? and step_id in"
				+ " (select id from evaluation_step where tender_id = ? and role_type = '01')", tenderId, tenderId) >= 0;
	}

	/** 批量只更新指定的属性，全部成功时为 true */
	public boolean batchUpdateProperty(List<EvaluationStep> list, String[] properties) {
		return updatePropertyAll(list, properties) == list.size();
	}
}
