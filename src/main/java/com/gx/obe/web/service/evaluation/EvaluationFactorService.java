/*
 * Keeps a tender's evaluation factors as flat rows linked by parent_id, with contain_id pointing
 * at a related factor and evaluation_step_factor assigning factors to steps.
 * getAllEvaluationFactorList rebuilds the tree in memory, and the step methods filter or flatten
 * it. Weight saves push final weights down the tree, and deletes remove step links before factor
 * rows. Imports flatten trees, give every factor a new id and remap parent and contain ids before
 * inserting.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.BaseService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.BidPriceService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 项目（标段）的评标因素：一棵树（parentId 指向上级因素）；评标步骤按 evaluation_step_factor 关联因素
 */
public class EvaluationFactorService extends BaseService<EvaluationFactor> {

	/**
	 * Weights are percentages, so the product of two is divided by 100.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/**
	 * Used by importBidPriceFactor to read the tender's price items.
	 */
	private final BidPriceService bidPriceService = new BidPriceService();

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
		// The id map lets parents and contained factors be found in one pass. A factor whose
		// parent is not among the loaded rows, for example one filtered out by auditType, becomes
		// top level.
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
				// Rows come sorted by sort_no then id, so children are added to each parent in
				// that order.
				parent.addChild(factor);
			}
			if (factor.getContainId() != null) {
				// A contain id outside the loaded rows leaves the contained factor null.
				factor.setContainFactor(factorMap.get(factor.getContainId()));
			}
		}
		setLevel(topList, 1);
		return topList;
	}

	/**
	 * Depth-first: top factors get 1, their children 2, and so on.
	 */
	private void setLevel(List<EvaluationFactor> factorList, int level) {
		for (EvaluationFactor factor : factorList) {
			factor.setLevel(level);
			if (factor.getChildFactorList() != null) {
				setLevel(factor.getChildFactorList(), level + 1);
			}
		}
	}

	/**
	 * 可分配给某评标步骤的因素树（同 getAllEvaluationFactorList）：去掉已分配给其他步骤的因素，
	 * 有下级因素可分配的上级因素留下
	 * @param tenderId 项目（标段）
	 * @param auditType 审查类型
	 * @param stepId 步骤，为空（新步骤）时去掉已分配给任何步骤的因素
	 */
	public List<EvaluationFactor> getFactorListOfEvaluationStep(String tenderId, String auditType, String stepId) {
		List<Object> assignedIds;
		if (stepId == null) {
			assignedIds = queryColumn("select factor_id from evaluation_step_factor where tender_id = ?", tenderId);
		} else {
			// When a step is given, its own links are excluded, so factors already on that step
			// stay offered.
			assignedIds = queryColumn("select factor_id from evaluation_step_factor where tender_id = ? and step_id <> ?",
					tenderId, stepId);
		}
		List<EvaluationFactor> topList = getAllEvaluationFactorList(tenderId, auditType);
		removeAssigned(topList, new HashSet<Object>(assignedIds));
		return topList;
	}

	/** 去掉已分配的因素（其下级因素都已分配或没有下级因素时），返回是否还有留下的 */
	private boolean removeAssigned(List<EvaluationFactor> factorList, Set<Object> assignedIds) {
		// Children are pruned first. A factor is then dropped only if it is assigned and none of
		// its children remain: a parent P with assigned child A and free child B keeps P and B,
		// while an assigned P whose children are all assigned goes.
		factorList.removeIf(factor -> {
			boolean hasChild = factor.getChildFactorList() != null && removeAssigned(factor.getChildFactorList(), assignedIds);
			return !hasChild && assignedIds.contains(factor.getId());
		});
		// An emptied list returns false, which the caller reads as no children left.
		return !factorList.isEmpty();
	}

	/** 同级因素（上级为 parentId，为空时为顶级）中最大的排序号，没有时为 0 */
	public int getMaxEvaluationFactorSortNo(String tenderId, String auditType, String parentId) {
		Object max;
		// A null parentId uses "is null", since "= ?" bound to null matches nothing.
		if (parentId == null) {
			max = queryValue("select max(sort_no) from evaluation_factor where tender_id = ? and audit_type = ?"
					+ " and parent_id is null", tenderId, auditType);
		} else {
			max = queryValue("select max(sort_no) from evaluation_factor where tender_id = ? and audit_type = ?"
					+ " and parent_id = ?", tenderId, auditType, parentId);
		}
		// max over no rows is null, which falls to 0, so importBidPriceFactor numbers the first
		// new sibling 1.
		return max instanceof Number number ? number.intValue() : 0;
	}

	/**
	 * 同级因素
	 * @param parentId 上级因素，为空时为顶级因素
	 * @param auditTypes 审查类型，为空时不限
	 */
	public List<EvaluationFactor> findTenderAndParentId(String tenderId, String parentId, String[] auditTypes) {
		List<Object> params = new ArrayList<Object>();
		params.add(tenderId);
		StringBuilder where = new StringBuilder("tender_id = ?");
		if (parentId == null) {
			where.append(" and parent_id is null");
		} else {
			where.append(" and parent_id = ?");
			params.add(parentId);
		}
		// One marker is added per audit type, with the values appended after tenderId and
		// parentId; List.of rejects null elements, so auditTypes may not contain null.
		if (auditTypes != null) {
			where.append(" and audit_type in (").append(placeholders(auditTypes.length)).append(")");
			params.addAll(List.of(auditTypes));
		}
		return list(where.append(" order by sort_no, id").toString(), params.toArray());
	}

	/** 按主键取因素 */
	public List<EvaluationFactor> findIds(List<String> idList) {
		// An empty list returns at once rather than building "id in ()".
		if (idList.isEmpty()) {
			return new ArrayList<EvaluationFactor>();
		}
		return list("id in (" + placeholders(idList.size()) + ") order by sort_no, id", idList.toArray());
	}

	/** 清单评审（03）中某类型的因素（如 10 商务指标），没有时为 null */
	public EvaluationFactor getBillFactoryByType(String tenderId, String factorType) {
		return get("tender_id = ? and audit_type = '03' and factor_type = ? order by sort_no, id", tenderId, factorType);
	}

	/** 项目（标段）的因素个数 */
	public int getFactorCountByTenderId(String tenderId) {
		Object count = queryValue("select count(*) from evaluation_factor where tender_id = ?", tenderId);
		return count instanceof Number number ? number.intValue() : 0;
	}

	/** 项目（标段）的因素主键，auditType 为空时为全部 */
	public List<String> getFactorIdList(String tenderId, String auditType) {
		List<Object> ids;
		if (auditType == null) {
			ids = queryColumn("select id from evaluation_factor where tender_id = ?", tenderId);
		} else {
			ids = queryColumn("select id from evaluation_factor where tender_id = ? and audit_type = ?", tenderId, auditType);
		}
		List<String> idList = new ArrayList<String>();
		for (Object id : ids) {
			idList.add((String) id);
		}
		return idList;
	}

	/** 新增一个因素 */
	public boolean insert(EvaluationFactor factor) {
		return insertEntity(factor);
	}

	/** 批量新增，全部成功时为 true */
	public boolean batchSave(List<EvaluationFactor> factorList) {
		// True only when insertAll reports every row inserted.
		return insertAll(factorList) == factorList.size();
	}

	/** 批量只更新指定的属性，全部成功时为 true */
	public boolean batchUpdateProperty(List<EvaluationFactor> list, String[] properties) {
		return updatePropertyAll(list, properties) == list.size();
	}

	/** 保存符合性审查因素（没有主键时新增），成功时返回该因素，失败时为 null */
	public EvaluationFactor saveOrUpdateComplianceEvaluationFactor(EvaluationFactor factor) {
		return saveOrUpdateReturn(factor);
	}

	/**
	 * 保存评分（价格）因素（没有主键时新增）：按上级因素的最终比重算出本因素的最终比重；
	 * 改了比重时再重算各级下级因素的最终比重
	 * @return 成功时返回该因素，失败时为 null
	 */
	public EvaluationFactor saveEvaluationFactor(EvaluationFactor factor, boolean changeWeight) {
		// The parent's final weight comes from the stored row. A parentId with no row leaves the
		// factor's own weight as its final weight.
		EvaluationFactor parent = factor.getParentId() == null ? null : findById(factor.getParentId());
		// A weight of 40 under a parent with final weight 50 gives 40 × 50 / 100 = 20.
		factor.setFactorFinalWeight(finalWeight(factor.getFactorWeight(), parent == null ? null : parent.getFactorFinalWeight()));
		if (!saveOrUpdate(factor)) {
			return null;
		}
		// Without changeWeight, children keep their stored final weights.
		if (changeWeight) {
			updateChildFinalWeight(factor);
		}
		return factor;
	}

	/** 重算各级下级因素的最终比重 */
	private void updateChildFinalWeight(EvaluationFactor parent) {
		// Each child is written with only factorFinalWeight, computed from the parent's new value,
		// and then its own children are handled the same way, one query per node.
		for (EvaluationFactor child : list("parent_id = ?", parent.getId())) {
			child.setFactorFinalWeight(finalWeight(child.getFactorWeight(), parent.getFactorFinalWeight()));
			updateAssignProperty(child, new String[] { "factorFinalWeight" });
			updateChildFinalWeight(child);
		}
	}

	/** 最终比重：本因素的比重乘上级的最终比重（%），有一个为空时取另一个 */
	private static BigDecimal finalWeight(BigDecimal weight, BigDecimal parentFinalWeight) {
		// When one side is null the other is returned; both null gives null.
		if (weight == null || parentFinalWeight == null) {
			return weight == null ? parentFinalWeight : weight;
		}
		return BigDecimalUtils.div(BigDecimalUtils.mul(weight, parentFinalWeight), HUNDRED);
	}

	/** 保存清单评审的商务指标（没有主键时新增），最终比重即其比重 */
	public boolean saveBusinessFactor(TenderProjectEntity tenderProject, EvaluationFactor factor) {
		// The project's bidPriceLimit is written only if the factor save succeeds, since &&
		// short-circuits.
		factor.setTenderId(tenderProject.getId());
		factor.setFactorFinalWeight(factor.getFactorWeight());
		// 合理均价类方法把限价 B 放在项目上，随因素一起保存
		return saveOrUpdate(factor) && new TenderProjectService().updateAssignProperty(tenderProject, new String[] { "bidPriceLimit" });
	}

	/**
	 * 交换两个因素的排序号（只改数据库，调用者自己交换两个对象的排序号）
	 */
	public boolean changeEvaluationFactorSortNo(EvaluationFactor factor, EvaluationFactor targetFactor) {
		// The second update runs only if the first changed a row.
		return execute("update evaluation_factor set sort_no = ? where id = ?", targetFactor.getSortNo(), factor.getId()) > 0
				&& execute("update evaluation_factor set sort_no = ? where id = ?", factor.getSortNo(), targetFactor.getId()) > 0;
	}

	/**
	 * 删除一个因素及其各级下级因素、与之绑定的因素（factorType 02），以及它们与评标步骤的关联
	 * @return 删除的因素个数
	 */
	public int deleteEvaluationFactor(EvaluationFactor factor) {
		// Collects the factor and every descendant depth-first, then adds the type 02 factors
		// whose contain_id is among them; a factor with two children and one bound factor gives
		// four ids.
		List<Object> ids = new ArrayList<Object>();
		addSubTreeIds(factor.getId(), ids);
		ids.addAll(queryColumn("select id from evaluation_factor where factor_type = '02' and contain_id in ("
				+ placeholders(ids.size()) + ")", ids.toArray()));
		String in = " in (" + placeholders(ids.size()) + ")";
		execute("delete from evaluation_step_factor where factor_id" + in, ids.toArray());
		// Step links are deleted first. The count is floored at 0, so a failed delete reports no
		// factors deleted.
		return Math.max(execute("delete from evaluation_factor where id" + in, ids.toArray()), 0);
	}

	private void addSubTreeIds(String id, List<Object> ids) {
		ids.add(id);
		for (Object childId : queryColumn("select id from evaluation_factor where parent_id = ?", id)) {
			addSubTreeIds((String) childId, ids);
		}
	}

	/** 删除项目（标段）某审查类型的全部因素及其与评标步骤的关联 */
	public boolean delEvaluationFactorByType(String tenderId, String auditType) {
		// The link delete must run first, because its subquery finds the tender's factors only
		// while they still exist.
		execute("delete from evaluation_step_factor where factor_id in"
				+ " (select id from evaluation_factor where tender_id = ? and audit_type = ?)", tenderId, auditType);
		return execute("delete from evaluation_factor where tender_id = ? and audit_type = ?", tenderId, auditType) >= 0;
	}

	/** 删除项目（标段）的全部因素及其与评标步骤的关联 */
	public boolean delAllEvaluationFactor(String tenderId) {
		// The link delete's result is not checked; only the factor delete decides the return
		// value.
		execute("delete from evaluation_step_factor where tender_id = ?", tenderId);
		return execute("delete from evaluation_factor where tender_id = ?", tenderId) >= 0;
	}

	/**
	 * 保存从招标（投标）文件解析的因素：先删除项目原有的因素，再新增
	 * @param factorList 解析出的全部因素（各级因素平铺，已有主键、上级因素主键）
	 * @return 新增的个数
	 */
	public int saveDownloadEvaluationFactor(String tenderId, List<EvaluationFactor> factorList) {
		// Ids and parent ids are inserted as given; only the tender key is set on each factor.
		delAllEvaluationFactor(tenderId);
		for (EvaluationFactor factor : factorList) {
			factor.setTenderId(tenderId);
		}
		return insertAll(factorList);
	}

	/**
	 * 把其他项目（或指标文件）的因素导入项目：各级因素连同关联因素都换成新主键，上级、关联因素的主键随之换成新的
	 * @param complianceFactorList 符合性审查的顶级因素（下级因素挂在 childFactorList 中），可为 null，下同
	 * @param detailFactorList 详细评审（含信用）的顶级因素
	 * @param priceFactorList 价格的顶级因素
	 * @param billFactorList 清单评审的顶级因素
	 * @return 全部新增成功时为 true
	 */
	public boolean importEvaluationFactor(String tenderId, List<EvaluationFactor> complianceFactorList,
			List<EvaluationFactor> detailFactorList, List<EvaluationFactor> priceFactorList,
			List<EvaluationFactor> billFactorList) {
		List<EvaluationFactor> allList = new ArrayList<EvaluationFactor>();
		// Null lists are skipped. Each factor, its contained factor and all its descendants are
		// gathered into one flat list.
		for (List<EvaluationFactor> factorList : Arrays.asList(complianceFactorList, detailFactorList, priceFactorList,
				billFactorList)) {
			if (factorList != null) {
				addWithChildren(factorList, allList);
			}
		}
		// Every factor gets a fresh id, and old ids map to new ones so the next pass can remap
		// references.
		Map<String, String> newIdMap = new HashMap<String, String>();
		for (EvaluationFactor factor : allList) {
			String newId = UuidUtils.getUUID();
			if (factor.getId() != null) {
				newIdMap.put(factor.getId(), newId);
			}
			factor.setId(newId);
		}
		for (EvaluationFactor factor : allList) {
			// Old parent p1 becoming n1 changes a child's parentId from p1 to n1. A parent or
			// contain id not among the imported factors maps to null, so that factor becomes top
			// level or loses its link.
			factor.setParentId(factor.getParentId() == null ? null : newIdMap.get(factor.getParentId()));
			factor.setContainId(factor.getContainId() == null ? null : newIdMap.get(factor.getContainId()));
			// The passed factor objects are changed in place.
			factor.setTenderId(tenderId);
		}
		return insertAll(allList) == allList.size();
	}

	private void addWithChildren(List<EvaluationFactor> factorList, List<EvaluationFactor> allList) {
		for (EvaluationFactor factor : factorList) {
			// contains uses equals, so a contained factor that is also in a tree is added once.
			if (!allList.contains(factor)) {
				allList.add(factor);
			}
			// A contained factor is added, but its own children are not walked.
			if (factor.getContainFactor() != null && !allList.contains(factor.getContainFactor())) {
				allList.add(factor.getContainFactor());
			}
			if (factor.getChildFactorList() != null) {
				addWithChildren(factor.getChildFactorList(), allList);
			}
		}
	}

	/**
	 * 按项目的报价项生成价格因素（已有价格因素的报价项跳过）：选中顶级因素时生成为其下级因素，
	 * 选中下级因素时生成为其同级因素，未选中时为顶级因素
	 * @return 生成的个数
	 */
	public int importBidPriceFactor(String tenderId, EvaluationFactor selectFactor) {
		String parentId = null;
		if (selectFactor != null) {
			// A selected top factor becomes the parent; a selected child gives its own parent, so
			// the new factors become its siblings.
			parentId = selectFactor.getParentId() != null ? selectFactor.getParentId() : selectFactor.getId();
		}
		// Codes already used by any price factor of the tender, under any parent, are skipped.
		List<Object> existCodes = queryColumn("select bid_price_code from evaluation_factor where tender_id = ?"
				+ " and audit_type = '02' and bid_price_code is not null", tenderId);
		// Numbering continues after the siblings' highest sort number: with 3 already taken, new
		// factors get 4, 5 and so on. A failed insert still uses up its number.
		int sortNo = getMaxEvaluationFactorSortNo(tenderId, "02", parentId);
		int count = 0;
		for (BidPrice bidPrice : bidPriceService.getBidPriceFactorList(tenderId)) {
			if (existCodes.contains(bidPrice.getBidPriceCode())) {
				continue;
			}
			EvaluationFactor factor = new EvaluationFactor();
			factor.setTenderId(tenderId);
			factor.setParentId(parentId);
			factor.setFactorName(bidPrice.getBidPriceName());
			factor.setFactorCode(bidPrice.getBidPriceCode());
			factor.setBidPriceCode(bidPrice.getBidPriceCode());
			factor.setAuditType("02");
			factor.setObjective("00");
			factor.setSortNo(++sortNo);
			count += insertEntity(factor) ? 1 : 0;
		}
		return count;
	}

	/**
	 * 评标步骤的因素（evaluation_step_factor 关联的），按因素树的先后排成一列
	 * @param removeTopOnly 是否去掉有下级因素的上级因素，只留评审的末级因素
	 */
	public List<EvaluationFactor> getEvaluationStepFactorList(String tenderId, EvaluationStep evaluationStep, boolean removeTopOnly) {
		Set<Object> stepFactorIds = new HashSet<Object>(queryColumn(
				"select factor_id from evaluation_step_factor where tender_id = ? and step_id = ?", tenderId, evaluationStep.getId()));
		List<EvaluationFactor> factorList = new ArrayList<EvaluationFactor>();
		// The whole tree of all audit types is walked in pre-order, so the result follows tree
		// order rather than link order.
		addStepFactors(getAllEvaluationFactorList(tenderId, null), stepFactorIds, removeTopOnly, factorList);
		return factorList;
	}

	private void addStepFactors(List<EvaluationFactor> treeList, Set<Object> stepFactorIds, boolean removeTopOnly,
			List<EvaluationFactor> factorList) {
		for (EvaluationFactor factor : treeList) {
			boolean hasChild = factor.getChildFactorList() != null && !factor.getChildFactorList().isEmpty();
			// A linked parent with children is left out when removeTopOnly is set. Children are
			// visited whether or not their parent is linked.
			if (stepFactorIds.contains(factor.getId()) && !(removeTopOnly && hasChild)) {
				factorList.add(factor);
			}
			if (hasChild) {
				addStepFactors(factor.getChildFactorList(), stepFactorIds, removeTopOnly, factorList);
			}
		}
	}
}
