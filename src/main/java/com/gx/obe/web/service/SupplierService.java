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
}
