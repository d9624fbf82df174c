package com.gx.obe.business.http;

/**
 * 上传的监听：进度信息与结束。信息以 "  "（进行中）、"√"（成功）、"×"（失败）开头
 */
public interface UploadListener {

	/** 一条进度信息 */
	void info(String info);

	/** 上传结束，uploadFlag 为是否成功 */
	void finish(boolean uploadFlag);
}
