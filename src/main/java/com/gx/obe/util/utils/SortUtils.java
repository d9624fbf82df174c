/*
 * Ranks a double within a copied list of values, either ascending or descending. The rank is one
 * plus the number of non-null values strictly ahead of it, so ties share a rank.
 */
package com.gx.obe.util.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值排名：名次从 1 开始，相等的名次相同（并列）
 */
public class SortUtils {

	private List<Double> valueList;

	/** 是否从大到小排名（否则从小到大） */
	private boolean desc;

	public SortUtils(List<Double> valueList, boolean desc) {
		this.valueList = valueList != null ? new ArrayList<Double>(valueList) : new ArrayList<Double>();
		this.desc = desc;
	}

	/** 名次：排在它前面的值的个数加 1 */
	public int getSortNo(double value) {
		int sortNo = 1;
		for (Double other : valueList) {
			if (other != null && (desc ? other > value : other < value)) {
				sortNo++;
			}
		}
		return sortNo;
	}
}
