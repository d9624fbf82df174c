/*
 * A mostly read-only view of one bidder's evaluation result. Every field except the record key and
 * the tender key has a getter. applyUserId is the only field with a setter, so this class offers
 * no way to change the scores, ranks or opinions.
 */
package com.gx.obe.web.entity;

import java.math.BigDecimal;

/**
 * 投标人的评标结果：一个投标人在项目（标段）中一条，评标汇总时由专家端写入；
 * 评（废）标意见由专家或项目经理录入，录入时先申请（applyUserId 为录入人）
 */
public class SupplierEvaluationResult {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 投标人主键 */
	private String supplierId;

	/** 评审得分 */
	private BigDecimal evaluationScore;

	/** 最终得分 */
	private BigDecimal evaluationFinalScore;

	/** 报价得分 */
	private BigDecimal priceScore;

	/** 报价最终得分 */
	private BigDecimal priceFinalScore;

	/** 评审结论：01 合格，02 不合格（废标） */
	private String accessment;

	/** 排名 */
	private int sortNo;

	/** 中标候选人排名 */
	private int winBidSortNo;

	/** 推荐结果 */
	private String recommend;

	/** 中标候选人推荐结果 */
	private String winBidRecommend;

	/** 选择类型 */
	private String choiceType;

	/** 否决类型 */
	private String vetoType;

	/** 招标文件要求（废标条款） */
	private String biddingRequest;

	/** 评（废）标意见 */
	private String evaluationOpinion;

	/** 意见的录入人 */
	private String opinionEditor;

	/** 正在录入意见的用户主键，没有人录入时为空 */
	private String applyUserId;

	public String getSupplierId() {
		return supplierId;
	}

	/**
	 * The score fields are BigDecimal and null until filled.
	 */
	public BigDecimal getEvaluationScore() {
		return evaluationScore;
	}

	public BigDecimal getEvaluationFinalScore() {
		return evaluationFinalScore;
	}

	public BigDecimal getPriceScore() {
		return priceScore;
	}

	public BigDecimal getPriceFinalScore() {
		return priceFinalScore;
	}

	public String getAccessment() {
		return accessment;
	}

	/**
	 * An int, so a result that was never ranked reads 0 rather than null.
	 */
	public int getSortNo() {
		return sortNo;
	}

	/**
	 * Also an int that reads 0 when it was never set.
	 */
	public int getWinBidSortNo() {
		return winBidSortNo;
	}

	public String getRecommend() {
		return recommend;
	}

	public String getWinBidRecommend() {
		return winBidRecommend;
	}

	public String getChoiceType() {
		return choiceType;
	}

	public String getVetoType() {
		return vetoType;
	}

	public String getBiddingRequest() {
		return biddingRequest;
	}

	public String getEvaluationOpinion() {
		return evaluationOpinion;
	}

	public String getOpinionEditor() {
		return opinionEditor;
	}

	public String getApplyUserId() {
		return applyUserId;
	}

	/**
	 * Setting a user id marks the opinion as being entered by that user, and setting null shows
	 * that nobody is entering it.
	 */
	public void setApplyUserId(String applyUserId) {
		this.applyUserId = applyUserId;
	}
}
