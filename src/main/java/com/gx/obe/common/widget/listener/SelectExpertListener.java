package com.gx.obe.common.widget.listener;

import com.gx.obe.web.entity.expert.Expert;

import java.util.List;

/**
 * 选择专家后的通知（SelectStepExpertDialog 确定时调用）
 */
public interface SelectExpertListener {

	/**
	 * 选定的专家
	 * @param expertList 选定的专家，带用户信息
	 */
	public void setExpertList(List<Expert> expertList);
}
