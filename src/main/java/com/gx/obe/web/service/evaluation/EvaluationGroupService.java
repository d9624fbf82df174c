/*
 * Reads and writes the evaluation_group rows that assign, within one step, each supplier's group
 * type to an expert user. All reads and writes go through the inherited BaseService helpers.
 * getGroupTypeMapSupplierMap nests all of a tender's rows by supplier, then by group type.
 * saveEvaluationGroupList replaces a step's rows wholesale, deleting before it inserts, so callers
 * must pass the full set for that step.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.evaluation.EvaluationGroup;
import com.gx.obe.web.service.BaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评审分组：分组评审的步骤中各投标人的商务、技术、价格部分由哪位专家评审
 */
public class EvaluationGroupService extends BaseService<EvaluationGroup> {

	public EvaluationGroupService() {
		super(EvaluationGroup.class);
	}

	/**
	 * 项目（标段）的评审分组，按投标人、分组类型排好：键为投标人主键，值的键为分组类型（01 商务，02 技术，03 价格）
	 */
	public Map<String, Map<String, EvaluationGroup>> getGroupTypeMapSupplierMap(String tenderId) {
		Map<String, Map<String, EvaluationGroup>> supplierMap = new HashMap<String, Map<String, EvaluationGroup>>();
		List<EvaluationGroup> groupList = list("tender_id = ?", tenderId);
		for (EvaluationGroup group : groupList) {
			// computeIfAbsent creates the inner map the first time a supplier appears. A later row
			// with the same supplier and group type overwrites the earlier one, so only the last
			// one read is kept.
			supplierMap.computeIfAbsent(group.getSupplierId(), key -> new HashMap<String, EvaluationGroup>())
					.put(group.getGroupType(), group);
		}
		return supplierMap;
	}

	/** 专家在某步骤中是否分到了评审分组 */
	public boolean isHasEvaluationGroupByUserId(String tenderId, String userId, String stepId) {
		Object count = queryValue("select count(*) from evaluation_group where tender_id = ? and user_id = ? and step_id = ?",
				tenderId, userId, stepId);
		// The pattern match turns a null or non-numeric result into false instead of throwing.
		return count instanceof Number number && number.intValue() > 0;
	}

	/** 删除项目（标段）的评审分组 */
	public boolean deleteByTenderId(String tenderId) {
		// Deleting zero rows still counts as success; only a negative result from execute gives
		// false.
		return execute("delete from evaluation_group where tender_id = ?", tenderId) >= 0;
	}

	/** 某步骤的评审分组 */
	public List<EvaluationGroup> getEvaluationGroupListByStepId(String stepId) {
		return list("step_id = ?", stepId);
	}

	/**
	 * 保存某步骤的评审分组：删除该步骤原有的分组，再逐条新增
	 * @param groupList 每条为 { 投标人主键, 分组类型, 专家的用户主键 }
	 */
	public boolean saveEvaluationGroupList(String tenderId, String stepId, List<String[]> groupList) {
		execute("delete from evaluation_group where step_id = ?", stepId);
		int count = 0;
		for (String[] group : groupList) {
			// Each array must hold at least three items, in the order supplier, group type, user.
			// A fresh UUID keys every row.
			count += execute("insert into evaluation_group (id, tender_id, step_id, supplier_id, group_type, user_id)"
					+ " values (?, ?, ?, ?, ?, ?)", UuidUtils.getUUID(), tenderId, stepId, group[0], group[1], group[2]);
		}
		// Only the inserts are counted, not the earlier delete. An empty list returns true after
		// clearing all of the step's rows.
		return count == groupList.size();
	}
}
