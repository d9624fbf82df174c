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

	/** 批量只更新指定的属性，全部成功时为 true */
	public boolean batchUpdateProperty(List<EvaluationStep> list, String[] properties) {
		return updatePropertyAll(list, properties) == list.size();
	}
}
