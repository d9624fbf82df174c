package com.gx.obe.common.widget.listener;

import com.gx.obe.web.entity.tender.TenderProjectEntity;

/**
 * 选择标包的通知：在标包列表中点击标包名称或“进入”时调用
 */
public interface SelectionTenderPackListener {

	/**
	 * @param tenderPack 选中的标包（带所属项目）
	 */
	public void selectPack(TenderProjectEntity tenderPack);
}
