/*
 * Stores one rejection clause of a tender as content text with a sort number; the tender id and
 * sort number can only be set here.
 */
package com.gx.obe.web.entity.evaluation;

/**
 * 项目（标段）的否决条款：评标时专家填写否决投标意见，可从中选择否决的依据（在“评标因素”页配置）
 */
public class BidRegulations {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 条款内容 */
	private String content;

	/** 排序号（从 1 开始） */
	private Integer sortNo;

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
}
