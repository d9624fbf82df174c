/*
 * Read-only row pairing a package with one of its price factors. Each field has only a getter, and
 * the object fields stay null until set from outside. factorScore is a BigDecimal, so the score
 * keeps its exact decimal scale. computerParams may be null, so callers check it before parsing.
 */
package com.gx.obe.web.vo;

import java.math.BigDecimal;

/**
 * 项目下各标段的价格因素（把价格公式应用到其他标段时列出）：由查询按列名装入
 */
public class TenderPackPriceFactorVo {

	/** 标段主键 */
	private String tenderId;

	/** 标段编号 */
	private String tenderNo;

	/** 标段名称 */
	private String tenderName;

	/** 价格因素主键 */
	private String factorId;

	/** 价格因素名称 */
	private String factorName;

	/** 价格因素分值 */
	private BigDecimal factorScore;

	/** 价格计算公式参数，未设置公式时为空 */
	private String computerParams;

	public String getTenderId() {
		return tenderId;
	}

	public String getTenderNo() {
		return tenderNo;
	}

	public String getTenderName() {
		return tenderName;
	}

	public String getFactorId() {
		return factorId;
	}

	public String getFactorName() {
		return factorName;
	}

	public BigDecimal getFactorScore() {
		return factorScore;
	}

	public String getComputerParams() {
		return computerParams;
	}
}
