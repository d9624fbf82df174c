package com.gx.obe.listener;

import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.vo.TenderProjectVo;

/**
 * 项目操作监听：项目列表的行（进入、标记为已结束）和“更多操作”菜单（新建、导入、删除、新建标段）
 * 把操作交给项目列表去做
 */
public interface ProjectOpListener {

	/** 导入项目文件 */
	public void importProject();

	/** 新建本地项目 */
	public void addNewProject();

	/**
	 * 标记为已结束，或重新标记为进行中
	 * @param tenderProjectEntity 项目
	 */
	public void archiveProject(TenderProjectEntity tenderProjectEntity);

	/**
	 * 进入项目
	 * @param tenderProjectEntity 项目
	 */
	public void enterProject(TenderProjectEntity tenderProjectEntity);

	/**
	 * 进入项目（列表查询结果）
	 * @param tenderProjectVo 项目
	 */
	public void enterProject(TenderProjectVo tenderProjectVo);

	/**
	 * 删除项目
	 * @param tenderProjectEntity 项目
	 */
	public void deleteProject(TenderProjectEntity tenderProjectEntity);

	/**
	 * 给项目新建标段
	 * @param tenderProjectEntity 所属项目
	 */
	public void addPackage(TenderProjectEntity tenderProjectEntity);
}
