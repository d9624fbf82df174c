/*
 * Base for menu actions: a subclass implements run, and the opening window sets the menu,
 * listener, data map and project context before running it. setTenderProject and setParentProject
 * also write MyProject's static fields, so the most recently set project is visible across the
 * program. The tender project is additionally stored in the data map under "tenderProjectEntity".
 * refreshTenderProject and refreshTenderProjectRule reload from the services by the current
 * project's id, so a tender project must be set before either is called.
 */
package com.gx.obe.action.bean;

import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.management.MyProject;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;

import java.util.HashMap;
import java.util.Map;

/**
 * 菜单动作：每个菜单（menu_url 为动作的类名）对应一个动作，点击菜单时运行
 */
public abstract class Action {

	/** 动作所属的菜单 */
	private Menu menu;

	/** 动作的监听（装载页面的窗口） */
	private ActionListener listener;

	/** 打开动作的窗口传给动作的数据 */
	private Map<String, Object> dataMap = new HashMap<String, Object>();

	/** 当前项目（标段） */
	private TenderProjectEntity tenderProject;

	/** 上级项目（进入标段时为标段所属的项目） */
	private TenderProjectEntity parentProject;

	/** 当前项目（标段）的评标规则 */
	private TenderProjectRuleEntity tenderProjectRule;

	/** 当前评标步骤（查看步骤结果时） */
	private EvaluationStep evaluationStep;

	/** 运行动作 */
	public abstract void run();

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public Object getData(String key) {
		return dataMap.get(key);
	}

	public void setData(String key, Object value) {
		dataMap.put(key, value);
	}

	public ActionListener getListener() {
		return listener;
	}

	public void addActionListener(ActionListener listener) {
		// Replaces any earlier listener, since only one is held.
		this.listener = listener;
	}

	public TenderProjectEntity getTenderProject() {
		return tenderProject;
	}

	/** 设置当前项目，同时作为数据 tenderProjectEntity（动作以 getData("tenderProjectEntity") 取用） */
	public void setTenderProject(TenderProjectEntity tenderProject) {
		this.tenderProject = tenderProject;
		setData("tenderProjectEntity", tenderProject);
		MyProject.tenderProject = tenderProject;
	}

	public TenderProjectEntity getParentProject() {
		return parentProject;
	}

	public void setParentProject(TenderProjectEntity parentProject) {
		this.parentProject = parentProject;
		MyProject.parentProject = parentProject;
	}

	public TenderProjectRuleEntity getTenderProjectRule() {
		return tenderProjectRule;
	}

	public void setTenderProjectRule(TenderProjectRuleEntity tenderProjectRule) {
		this.tenderProjectRule = tenderProjectRule;
	}

	public void setEvaluationStep(EvaluationStep evaluationStep) {
		this.evaluationStep = evaluationStep;
	}

	/**
	 * 从数据库重新读取当前项目（带上级项目），并作为当前项目返回
	 */
	public TenderProjectEntity refreshTenderProject() {
		TenderProjectService tenderProjectService = new TenderProjectService();
		TenderProjectEntity project = tenderProjectService.getTenderProjectInfo(tenderProject.getId());
		if (project != null) {
			// The parent is queried again only when none is held or its id differs from the
			// project's parentId; if the parent id is unchanged, the held parent is reused and the
			// second query is skipped.
			if (project.getParentId() != null) {
				if (parentProject == null || !project.getParentId().equals(parentProject.getId())) {
					parentProject = tenderProjectService.getTenderProjectInfo(project.getParentId());
				}
				project.setParentProjectEntity(parentProject);
			}
			// Goes through setTenderProject so the data map and MyProject get the fresh entity. If
			// the lookup returns null, the previous project is kept and returned.
			setTenderProject(project);
		}
		return tenderProject;
	}

	/**
	 * 从数据库重新读取当前项目的评标规则，并作为当前规则返回
	 */
	public TenderProjectRuleEntity refreshTenderProjectRule() {
		// Replaces the held rule with whatever the service returns for the current project's id.
		tenderProjectRule = new ProjectRuleService().getProjectRule(tenderProject.getId());
		return tenderProjectRule;
	}
}
