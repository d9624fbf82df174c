package com.gx.obe.web.listener;

import com.gx.obe.web.entity.tender.TenderProjectEntity;

/**
 * 项目（标段）保存后的通知：新建、编辑项目的对话框保存后调用，列表据此刷新
 */
public interface TenderProjectListener {

	/**
	 * 项目已保存
	 * @param tenderProject 保存后的项目，未保存时为 null
	 */
	public void updateTenderProject(TenderProjectEntity tenderProject);
}
