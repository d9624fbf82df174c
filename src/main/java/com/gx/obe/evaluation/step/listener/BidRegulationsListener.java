package com.gx.obe.evaluation.step.listener;

/**
 * 选择否决条款后的通知（SelectBidRegulationsDialog 确定时调用）
 */
public interface BidRegulationsListener {

	/**
	 * 选定的否决条款
	 * @param contents 所选条款的内容，每条一行
	 */
	public void selectBidRegulations(String contents);
}
