package im;

import im.entity.Message;

/**
 * 替身：即时通讯客户端库 im 的聊天窗口接口（真正的 im 库无法获得）。窗口由程序实现，IMClientAdapter 把收到的消息送进打开的窗口。
 */
public interface IChatWindow {

	/** 打开窗口 */
	void open();

	/** 收到一条消息（在接收线程中调用） */
	void receiveMessage(Message message);
}
