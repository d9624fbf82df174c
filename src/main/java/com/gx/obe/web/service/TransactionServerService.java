/*
 * Lists transaction-platform servers with the transactionServerUrl property overriding every
 * stored address when it is set; getStatusServerOrderBySortNo goes through the same override.
 */
package com.gx.obe.web.service;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.web.entity.TransactionServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 交易平台服务器。
 * 配置项 transactionServerUrl（config.properties）不为空时，它替代表中的服务器地址：
 * 本机的交易平台（替身 stub.platform.PlatformServer）的地址由配置决定，不写在数据里。
 */
public class TransactionServerService extends BaseService<TransactionServer> {

	public TransactionServerService() {
		super(TransactionServer.class);
	}

	/** 某使用状态（01 启用）的服务器，按排序号 */
	public List<TransactionServer> getStatusServerOrderBySortNo(String status) {
		return list("status = ? order by sort_no", status);
	}

	/** 查询服务器，地址按配置项 transactionServerUrl 替代 */
	@Override
	protected List<TransactionServer> list(String where, Object... params) {
		// trim makes a whitespace-only property count as blank, and the "" default covers a
		// missing one; a blank value keeps server_address.
		String serverUrl = PropertiesUtils.getProperty("transactionServerUrl", "").trim();
		// The URL is bound twice, once for each marker in the case expression, and ahead of the
		// caller's parameters because those markers come first in the SQL.
		List<Object> allParams = new ArrayList<Object>(Arrays.asList(serverUrl, serverUrl));
		allParams.addAll(Arrays.asList(params));
		return query(TransactionServer.class, "select id, server_name, case when ? = '' then server_address else ? end"
				+ " as server_address, status, sort_no from transaction_server"
				+ (where == null ? "" : " where " + where), allParams.toArray());
	}
}
