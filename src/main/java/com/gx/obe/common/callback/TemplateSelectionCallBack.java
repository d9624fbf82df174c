package com.gx.obe.common.callback;

import com.gx.obe.web.entity.tender.TenderProjectEntity;

/**
 * 选择项目（模板）的回调：项目树中选中一个项目或标段时通知调用方
 */
public interface TemplateSelectionCallBack {

	/**
	 * 选中的项目变了
	 * @param tenderProject 选中的项目或标段
	 */
	public void reflashTemplate(TenderProjectEntity tenderProject);
}
