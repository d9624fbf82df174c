/*
 * 替身（stand-in）：代替厂商 CA 引擎库中的 com.gx.tools.ca.CACert（USB Key 中的一张数字证书）。
 * 真实的 CA 引擎与 USB Key 在此无法获得；这里只保留程序用到的成员。
 */
package com.gx.tools.ca;

/**
 * USB Key 中的数字证书
 */
public class CACert {

	/** 证书持有人 */
	private String author;

	/** 证书序号 */
	private String certId;

	public CACert(String author, String certId) {
		this.author = author;
		this.certId = certId;
	}

	public String getAuthor() {
		return author;
	}

	public String getCertId() {
		return certId;
	}
}
