package im.listener;

import im.entity.Message;

/**
 * 替身：即时通讯客户端库 im 的会话监听（真正的 im 库无法获得）。IMClientAdapter 为每个打开的会话窗口给出一个，窗口发送与关闭时调用。
 */
public interface ChatListener {

	/** 在本会话中发送一条消息，返回发出的消息；未连接到服务端时返回 null */
	Message sendMessage(String content);

	/** 会话窗口已关闭 */
	void closeWindow();
}
