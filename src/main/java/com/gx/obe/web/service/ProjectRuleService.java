/*
 * Reads a tender's single rule row, either the whole row or just its evaluation way.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

/**
 * 项目（标段）的评标规则：每个项目（标段）一条
 */
public class ProjectRuleService extends BaseService<TenderProjectRuleEntity> {

	public ProjectRuleService() {
		super(TenderProjectRuleEntity.class);
	}

	/** 是否暗标评审：评标规则的评审方式为 01 暗标评审 */
	public boolean isAnonymous(String tenderId) {
		// The constant is compared against the value, so a missing rule or a null eval_way yields
		// false.
		return "01".equals(queryValue("select eval_way from tender_project_rule where tender_id = ?", tenderId));
	}

	/** 项目（标段）的评标规则，没有时为 null */
	public TenderProjectRuleEntity getProjectRule(String tenderId) {
		return get("tender_id = ?", tenderId);
	}
}
