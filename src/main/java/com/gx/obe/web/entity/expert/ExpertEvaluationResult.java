/*
 * Holds one expert's result for one bidder in one evaluation step: the raw and weighted scores, a
 * pass/fail code, a rank and an opinion. There are only getters, so the private fields are filled
 * directly, as BaseService.query does when it matches column labels to fields.
 */
package com.gx.obe.web.entity.expert;

import java.math.BigDecimal;

/**
 * 专家对投标人在评审步骤中的评审结果：一个专家对一个投标人在一个步骤中一条，由专家端写入
 */
public class ExpertEvaluationResult {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评审步骤主键 */
	private String stepId;

	/** 专家的用户主键 */
	private String userId;

	/** 投标人主键（废标步骤对整个项目评审，为空） */
	private String supplierId;

	/** 评审得分 */
	private BigDecimal evaluationScore;

	/** 最终得分（按步骤比重折算） */
	private BigDecimal evaluationFinalScore;

	/** 评审结论：01 合格（同意），02 不合格（不同意） */
	private String accessment;

	/** 专家给出的名次（推荐、排序步骤），0 或空为没有名次 */
	private Integer sortNo;

	/** 专家对投标人的评审意见 */
	private String supplierOpinion;

	public String getStepId() {
		return stepId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSupplierId() {
		return supplierId;
	}

	public BigDecimal getEvaluationScore() {
		return evaluationScore;
	}

	public BigDecimal getEvaluationFinalScore() {
		return evaluationFinalScore;
	}

	public String getAccessment() {
		return accessment;
	}

	/** 名次，没有时为 0 */
	public int getSortNoIntValue() {
		// Checking for null before intValue avoids the NullPointerException that unboxing a
		// missing rank would throw, so 0 stands for both "no rank" and a stored 0.
		return sortNo == null ? 0 : sortNo.intValue();
	}

	public String getSupplierOpinion() {
		return supplierOpinion;
	}
}
