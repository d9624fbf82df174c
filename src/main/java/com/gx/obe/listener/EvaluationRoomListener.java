package com.gx.obe.listener;

import com.gx.obe.web.entity.tender.TenderProjectEntity;

/**
 * 会审室中的页面（我的标包、本标进度）：切换标包或点“刷新”时重新加载
 */
public interface EvaluationRoomListener {

	/**
	 * @param tenderProjectEntity 当前的项目（标包）
	 */
	public void refresh(TenderProjectEntity tenderProjectEntity);
}
