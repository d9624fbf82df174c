/*
 * One selectable score option (value and description) of an objective factor. It is Serializable
 * so a list of options can be stored as one value.
 */
package com.gx.obe.business.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 客观评分因素的下拉评分项（分值与说明）：一个因素的评分项列表序列化后存在因素的 objectiveItem 中（见 SerializeUtils）
 */
public class ScoreItem implements Serializable {

	/**
	 * A fixed id lets stored lists still deserialize after compatible field changes; changing the
	 * id makes earlier stored lists unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** 主键 */
	private String id;

	/** 评分项说明 */
	private String name;

	/** 评分项分值 */
	private BigDecimal score;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getScore() {
		return score;
	}

	public void setScore(BigDecimal score) {
		this.score = score;
	}
}
