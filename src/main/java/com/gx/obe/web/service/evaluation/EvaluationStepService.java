/*
 * Manages a tender's evaluation steps, ordered by sort_no, and the rows tied to them by step_id.
 * deleteEvaluationStep removes a step's dependent rows, then the step, then closes the gap in sort
 * numbers; changeEvaluationStepSortNo swaps two steps' numbers. saveEvaluationStepAndFactors works
 * out a step's score and weight from the chosen factors, saves the step, then rewrites its factor
 * links and designated experts. Several methods chain separate execute calls, and only some of
 * their results decide the return value.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.business.entity.EvaluationStepFactor;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.service.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目（标段）的评标步骤；步骤评审的因素在 evaluation_step_factor，指定的参评专家在 evaluation_step_expert
 */
public class EvaluationStepService extends BaseService<EvaluationStep> {

	/** 删除步骤时一起删除的、按 step_id 挂在步骤下的数据 */
	private static final String[] STEP_TABLES = { "evaluation_step_factor", "evaluation_step_expert",
			"expert_evaluation_step", "evaluation_group" };

	/**
	 * Used for the batch inserts of factor links in createEvaluationSteps and
	 * saveEvaluationStepAndFactors.
	 */
	private final EvaluationStepFactorService evaluationStepFactorService = new EvaluationStepFactorService();

	public EvaluationStepService() {
		super(EvaluationStep.class);
	}

	/** 项目（标段）的评标步骤，按排序号 */
	public List<EvaluationStep> getEvaluationStepList(String tenderId) {
		// The id gives a stable order when sort numbers tie.
		return list("tender_id = ? order by sort_no, id", tenderId);
	}

	/** 项目（标段）是否已有评标步骤 */
	public boolean isHasEvaluationStep(String tenderId) {
		Object count = queryValue("select count(*) from evaluation_step where tender_id = ?", tenderId);
		return count instanceof Number number && number.intValue() > 0;
	}

	/** 项目（标段）的评标步骤的主键 */
	public List<String> getIdByTenderIdCount(String tenderId) {
		List<String> idList = new ArrayList<String>();
		// The cast assumes the id column comes back as String.
		for (Object id : queryColumn("select id from evaluation_step where tender_id = ? order by sort_no", tenderId)) {
			idList.add((String) id);
		}
		return idList;
	}

	/** 项目（标段）中排序号为 sortNo 的评标步骤，没有时为 null */
	public EvaluationStep getEvaluationStepBySortNo(String tenderId, int sortNo) {
		return get("tender_id = ? and sort_no = ?", tenderId, sortNo);
	}

	/** 项目（标段）中某类型的评标步骤，按排序号 */
	public List<EvaluationStep> getEvaluationStepListByType(String tenderId, String stepType) {
		return list("tender_id = ? and step_type = ? order by sort_no, id", tenderId, stepType);
	}

	/** 评审某因素的步骤（有几个时先取已开始的），没有时为 null */
	public EvaluationStep getEvaluationStepByFactor(String tenderId, String factorId) {
		// step_status descending with nulls last puts the highest status code first, for example
		// '02' before '01', and steps without a status last. sort_no then breaks ties between
		// steps.
		return get("tender_id = ? and id in (select step_id from evaluation_step_factor where factor_id = ?)"
				+ " order by step_status desc nulls last, sort_no", tenderId, factorId);
	}

	/**
	 * 价格评审（06，计算评标价）或推荐中标候选人（07）步骤是否已结束：结束后评标价不能再修改
	 */
	public boolean isCompletePriceAndRecommonedStep(String tenderId) {
		// A single finished step of either type, with status '02', is enough for true.
		Object count = queryValue("select count(*) from evaluation_step where tender_id = ? and step_type in ('06', '07')"
				+ " and step_status = '02'", tenderId);
		return count instanceof Number number && number.intValue() > 0;
	}

	/** 项目（标段）的步骤中最大的排序号，没有步骤时为 0 */
	public int getMaxEvaluationStepSortNo(String tenderId) {
		Object max = queryValue("select max(sort_no) from evaluation_step where tender_id = ?", tenderId);
		// max over no rows returns SQL null, which fails the instanceof test and becomes 0.
		return max instanceof Number number ? number.intValue() : 0;
	}

	/** 是否已有专家进入该步骤评审 */
	public boolean isInEvaluationStep(String tenderId, String stepId) {
		Object count = queryValue("select count(*) from expert_evaluation_step where tender_id = ? and step_id = ?",
				tenderId, stepId);
		// Any progress row for the step counts, whatever its status.
		return count instanceof Number number && number.intValue() > 0;
	}

	/**
	 * 项目（标段）中是否已有同名的其他步骤
	 * @param stepId 当前步骤，新步骤为空
	 */
	public boolean valEvaluationStepNameExist(String tenderId, String stepId, String stepName) {
		Object count = queryValue("select count(*) from evaluation_step where tender_id = ? and step_name = ?"
				+ " and id <> ?", tenderId, stepName, stepId == null ? "" : stepId);
		return count instanceof Number number && number.intValue() > 0;
	}

	/** 交换两个步骤的排序号（数据库和两个对象） */
	public boolean changeEvaluationStepSortNo(EvaluationStep step, EvaluationStep targetStep) {
		// Both objects are swapped in memory before either write. && skips the second update when
		// the first fails.
		Integer sortNo = step.getSortNo();
		step.setSortNo(targetStep.getSortNo());
		targetStep.setSortNo(sortNo);
		return updateAssignProperty(step, new String[] { "sortNo" })
				&& updateAssignProperty(targetStep, new String[] { "sortNo" });
	}

	/**
	 * 删除一个步骤及其因素关联、指定专家、专家的进度，其后的步骤排序号减 1
	 */
	public boolean deleteEvaluationStep(EvaluationStep step) {
		// Dependent rows are deleted by step_id before the step itself.
		for (String table : STEP_TABLES) {
			execute("delete from " + table + " where step_id = ?", step.getId());
		}
		// If the step's delete fails, the dependent rows are already gone and the sort numbers are
		// left as they were.
		if (!deleteById(step.getId())) {
			return false;
		}
		// Example: deleting sortNo 2 from steps 1, 2, 3, 4 turns 3 and 4 into 2 and 3, keeping the
		// numbers contiguous.
		execute("update evaluation_step set sort_no = sort_no - 1 where tender_id = ? and sort_no > ?", step.getTenderId(),
				step.getSortNo());
		return true;
	}

	/** 删除项目（标段）的全部步骤及其因素关联、指定专家、专家的进度 */
	public boolean deleteAllEvaluationSteps(String tenderId) {
		for (String table : STEP_TABLES) {
			// Here every table in STEP_TABLES is cleared by tender_id, so each one needs that
			// column.
			execute("delete from " + table + " where tender_id = ?", tenderId);
		}
		// Only the final delete decides the result, and zero rows still returns true.
		return execute("delete from evaluation_step where tender_id = ?", tenderId) >= 0;
	}

	/**
	 * 生成项目（标段）的步骤：删除原有的全部步骤，保存新的步骤及其因素关联
	 */
	public boolean createEvaluationSteps(String tenderId, List<EvaluationStep> stepList,
			List<EvaluationStepFactor> stepFactorList) {
		// The delete's result is ignored. && skips the factor links when fewer steps were inserted
		// than given.
		deleteAllEvaluationSteps(tenderId);
		return insertAll(stepList) == stepList.size() && evaluationStepFactorService.batchSave(stepFactorList);
	}

	/**
	 * 保存手工设置的评审步骤（没有主键时新增）及其评审的因素、指定的专家：
	 * 步骤分值为所选因素（不算仅作分类的上级因素）的分值之和，比重为有比重的因素按比重折算的分值之和
	 * @param factorList 所选因素（含所选因素的上级因素）
	 * @param factorWeightList 有比重的所选因素的主键
	 * @param expertUserIdList 参评专家为指定专家（03）时专家的用户主键
	 * @return 成功时返回该步骤，失败时为 null
	 */
	public EvaluationStep saveEvaluationStepAndFactors(EvaluationStep step, List<EvaluationFactor> factorList,
			List<String> factorWeightList, List<String> expertUserIdList) {
		// Both stay null when no factor is counted.
		BigDecimal score = null;
		BigDecimal weight = null;
		for (EvaluationFactor factor : factorList) {
			EvaluationFactor parent = factor.getParentFactor();
			// Skips factors of score type "-1", which only group other factors. Also skips factors
			// whose parent is chosen and is scored, so points are not counted twice. Example: if
			// parent P (10) and children A (4) and B (6) are all chosen, only P counts, giving 10.
			// If P is "-1", A and B count instead, also giving 10. contains relies on
			// EvaluationFactor's equals.
			if ("-1".equals(factor.getScoreType()) || (parent != null && factorList.contains(parent)
					&& !"-1".equals(parent.getScoreType()))) {
				continue;
			}
			score = BigDecimalUtils.add(score, factor.getFactorScore());
			if (factorWeightList.contains(factor.getId())) {
				// The weight share is score times factor weight divided by 100; for example, score
				// 20 at weight 30 adds 6.
				weight = BigDecimalUtils.add(weight, BigDecimalUtils.div(
						BigDecimalUtils.mul(factor.getFactorScore(), factor.getFactorWeight()), new BigDecimal(100)));
			}
		}
		step.setScore(score);
		step.setWeight(weight);
		// The link rows below use the id of the step as saved here.
		if (!saveOrUpdate(step)) {
			return null;
		}
		// Old links are replaced, and every factor in factorList gets a link, including the
		// parents skipped from the score.
		execute("delete from evaluation_step_factor where step_id = ?", step.getId());
		List<EvaluationStepFactor> stepFactorList = new ArrayList<EvaluationStepFactor>();
		for (EvaluationFactor factor : factorList) {
			EvaluationStepFactor stepFactor = new EvaluationStepFactor();
			stepFactor.setId(UuidUtils.getUUID());
			stepFactor.setTenderId(step.getTenderId());
			stepFactor.setStepId(step.getId());
			stepFactor.setFactorId(factor.getId());
			stepFactorList.add(stepFactor);
		}
		// Designated experts are cleared for every role type but re-added only for role type 03;
		// for other types expertUserIdList is ignored.
		execute("delete from evaluation_step_expert where step_id = ?", step.getId());
		if ("03".equals(step.getRoleType())) {
			for (String userId : expertUserIdList) {
				execute("insert into evaluation_step_expert (id, tender_id, step_id, user_id) values (?, ?, ?, ?)",
						UuidUtils.getUUID(), step.getTenderId(), step.getId(), userId);
			}
		}
		// Only the factor batch decides the return value; the step and expert writes are already
		// done if it fails.
		return evaluationStepFactorService.batchSave(stepFactorList) ? step : null;
	}

	/**
	 * 清除专家组长的评审结果（更换或撤销组长时）：仅组长参评（roleType 01）的步骤中各专家的进度
	 */
	public boolean deleteExpertLeaderEvaluationStepResult(String tenderId) {
		// tenderId is bound twice, once for the outer delete and once for the subquery.
		return execute("delete from expert_evaluation_step where tender_id = ? and step_id in"
				+ " (select id from evaluation_step where tender_id = ? and role_type = '01')", tenderId, tenderId) >= 0;
	}

	/** 批量只更新指定的属性，全部成功时为 true */
	public boolean batchUpdateProperty(List<EvaluationStep> list, String[] properties) {
		// True only when updatePropertyAll reports as many rows as the list holds.
		return updatePropertyAll(list, properties) == list.size();
	}

	/**
	 * 评审小组要评审的步骤：步骤中有分给该小组（evalGroup）的评审因素
	 * @return 步骤主键
	 */
	public List<String> getEvalGroupEvalStepList(String tenderId, String evalGroup) {
		List<String> stepIdList = new ArrayList<String>();
		// distinct lists a step once even when several of its factors belong to the group.
		for (Object stepId : queryColumn("select distinct sf.step_id from evaluation_step_factor sf, evaluation_factor f"
				+ " where sf.factor_id = f.id and sf.tender_id = ? and f.eval_group = ?", tenderId, evalGroup)) {
			stepIdList.add((String) stepId);
		}
		return stepIdList;
	}
}
