/*
 * Lists expert_library rows with the given use status, in sort_no order.
 */
package com.gx.obe.web.service.expert;

import com.gx.obe.business.entity.ExpertLibrary;
import com.gx.obe.web.service.BaseService;

import java.util.List;

/**
 * 专家库：下载专家的来源
 */
public class ExpertLibraryService extends BaseService<ExpertLibrary> {

	public ExpertLibraryService() {
		super(ExpertLibrary.class);
	}

	/** 某使用状态（01 有效）的专家库，按排序号 */
	public List<ExpertLibrary> getExpertLibraryByOrderByorUseStatus(String useStatus) {
		// There is no second sort key, so libraries with equal sort numbers come back in database
		// order.
		return list("use_status = ? order by sort_no", useStatus);
	}
}
