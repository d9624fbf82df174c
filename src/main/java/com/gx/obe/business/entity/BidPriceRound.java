package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 多轮报价（再次报价）的一轮：轮次与这一轮的截止时间
 */
public class BidPriceRound {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 轮次，从 1 开始（同 BidPriceHisResult 的 bidPriceRound） */
	private Integer roundNo;

	/** 轮次名称 */
	private String roundName;

	/** 这一轮报价的截止时间 */
	private Date roundEndTime;

	public Integer getRoundNo() {
		return roundNo;
	}

	public Date getRoundEndTime() {
		return roundEndTime;
	}
}
