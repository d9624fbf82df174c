/*
 * Plain holder for one value of a data dictionary: its key, dictionary code, value code, display
 * name and sort number, with a getter and a setter per field.
 */
package com.gx.obe.web.entity;

/**
 * 数据字典的值
 */
public class DictionaryValue {

	/** 主键 */
	private String id;

	/** 字典代码 */
	private String dictCode;

	/** 值代码 */
	private String dictValueCode;

	/** 值名称 */
	private String dictValueName;

	/** 排序 */
	private Integer sortNo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDictCode() {
		return dictCode;
	}

	public void setDictCode(String dictCode) {
		this.dictCode = dictCode;
	}

	public String getDictValueCode() {
		return dictValueCode;
	}

	public void setDictValueCode(String dictValueCode) {
		this.dictValueCode = dictValueCode;
	}

	public String getDictValueName() {
		return dictValueName;
	}

	public void setDictValueName(String dictValueName) {
		this.dictValueName = dictValueName;
	}

	/**
	 * sortNo is an Integer, so it is null when no order has been set.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}


}
