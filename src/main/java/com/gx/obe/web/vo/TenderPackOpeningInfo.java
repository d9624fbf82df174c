/*
 * Read-only holder of three per-package supplier counts. It has getters but no setters or
 * constructor, so nothing in this class assigns them and each stays 0 until set from outside.
 */
package com.gx.obe.web.vo;

/**
 * 标段的开标情况统计（项目状态页显示）：由查询按列名 tender_count、sign_count、dec_count 装入
 */
public class TenderPackOpeningInfo {

	/** 已投标的供应商数 */
	private int tenderCount;

	/** 已签到的供应商数 */
	private int signCount;

	/** 已开标（解密）的供应商数 */
	private int decCount;

	public int getTenderCount() {
		return tenderCount;
	}

	public int getSignCount() {
		return signCount;
	}

	public int getDecCount() {
		return decCount;
	}
}
