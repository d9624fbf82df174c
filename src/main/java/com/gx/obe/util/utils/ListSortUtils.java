/*
 * Ranks objects by a comparator: the constructor copies and sorts the list once, and getSortNo
 * works out each rank from that copy.
 */
package com.gx.obe.util.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 列表排名：按比较器排序后的名次，从 1 开始，相等的名次相同（并列）
 */
public class ListSortUtils<T> {

	private List<T> sortList;

	private Comparator<T> comparator;

	public ListSortUtils(List<T> list, Comparator<T> comparator) {
		this.comparator = comparator;
		this.sortList = new ArrayList<T>(list != null ? list : new ArrayList<T>());
		this.sortList.sort(comparator);
	}

	/** 名次：排在它前面（比较结果小于它）的个数加 1 */
	public int getSortNo(T t) {
		int sortNo = 1;
		for (T other : sortList) {
			// Tied items share a rank and the next rank skips ahead, so the values 5, 7, 7, 9 rank
			// 1, 2, 2, 4.
			if (comparator.compare(other, t) < 0) {
				sortNo++;
			}
		}
		return sortNo;
	}
}
