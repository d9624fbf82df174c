/*
 * Holds one trading-platform server record; only the id, display name and base address can be read
 * here, while status and sort number are kept for the data layer.
 */
package com.gx.obe.web.entity;

/**
 * 交易平台服务器：项目从哪个交易平台下载，评标结果就上传到哪个平台（HttpUtils 向其服务器地址加方法路径发请求）
 */
public class TransactionServer {

	/** 主键 */
	private String id;

	/** 服务器名称（选择交易平台时显示） */
	private String serverName;

	/** 服务器地址，如 http://127.0.0.1:8090/ */
	private String serverAddress;

	/** 使用状态：01 启用，00 停用（数据层按状态查询） */
	private String status;

	/** 排序号（数据层按其排序） */
	private Integer sortNo;

	public String getId() {
		return id;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerAddress() {
		return serverAddress;
	}
}
