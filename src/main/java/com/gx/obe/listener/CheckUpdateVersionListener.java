package com.gx.obe.listener;

/**
 * 检查新版本的结果
 */
public abstract class CheckUpdateVersionListener {

	/**
	 * 检查完成（在后台线程中调用）
	 * 
	 * @param version
	 *            服务端发布的版本；连接失败时为本客户端的版本
	 * @param forceUpdate
	 *            是否必须更新
	 * @param downUrl
	 *            更新包的下载地址；已是最新版本或连接失败时为空串
	 * @param fileSize
	 *            更新包的大小（字节）
	 * @param memo
	 *            更新说明
	 */
	public abstract void updateVersion(String version, boolean forceUpdate, String downUrl, long fileSize,
			String memo);
}
