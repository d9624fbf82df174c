/*
 * Inserts evaluation factors straight through EvaluationFactorService, and builds an Action that
 * carries the evaluation-step menu and a tender's project info for components that read both from
 * their action.
 */
package com.gx.obe.management;

import com.gx.obe.action.bean.Action;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;

import java.math.BigDecimal;

/** 测试中的评审因素，评标因素页面的动作（各分类组件从中取项目与菜单） */
public class FactorData {

	public static void add(String tenderId, String id, String parentId, String name, String auditType, int sortNo,
			String score, String scoreType) {
		EvaluationFactor factor = new EvaluationFactor();
		factor.setId(id);
		factor.setTenderId(tenderId);
		factor.setParentId(parentId);
		factor.setFactorName(name);
		factor.setAuditType(auditType);
		factor.setSortNo(sortNo);
		factor.setEvalBidType("01");
		factor.setScoreType(scoreType);
		// A null score leaves the factor without a score; otherwise the text is parsed exactly, so
		// "30.5" becomes 30.5, and non-numeric text throws NumberFormatException.
		factor.setFactorScore(score == null ? null : new BigDecimal(score));
		new EvaluationFactorService().insert(factor);
	}

	public static Action pageAction(String tenderId) {
		// run does nothing: the action only carries the menu and project, and no page is loaded
		// from it.
		Action action = new Action() {
			@Override
			public void run() {
			}
		};
		action.setMenu(new MenuService().findById("LoadEvaluationStepAction"));
		action.setTenderProject(new TenderProjectService().getTenderProjectInfo(tenderId));
		return action;
	}
}
