package im.listener;

import java.util.List;

import im.IChatWindow;
import im.entity.Message;

/**
 * 替身：即时通讯客户端库 im 的窗口监听（真正的 im 库无法获得）。收到的消息没有打开的会话窗口时，IMClientAdapter 请程序打开一个。
 */
public interface ChatWindowListener {

	/** 打开与用户 receiveId 的会话窗口，messageList 为尚未显示的消息 */
	IChatWindow openWindow(String serverIp, int chatPort, String receiveId, List<Message> messageList,
			ChatListener chatListener);

	/** 打开群 groupId 的会话窗口，messageList 为尚未显示的消息 */
	IChatWindow openGroupWindow(String serverIp, int chatPort, String groupId, List<Message> messageList,
			ChatListener chatListener);
}
