package com.gx.obe.evaluation.step.listener;

/**
 * 评审步骤结果页面的通知：操作员完成步骤后（complete）重新装载当前步骤，
 * 步骤状态变化时（refresh）刷新各步骤页签的完成标记
 */
public interface ExpertEvaluationListener {

	/**
	 * 步骤已完成
	 */
	public void complete();

	/**
	 * 步骤状态有变化
	 */
	public void refresh();
}
