/*
 * Checks the evaluation server's connection/ address on a timer, once at start and then every ten
 * seconds. It logs only when reachability changes.
 */
package com.gx.obe.application;

import com.gx.obe.components.core.Constants;
import com.gx.obe.util.utils.NetWorkUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 在后台监测评标服务端（connection/）的连接状态，状态变化时记录日志
 */
public class HttpStatusMonitorStateProces {

	private static final Logger LOG = Logger.getLogger(HttpStatusMonitorStateProces.class);

	/** 检测间隔（毫秒） */
	private static final long PERIOD = 10 * 1000;

	private static Timer timer;

	/** 上次检测的结果，null 为还未检测 */
	private static Boolean connected;

	/** 开始监测（只启动一次） */
	public static synchronized void addHttpStatusMonitor() {
		// Repeat calls return here, so at most one timer exists; synchronized stops two callers
		// from both creating one.
		if (timer != null) {
			return;
		}
		// A daemon timer thread never keeps the JVM alive on its own.
		timer = new Timer("HttpStatusMonitor", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkStatus();
			}
		}, 0, PERIOD);
	}

	private static void checkStatus() {
		String url = Constants.getServiceUrl("connection/");
		boolean status = NetWorkUtils.isConnNet(url);
		// A null previous result forces a log on the first check. After that, only a change from
		// true to false or false to true is logged.
		if (connected == null || connected.booleanValue() != status) {
			if (status) {
				LOG.info("评标服务端连接正常：" + url);
			} else {
				LOG.warn("评标服务端连接失败：" + url);
			}
			connected = status;
		}
	}
}
