/*
 * Carries an operation's success flag and the message to show, both set once in the constructor.
 */
package com.gx.obe.enttiytdo;

/**
 * 操作结果：是否成功，失败时的提示
 */
public class BooleanResultDO {

	/** 是否成功 */
	private boolean status;

	/** 提示信息 */
	private String strMessage;

	public BooleanResultDO(boolean status, String strMessage) {
		this.status = status;
		this.strMessage = strMessage;
	}

	public boolean isStatus() {
		return status;
	}

	public String getStrMessage() {
		return strMessage;
	}
}
