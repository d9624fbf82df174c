/*
 * 替身（stand-in）：代替厂商 CA 引擎库中的 com.gx.tools.ca.ICAEngine（读取 USB Key 证书、证书登录、释放引擎）。
 * 真实的 CA 引擎与 USB Key 在此无法获得；这里只保留程序用到的成员。
 */
package com.gx.tools.ca;

import java.util.List;

/**
 * CA 引擎
 */
public interface ICAEngine {

	/** 读取已插入的 USB Key 中的证书 */
	List<CACert> readCaCertList();

	/** 用证书登录（校验 USB Key 的 PIN 码） */
	boolean loginCa(CACert cert);

	/** 释放引擎占用的 USB Key */
	void releaseCa();
}
