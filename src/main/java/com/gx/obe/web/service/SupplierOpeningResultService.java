/*
 * Reads a tender's opening results and saves them row by row. For each row it chooses between a
 * partial update and a full insert by checking whether the id already exists in the table.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.SupplierOpeningResult;

import java.util.List;

/**
 * 投标人的开标结果：一个投标人在项目（标段）中一条
 */
public class SupplierOpeningResultService extends BaseService<SupplierOpeningResult> {

	public SupplierOpeningResultService() {
		super(SupplierOpeningResult.class);
	}

	/** 投标人在项目（标段）中的开标结果，没有时为 null */
	public SupplierOpeningResult getSupplierOpeningResult(String tenderId, String supplierId) {
		return get("tender_id = ? and supplier_id = ?", tenderId, supplierId);
	}

	/** 项目（标段）中各投标人的开标结果 */
	public List<SupplierOpeningResult> getSupplierOpeningResultListByTenderId(String tenderId) {
		return list("tender_id = ?", tenderId);
	}

	/** 新增一条开标结果 */
	public boolean insert(SupplierOpeningResult supplierOpeningResult) {
		return insertEntity(supplierOpeningResult);
	}

	/**
	 * 批量保存：已有的开标结果只更新给出的属性，没有的（主键为空或表中没有）新增
	 * @return 保存成功的条数
	 */
	public int batchSaveOrUpdate(List<SupplierOpeningResult> supplierOpeningResultList, String[] properties) {
		int count = 0;
		for (SupplierOpeningResult supplierOpeningResult : supplierOpeningResultList) {
			// A null id skips the lookup; exist stays null, fails the Number test below and leads
			// to an insert.
			Object exist = supplierOpeningResult.getId() == null ? null
					: queryValue("select count(*) from supplier_opening_result where id = ?", supplierOpeningResult.getId());
			// Only rows whose id is found get updateAssignProperty with the given properties; the
			// rest are inserted in full. For example, one existing row and two new ones, all
			// succeeding, return 3.
			if (exist instanceof Number number && number.intValue() > 0) {
				count += updateAssignProperty(supplierOpeningResult, properties) ? 1 : 0;
			} else {
				count += insertEntity(supplierOpeningResult) ? 1 : 0;
			}
		}
		return count;
	}
}
