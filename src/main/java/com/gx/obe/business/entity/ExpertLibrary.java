/*
 * Expert library entry giving the trading platform server address from which experts are
 * downloaded. Only the address can be changed through this class.
 */
package com.gx.obe.business.entity;

/**
 * 专家库：从哪个地址下载专家
 */
public class ExpertLibrary {

	/** 主键 */
	private String id;

	/** 专家库名称 */
	private String expertLibName;

	/** 专家库地址（交易平台服务器地址） */
	private String expertLibAddress;

	/** 使用状态：01 启用 */
	private String useStatus;

	/** 排序号 */
	private Integer sortNo;

	public String getId() {
		return id;
	}

	public String getExpertLibName() {
		return expertLibName;
	}

	public String getExpertLibAddress() {
		return expertLibAddress;
	}

	public void setExpertLibAddress(String expertLibAddress) {
		this.expertLibAddress = expertLibAddress;
	}
}
