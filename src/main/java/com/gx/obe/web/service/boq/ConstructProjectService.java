/*
 * Deletes and bulk-inserts bill-of-quantities rows for a tender: all of them, one supplier's set,
 * or the tender document's set.
 */
package com.gx.obe.web.service.boq;

import com.gx.obe.web.entity.boq.ConstructProjectDetail;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 工程量清单：招标文件与投标人的工程量清单解析出的节点
 */
public class ConstructProjectService extends BaseService<ConstructProjectDetail> {

	public ConstructProjectService() {
		super(ConstructProjectDetail.class);
	}

	/**
	 * 删除项目（标段）的全部清单数据
	 * @return 删除的条数
	 */
	public int deleteAllConstructProjectDetail(String tenderId) {
		// Returns execute's raw result, so a negative value from a failed delete reaches the
		// caller.
		return execute("delete from construct_project_detail where tender_id = ?", tenderId);
	}

	/**
	 * 删除一个清单文件的数据
	 * @param supplierId 投标人主键，为空时是招标文件的清单
	 * @return 删除的条数
	 */
	public int deleteConstructProjectDetail(String tenderId, String supplierId) {
		if (supplierId == null) {
			// "is null" is needed because "supplier_id = ?" bound to null never matches in SQL.
			return execute("delete from construct_project_detail where tender_id = ? and supplier_id is null", tenderId);
		}
		return execute("delete from construct_project_detail where tender_id = ? and supplier_id = ?", tenderId, supplierId);
	}

	/**
	 * 批量新增
	 * @return 新增成功的条数
	 */
	public int batchSave(List<ConstructProjectDetail> detailList) {
		return insertAll(detailList);
	}
}
