/*
 * Reuses DownloadWorkersThread with member type 00, which switches its request, reply key and
 * labels to supervisors.
 */
package com.gx.obe.thread;

import com.gx.obe.web.entity.tender.TenderProjectEntity;

import org.eclipse.swt.core.CallBack;

/**
 * 从项目来源的交易平台下载项目（标段）的监督人员（getMonitorList，含采购人代表 monitorType 01），
 * 存为用户（监督人员角色）及项目的监督人员
 */
public class DownloadMonitorsThread extends DownloadWorkersThread {

	public DownloadMonitorsThread(TenderProjectEntity tenderProject, CallBack callBack) {
		super(tenderProject, callBack, "00");
	}
}
