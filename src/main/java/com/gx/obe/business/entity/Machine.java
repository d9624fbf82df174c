/*
 * An evaluation-room machine, identified by machine code and IP, with an authorization status and
 * an application time.
 */
package com.gx.obe.business.entity;

import java.util.Date;

/**
 * 评标室的机器：机器码登记到评标室后才允许登录（verifyEvalMachineManager=01 时）
 */
public class Machine {

	/** 主键 */
	private String id;

	/** 机器码 */
	private String machineMac;

	/** IP 地址 */
	private String machineIp;

	/** 所在评标室 */
	private String evalRoomId;

	/** 使用状态：01 已授权，00 申请中 */
	private String useStatus;

	/** 申请时间 */
	private Date applyTime;

	public String getMachineMac() {
		return machineMac;
	}

	public void setMachineMac(String machineMac) {
		this.machineMac = machineMac;
	}

	public String getMachineIp() {
		return machineIp;
	}

	public void setMachineIp(String machineIp) {
		this.machineIp = machineIp;
	}

	public String getEvalRoomId() {
		return evalRoomId;
	}

	/**
	 * The status and apply time have no getters, so code here writes them but cannot read them
	 * back.
	 */
	public void setUseStatus(String useStatus) {
		this.useStatus = useStatus;
	}

	public void setApplyTime(Date applyTime) {
		this.applyTime = applyTime;
	}
}
