/*
 * Holds one evaluation factor as stored fields plus transient links that hold the factors in
 * memory as a tree. The stored parentId and containId only name other factors by id, while
 * parentFactor, childFactorList and containFactor hold the objects. addChild is the only method
 * that sets the parent link, and callers keep ids and objects in step. Scores, weights and price
 * parameters are kept as given and are not computed here.
 */
package com.gx.obe.web.entity.evaluation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目（标段）的评审因素（指标），按 parentId 组成一棵树
 */
public class EvaluationFactor {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 上级因素主键，顶级因素为空 */
	private String parentId;

	/** 因素名称 */
	private String factorName;

	/** 因素编码（交易平台、评标文件中的编码） */
	private String factorCode;

	/** 因素类型：00 普通因素，01 带关联因素的特殊因素，02 被关联（绑定）的因素 */
	private String factorType;

	/** 审查类型：00 符合性审查，01 详细评审打分，02 价格，03 清单评审，04 信用 */
	private String auditType;

	/** 条款类型（符合性审查的条款分类） */
	private String clauseType;

	/** 是否客观因素：01 客观，00 主观 */
	private String objective;

	/** 客观因素的评分项（ScoreItem 列表序列化后的文本，见 SerializeUtils） */
	private String objectiveItem;

	/** 评分类型：-1 有子因素的分支因素（不评分），03 通过性评审 ... */
	private String scoreType;

	/** 评分状态 */
	private String scoreStatus;

	/** 评标类别：00 全部，01 商务，02 技术，03 价格 */
	private String evalBidType;

	/** 评审小组 */
	private String evalGroup;

	/** 评审内容（评审标准） */
	private String evalContent;

	/** 备注 */
	private String memo;

	/** 因素分值 */
	private BigDecimal factorScore;

	/** 因素比重（%） */
	private BigDecimal factorWeight;

	/** 因素最终比重（%，算上上级因素的比重） */
	private BigDecimal factorFinalWeight;

	/** 最高分 */
	private BigDecimal factorMaxScore;

	/** 最低分 */
	private BigDecimal factorMinScore;

	/** 价格因素对应的报价项编码 */
	private String bidPriceCode;

	/** 价格计算公式参数（PriceParam 序列化后的文本），未设置公式时为空 */
	private String computerParams;

	/** 关联因素的主键（特殊因素与其关联因素互相指向） */
	private String containId;

	/** 排序号（同级因素中），新建未保存的因素为 0 */
	private int sortNo;

	/** 在树中的层级（不保存） */
	private transient int level;

	/** 关联因素（不保存） */
	private transient EvaluationFactor containFactor;

	/** 上级因素（不保存） */
	private transient EvaluationFactor parentFactor;

	/** 下级因素（不保存），没有时为空列表 */
	private transient List<EvaluationFactor> childFactorList = new ArrayList<EvaluationFactor>();

	/** 加一个下级因素：放到下级因素列表的最后，并把它的上级因素设为本因素 */
	public void addChild(EvaluationFactor child) {
		// Appends without checks: adding the same child twice lists it twice, and adding a child
		// to a second parent leaves it in the first parent's list while its parent link moves to
		// the new one.
		childFactorList.add(child);
		// Sets only the object link; the child's parentId and level are left unchanged, so the
		// caller sets them when the stored tree must match.
		child.parentFactor = this;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getFactorName() {
		return factorName;
	}

	public void setFactorName(String factorName) {
		this.factorName = factorName;
	}

	public String getFactorCode() {
		return factorCode;
	}

	public void setFactorCode(String factorCode) {
		this.factorCode = factorCode;
	}

	public String getFactorType() {
		return factorType;
	}

	public void setFactorType(String factorType) {
		this.factorType = factorType;
	}

	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public String getClauseType() {
		return clauseType;
	}

	public void setClauseType(String clauseType) {
		this.clauseType = clauseType;
	}

	public String getObjective() {
		return objective;
	}

	public void setObjective(String objective) {
		this.objective = objective;
	}

	/**
	 * Text form of the objective scoring items; this class does not parse it.
	 */
	public String getObjectiveItem() {
		return objectiveItem;
	}

	public void setObjectiveItem(String objectiveItem) {
		this.objectiveItem = objectiveItem;
	}

	public String getScoreType() {
		return scoreType;
	}

	public void setScoreType(String scoreType) {
		this.scoreType = scoreType;
	}

	public String getScoreStatus() {
		return scoreStatus;
	}

	public String getEvalBidType() {
		return evalBidType;
	}

	public void setEvalBidType(String evalBidType) {
		this.evalBidType = evalBidType;
	}

	public String getEvalGroup() {
		return evalGroup;
	}

	public void setEvalGroup(String evalGroup) {
		this.evalGroup = evalGroup;
	}

	public String getEvalContent() {
		return evalContent;
	}

	public void setEvalContent(String evalContent) {
		this.evalContent = evalContent;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public BigDecimal getFactorScore() {
		return factorScore;
	}

	public void setFactorScore(BigDecimal factorScore) {
		this.factorScore = factorScore;
	}

	public BigDecimal getFactorWeight() {
		return factorWeight;
	}

	public void setFactorWeight(BigDecimal factorWeight) {
		this.factorWeight = factorWeight;
	}

	/**
	 * Stored as supplied; this class does not combine it with the parent's weight.
	 */
	public BigDecimal getFactorFinalWeight() {
		return factorFinalWeight;
	}

	public void setFactorFinalWeight(BigDecimal factorFinalWeight) {
		this.factorFinalWeight = factorFinalWeight;
	}

	public BigDecimal getFactorMaxScore() {
		return factorMaxScore;
	}

	public void setFactorMaxScore(BigDecimal factorMaxScore) {
		this.factorMaxScore = factorMaxScore;
	}

	public BigDecimal getFactorMinScore() {
		return factorMinScore;
	}

	public void setFactorMinScore(BigDecimal factorMinScore) {
		this.factorMinScore = factorMinScore;
	}

	public String getBidPriceCode() {
		return bidPriceCode;
	}

	public void setBidPriceCode(String bidPriceCode) {
		this.bidPriceCode = bidPriceCode;
	}

	/**
	 * Null when no price formula is set; the class keeps it only as text.
	 */
	public String getComputerParams() {
		return computerParams;
	}

	public void setComputerParams(String computerParams) {
		this.computerParams = computerParams;
	}

	public String getContainId() {
		return containId;
	}

	/**
	 * Sets only this side; the linked factor's containId and both containFactor links are not
	 * updated.
	 */
	public void setContainId(String containId) {
		this.containId = containId;
	}

	/**
	 * Primitive int, so an unsaved factor reads 0 rather than null.
	 */
	public int getSortNo() {
		return sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Transient depth in the tree, set by whoever builds the tree; addChild does not compute it.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public EvaluationFactor getContainFactor() {
		return containFactor;
	}

	/**
	 * Object link for containId; it is transient and is not filled from containId by this class.
	 */
	public void setContainFactor(EvaluationFactor containFactor) {
		this.containFactor = containFactor;
	}

	/**
	 * Set only by addChild on the parent; null for a top-level factor or one never added.
	 */
	public EvaluationFactor getParentFactor() {
		return parentFactor;
	}

	/**
	 * Returns the live list, so changes made through it bypass addChild and do not set parent
	 * links.
	 */
	public List<EvaluationFactor> getChildFactorList() {
		return childFactorList;
	}
}
