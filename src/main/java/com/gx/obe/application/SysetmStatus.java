package com.gx.obe.application;

/**
 * 系统运行状态
 */
public class SysetmStatus {

	/** 是否已有用户登录（写入登录记录后为 true） */
	public static boolean USER_LOGINS_TATUS = false;
}
