package im.listener;

/**
 * 替身：即时通讯客户端库 im 的通知监听（真正的 im 库无法获得）。OBE 服务端推送某类通知（如 MY_TASK）时调用。
 */
public abstract class NoticeListener {

	/** 监听的通知类型 */
	private final String noticeType;

	public NoticeListener(String noticeType) {
		this.noticeType = noticeType;
	}

	public String getNoticeType() {
		return noticeType;
	}

	/** 收到通知（在接收线程中调用），notice 为通知内容 */
	public abstract void refreshNotice(String notice);
}
