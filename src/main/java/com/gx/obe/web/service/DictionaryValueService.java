/*
 * Returns all values of one dictionary code, in sort order, through the generic base service.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.DictionaryValue;

import java.util.List;

/**
 * 数据字典
 */
public class DictionaryValueService extends BaseService<DictionaryValue> {

	public DictionaryValueService() {
		super(DictionaryValue.class);
	}

	/** 字典的全部值 */
	public List<DictionaryValue> getDictionaryValueList(String dictCode) {
		return list("dict_code = ? order by sort_no", dictCode);
	}
}
