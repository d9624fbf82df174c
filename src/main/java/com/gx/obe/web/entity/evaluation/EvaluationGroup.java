package com.gx.obe.web.entity.evaluation;

/**
 * 评审分组：在分组评审的步骤（如预审）中，某投标人某一部分（01 商务，02 技术，03 价格）由哪位专家评审，一条一个分工
 */
public class EvaluationGroup {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评标步骤主键 */
	private String stepId;

	/** 投标人主键 */
	private String supplierId;

	/** 分组类型：01 商务，02 技术，03 价格 */
	private String groupType;

	/** 评审专家的用户主键 */
	private String userId;

	public String getSupplierId() {
		return supplierId;
	}

	public String getGroupType() {
		return groupType;
	}

	public String getUserId() {
		return userId;
	}
}
