package com.gx.obe.web.service.evaluation;

import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.service.BaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目（标段）的评标因素：一棵树（parentId 指向上级因素）
 */
public class EvaluationFactorService extends BaseService<EvaluationFactor> {

	public EvaluationFactorService() {
		super(EvaluationFactor.class);
	}

	/**
	 * 项目（标段）的评标因素树：返回顶级因素，下级因素挂在 childFactorList 中，同级按排序号；
	 * 设好层级（顶级为 1）、上级因素和关联因素
	 * @param tenderId 项目（标段）
	 * @param auditType 审查类型（00 符合性审查，01 详细评审，02 价格，03 清单，04 信用），为空时为全部
	 */
	public List<EvaluationFactor> getAllEvaluationFactorList(String tenderId, String auditType) {
		List<EvaluationFactor> factorList;
		if (auditType == null) {
			factorList = list("tender_id = ? order by sort_no, id", tenderId);
		} else {
			factorList = list("tender_id = ? and audit_type = ? order by sort_no, id", tenderId, auditType);
		}
		Map<String, EvaluationFactor> factorMap = new HashMap<String, EvaluationFactor>();
		for (EvaluationFactor factor : factorList) {
			factorMap.put(factor.getId(), factor);
		}
		List<EvaluationFactor> topList = new ArrayList<EvaluationFactor>();
		for (EvaluationFactor factor : factorList) {
			EvaluationFactor parent = factor.getParentId() == null ? null : factorMap.get(factor.getParentId());
			if (parent == null) {
				topList.add(factor);
			} else {
				parent.addChild(factor);
			}
			if (factor.getContainId() != null) {
				factor.setContainFactor(factorMap.get(factor.getContainId()));
			}
		}
		setLevel(topList, 1);
		return topList;
	}

	private void setLevel(List<EvaluationFactor> factorList, int level) {
		for (EvaluationFactor factor : factorList) {
			factor.setLevel(level);
			if (factor.getChildFactorList() != null) {
				setLevel(factor.getChildFactorList(), level + 1);
			}
		}
	}

	/** 批量只更新指定的属性，全部成功时为 true */
	public boolean batchUpdateProperty(List<EvaluationFactor> list, String[] properties) {
		return updatePropertyAll(list, properties) == list.size();
	}
}
