/*
 * 替身（stand-in）：代替视像引擎库中的 com.gx.tools.video.IVideo（接收评标机位摄像头推来的视频流）。
 * 摄像头与推流端在此无法获得，实现见 util.VideoEngineUtil；这里只有程序用到的成员。
 */
package com.gx.tools.video;

import java.util.List;

import javax.media.Player;

/**
 * 视像服务：在端口上接收视频，每收到一路视频交给监听一个播放器；关闭时停止播放器并释放端口
 */
public interface IVideo {

	/**
	 * 在 UDP 端口上接收视频
	 * @param port 接收端口
	 * @param listener 每收到一路视频时得到它的播放器
	 */
	void receiveVideo(int port, VideoListener listener);

	/**
	 * 停止接收：停止并关闭各播放器，释放接收端口
	 * @param players 界面上的播放器
	 */
	void closeReceiver(List<Player> players);
}
