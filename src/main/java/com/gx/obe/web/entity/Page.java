/*
 * One page of a paged query. The constructor fixes the page number and the size, and the total and
 * the records are set afterwards.
 */
package com.gx.obe.web.entity;

import java.util.List;

/**
 * 分页查询的一页：页码、每页条数、总条数和本页的记录
 */
public class Page<T> {

	/** 当前页码，从 1 开始 */
	private int current;

	/** 每页条数 */
	private int size;

	/** 总条数 */
	private int total;

	/** 本页的记录 */
	private List<T> records;

	public Page(int current, int size) {
		this.current = current;
		this.size = size;
	}

	/** 总页数：总条数按每页条数向上取整，每页条数不大于 0 时为 0 */
	public int getPages() {
		if (size <= 0) {
			return 0;
		}
		// Ceiling division without floating point: a total of 25 with a size of 10 gives (25 + 9)
		// / 10 = 3, and a total of 0 gives 0.
		return (total + size - 1) / size;
	}

	public int getCurrent() {
		return current;
	}

	public int getSize() {
		return size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<T> getRecords() {
		return records;
	}

	public void setRecords(List<T> records) {
		this.records = records;
	}
}
