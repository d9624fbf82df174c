/*
 * 替身（stand-in）：代替视像引擎库中的 com.gx.tools.video.VideoListener（收到一路视频时的回调）。
 * 这里只有程序用到的成员。
 */
package com.gx.tools.video;

import javax.media.Player;

/**
 * 收到一路视频时交回它的 JMF 播放器（在接收线程中调用）
 */
public interface VideoListener {

	void getPlayer(Player player);
}
