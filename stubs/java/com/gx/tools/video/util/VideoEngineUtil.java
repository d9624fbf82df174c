/*
 * 替身（stand-in）：代替视像引擎库中的 com.gx.tools.video.util.VideoEngineUtil（在 UDP 端口上接收评标机位摄像头
 * 推来的 RTP 视频流，每收到一路流建一个 JMF 播放器交给监听）。摄像头与推流端在此无法获得：替身占用该端口作为接收端，
 * 但没有推流端，所以不会有播放器交给监听，界面保持“无视频”的占位；关闭接收时停止并关闭交回的播放器，释放端口。
 */
package com.gx.tools.video.util;

import com.gx.tools.video.IVideo;
import com.gx.tools.video.VideoListener;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

import javax.media.Player;

import org.apache.log4j.Logger;

/**
 * 视像引擎：程序中只有一个，同一时间在一个端口上接收
 */
public class VideoEngineUtil implements IVideo {

	private static final Logger LOG = Logger.getLogger(VideoEngineUtil.class);

	private static VideoEngineUtil instance;

	/** 接收端口 */
	private DatagramSocket receiver;

	/** 视像引擎 */
	public static synchronized IVideo getInstance() {
		if (instance == null) {
			instance = new VideoEngineUtil();
		}
		return instance;
	}

	@Override
	public synchronized void receiveVideo(int port, VideoListener listener) {
		closeSocket();
		try {
			receiver = new DatagramSocket(port);
			LOG.info("在端口 " + port + " 接收评标机位视频：本机没有推流的摄像头，收不到视频");
		} catch (SocketException e) {
			LOG.error("视频接收端口 " + port + " 不可用", e);
		}
	}

	@Override
	public synchronized void closeReceiver(List<Player> players) {
		if (players != null) {
			for (Player player : players) {
				player.stop();
				player.close();
			}
			players.clear();
		}
		closeSocket();
	}

	private void closeSocket() {
		if (receiver != null) {
			receiver.close();
			receiver = null;
		}
	}
}
