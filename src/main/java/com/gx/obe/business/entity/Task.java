package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 待办任务
 */
public class Task {

	/** 主键 */
	private String id;

	/** 处理人 */
	private String userId;

	/** 所属项目 */
	private String tenderId;

	/** 任务名称 */
	private String taskName;

	/** 状态，见 TaskEnum.STATE */
	private String state;

	/** 创建时间 */
	private Date createTime;
}
