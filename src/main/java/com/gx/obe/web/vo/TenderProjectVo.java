/*
 * Read-only row for project and package lists, combining identity, raw status codes and aggregate
 * counts. Status fields hold the two-character code strings, not enums. Callers therefore compare
 * them as text, and an unknown code passes through unchanged. Each field has only a getter and
 * none is assigned in this class. The strings and the date start as null and the counts as 0 until
 * filled from outside.
 */
package com.gx.obe.web.vo;

import java.util.Date;

/**
 * 项目列表、标段列表的一行：项目（标段）的基本信息加上统计值，由查询按列名（驼峰转下划线）装入
 */
public class TenderProjectVo {

	/** 项目（标段）主键 */
	private String tenderId;

	/** 项目（标段）编号 */
	private String tenderNo;

	/** 项目（标段）名称 */
	private String tenderName;

	/** 项目类型（决定“标段/包件”“投标人/供应商”等称呼） */
	private String tenderType;

	/** 招标方式 */
	private String tenderMethod;

	/** 分期类型：00 分期（阶段）项目 */
	private String phaseType;

	/** 是否分标段（包件）：01 是 */
	private String isPack;

	/** 项目来源：01 本地新建，02 全流程，03 半流程 */
	private String remoteStatus;

	/** 使用状态：01 进行中，05 已完成（归档） */
	private String useStatus;

	/** 开标状态：01 开标中，02 已开标 */
	private String bidOpeningStatus;

	/** 评标完成状态：02 已完成，00 未完成 */
	private String complateStatus;

	/** 评标结果类型：01 有效，02 废标 */
	private String effectiveType;

	/** 开标结果上传状态：02 已上传 */
	private String uploadOpeningResultStatus;

	/** 评标结果上传状态：02 已上传 */
	private String uploadEvaluationResultStatus;

	/** 开标时间（评标规则中的开标时间） */
	private Date bidOpeningStartTime;

	/** 供应商（投标人）数量 */
	private int supplierCount;

	/** 下属标段（包件）数量 */
	private int childCount;

	/** 已开标的下属标段数量 */
	private int openingComplateCount;

	/** 已完成评标的下属标段数量 */
	private int evaluationComplateCount;

	public String getTenderId() {
		return tenderId;
	}

	public String getTenderNo() {
		return tenderNo;
	}

	public String getTenderName() {
		return tenderName;
	}

	public String getTenderType() {
		return tenderType;
	}

	public String getTenderMethod() {
		return tenderMethod;
	}

	public String getPhaseType() {
		return phaseType;
	}

	public String getIsPack() {
		return isPack;
	}

	public String getRemoteStatus() {
		return remoteStatus;
	}

	public String getUseStatus() {
		return useStatus;
	}

	public String getBidOpeningStatus() {
		return bidOpeningStatus;
	}

	public String getComplateStatus() {
		return complateStatus;
	}

	public String getEffectiveType() {
		return effectiveType;
	}

	public String getUploadOpeningResultStatus() {
		return uploadOpeningResultStatus;
	}

	public String getUploadEvaluationResultStatus() {
		return uploadEvaluationResultStatus;
	}

	/**
	 * Returns the stored Date reference itself, not a copy, so a caller that changes it changes
	 * this row.
	 */
	public Date getBidOpeningStartTime() {
		return bidOpeningStartTime;
	}

	public int getSupplierCount() {
		return supplierCount;
	}

	/**
	 * For a row without child packages this stays 0. A ratio such as openingComplateCount divided
	 * by childCount therefore needs a zero check.
	 */
	public int getChildCount() {
		return childCount;
	}

	public int getOpeningComplateCount() {
		return openingComplateCount;
	}

	public int getEvaluationComplateCount() {
		return evaluationComplateCount;
	}
}
