package com.gx.obe.listener;

import com.gx.obe.web.entity.TransactionServer;

/**
 * 交易平台登录验证通过后的处理（ServerAuthenticationDialog 关闭后调用）
 */
public interface AuthenticationListener {

	/**
	 * @param transactionServer 登录的交易平台服务器
	 * @param userName 平台用户名
	 * @param password 密码（Base64，按此发给交易平台）
	 */
	void login(TransactionServer transactionServer, String userName, String password);
}
