/*
 * Registers this machine as a pending request off the UI thread. run builds a Machine record from
 * the given sequence and IP, with status 00 and the current time. It submits the record through
 * MachineService, then posts a success or failure message back to the SWT display thread.
 */
package com.gx.obe.thread;

import com.gx.obe.business.entity.Machine;
import com.gx.obe.web.service.MachineService;
import com.gx.utils.NowTimeUtils;

import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * 申请登记本机：写入一条申请中（00）的机器记录，由管理员授权到评标室后才允许登录
 */
public class ApplyMachineThread extends Thread {

	private String machineSequence;

	private String ip;

	public ApplyMachineThread(String machineSequence, String ip) {
		this.machineSequence = machineSequence;
		this.ip = ip;
	}

	@Override
	public void run() {
		Machine machine = new Machine();
		machine.setMachineMac(machineSequence);
		machine.setMachineIp(ip);
		machine.setUseStatus("00");
		machine.setApplyTime(NowTimeUtils.getNowDate());
		final boolean success = new MachineService().applyMachine(machine);
		// SWT dialogs must be opened on the display thread, so the result is handed over with
		// asyncExec rather than shown from this worker thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (success) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(),
							"申请已发送，请等待管理员将本机授权到评标室后再登录。");
				} else {
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), "申请发送失败，请稍后重试！");
				}
			}
		});
	}
}
