/*
 * Loads a tender's suppliers and attaches each one's opening result. On that it builds the list of
 * successfully opened suppliers and the subset still taking part at a given evaluation step.
 * Opening results are fetched in one query and matched in memory by supplier id. Saving uses the
 * same exists-then-update-or-insert pattern as the opening result service.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目（标段）的供应商（投标人）
 */
public class SupplierService extends BaseService<Supplier> {

	/**
	 * Owned instance used to fetch the opening results that are attached to suppliers.
	 */
	private final SupplierOpeningResultService supplierOpeningResultService = new SupplierOpeningResultService();

	public SupplierService() {
		super(Supplier.class);
	}

	/** 项目（标段）的投标人：按排序号，未排序的在后，再按名称 */
	public List<Supplier> getSupplierList(String tenderId) {
		return list("tender_id = ? order by sort_no nulls last, supplier_name", tenderId);
	}

	/** 项目（标段）的全部投标人，同 getSupplierList */
	public List<Supplier> getAllSupplierList(String tenderId) {
		return getSupplierList(tenderId);
	}

	/**
	 * 参加开标的投标人：项目（标段）的全部投标人，各带开标结果（getSupplierOpeningResult），
	 * 还没有开标结果的带一个新的（没有主键，保存时新增）
	 */
	public List<Supplier> getSupplierOpenBidList(String tenderId) {
		List<Supplier> supplierList = getSupplierList(tenderId);
		// If several results share a supplier id, the last one read wins.
		Map<String, SupplierOpeningResult> resultMap = new HashMap<String, SupplierOpeningResult>();
		for (SupplierOpeningResult result : supplierOpeningResultService.getSupplierOpeningResultListByTenderId(tenderId)) {
			resultMap.put(result.getSupplierId(), result);
		}
		for (Supplier supplier : supplierList) {
			SupplierOpeningResult result = resultMap.get(supplier.getId());
			// A supplier with no stored result gets a fresh, unsaved one carrying the tender and
			// supplier ids, so callers never see a null result.
			if (result == null) {
				result = new SupplierOpeningResult();
				result.setTenderId(tenderId);
				result.setSupplierId(supplier.getId());
			}
			supplier.setSupplierOpeningResult(result);
		}
		return supplierList;
	}

	/** 修正评标价的投标人：项目（标段）的全部投标人，各带开标结果，同 getSupplierOpenBidList */
	public List<Supplier> getSupplierOpenbidAndEvaluateResultList(String tenderId) {
		return getSupplierOpenBidList(tenderId);
	}

	/** 开标成功的投标人：已开标（01）且未撤销的投标人，各带开标结果 */
	public List<Supplier> getOpenBidSuccessSupplier(String tenderId) {
		List<Supplier> supplierList = new ArrayList<Supplier>();
		for (Supplier supplier : getSupplierOpenBidList(tenderId)) {
			SupplierOpeningResult result = supplier.getSupplierOpeningResult();
			// Both checks put the constant first. A null opening status therefore fails the opened
			// check, and a null revoke status passes the not-revoked check.
			if ("01".equals(result.getBidOpeningStatus()) && !"01".equals(result.getRevokeStatus())) {
				supplierList.add(supplier);
			}
		}
		return supplierList;
	}

	/**
	 * 批量保存：已有的投标人只更新给出的属性，没有的新增
	 * @return 保存成功的条数
	 */
	public int batchSaveOrUpdate(List<Supplier> supplierList, String[] properties) {
		int count = 0;
		for (Supplier supplier : supplierList) {
			// A null id skips the existence query and leads straight to insert; a found id gets a
			// partial update of the given properties.
			Object exist = supplier.getId() == null ? null
					: queryValue("select count(*) from supplier where id = ?", supplier.getId());
			if (exist instanceof Number number && number.intValue() > 0) {
				count += updateAssignProperty(supplier, properties) ? 1 : 0;
			} else {
				count += insertEntity(supplier) ? 1 : 0;
			}
		}
		return count;
	}

	/** 批量只更新指定的属性，返回更新成功的条数 */
	public int batchUpdateProperty(List<Supplier> supplierList, String[] properties) {
		return updatePropertyAll(supplierList, properties);
	}

	/** 参加某评标步骤的投标人：开标成功的投标人中，去掉在此前步骤（排序号更小）评审不合格（02）的 */
	public List<Supplier> getEvaluationStepSupplierList(String tenderId, EvaluationStep evaluationStep) {
		// Collects the ids of suppliers marked '02' in any step whose sort number is below this
		// step's; null sort numbers on either side count as 0. For example, current step 3
		// excludes failures from steps 1 and 2 but not from step 3 itself, while a step without a
		// sort number excludes only failures from steps numbered below 0.
		List<Object> failedIds = queryColumn("select r.supplier_id from supplier_evaluation_step r join evaluation_step s on s.id = r.step_id"
				+ " where r.tender_id = ? and r.accessment = '02' and coalesce(s.sort_no, 0) < ?", tenderId,
				evaluationStep.getSortNo() != null ? evaluationStep.getSortNo() : 0);
		List<Supplier> supplierList = getOpenBidSuccessSupplier(tenderId);
		// Removal works on the new list built by getOpenBidSuccessSupplier.
		supplierList.removeIf(supplier -> failedIds.contains(supplier.getId()));
		return supplierList;
	}
}
