/*
 * One count-based sample filter: when the valid quote count is above morethanCount (or reaches it,
 * if include is set), drop filterHighest top and filterLowest bottom prices. getText only renders
 * these plain int fields.
 */
package com.gx.obe.formula;

import java.io.Serializable;

/**
 * 按数量筛选样本的一个条件：有效报价数量大于（或大于等于）某数时，去掉若干个最高价和最低价
 */
public class FilterCountConditionItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 是否含等于（大于等于） */
	private boolean include;
	/** 有效报价数量（家） */
	private int morethanCount;
	/** 去掉的最高价个数 */
	private int filterHighest;
	/** 去掉的最低价个数 */
	private int filterLowest;

	/**
	 * 条件的文字，如“有效报价数量大于等于5家时，去掉1个最高价和1个最低价”
	 */
	public String getText() {
		// The ints are concatenated as they are, so the default 0 prints as "0" rather than being
		// left out.
		return "有效报价数量大于" + (include ? "等于" : "") + morethanCount + "家时，去掉" + filterHighest + "个最高价和"
				+ filterLowest + "个最低价";
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	public int getMorethanCount() {
		return morethanCount;
	}

	public void setMorethanCount(int morethanCount) {
		this.morethanCount = morethanCount;
	}

	public int getFilterHighest() {
		return filterHighest;
	}

	public void setFilterHighest(int filterHighest) {
		this.filterHighest = filterHighest;
	}

	public int getFilterLowest() {
		return filterLowest;
	}

	public void setFilterLowest(int filterLowest) {
		this.filterLowest = filterLowest;
	}
}
