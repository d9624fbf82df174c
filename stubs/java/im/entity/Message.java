package im.entity;

import java.util.Date;

/**
 * 替身：即时通讯客户端库 im 的聊天消息（真正的 im 库无法获得）。
 */
public class Message {

	/** 消息类型：发给个人 */
	public static final String TYPE_USER = "USER";

	/** 消息类型：发给群 */
	public static final String TYPE_GROUP = "GROUP";

	/** 消息类型：TYPE_USER 或 TYPE_GROUP */
	private String type;

	/** 发送人编号 */
	private String sendId;

	/** 接收人编号，群消息为群编号 */
	private String receiveId;

	/** 内容 */
	private String content;

	/** 发送时间 */
	private Date sendTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public String getReceiveId() {
		return receiveId;
	}

	public void setReceiveId(String receiveId) {
		this.receiveId = receiveId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}
}
