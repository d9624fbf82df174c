package com.gx.obe.web.service;

import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

/**
 * 项目（标段）的评标规则：每个项目（标段）一条
 */
public class ProjectRuleService extends BaseService<TenderProjectRuleEntity> {

	public ProjectRuleService() {
		super(TenderProjectRuleEntity.class);
	}

	/** 项目（标段）的评标规则，没有时为 null */
	public TenderProjectRuleEntity getProjectRule(String tenderId) {
		return get("tender_id = ?", tenderId);
	}
}
