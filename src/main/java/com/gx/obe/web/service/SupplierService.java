package com.gx.obe.web.service;

import com.gx.obe.web.entity.Supplier;

import java.util.List;

/**
 * 项目（标段）的供应商（投标人）
 */
public class SupplierService extends BaseService<Supplier> {

	public SupplierService() {
		super(Supplier.class);
	}

	/** 项目（标段）的投标人 */
	public List<Supplier> getSupplierList(String tenderId) {
		return list("tender_id = ? order by supplier_name", tenderId);
	}

	/**
	 * 批量保存：已有的投标人只更新给出的属性，没有的新增
	 * @return 保存成功的条数
	 */
	public int batchSaveOrUpdate(List<Supplier> supplierList, String[] properties) {
		int count = 0;
		for (Supplier supplier : supplierList) {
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
}
