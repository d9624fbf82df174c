package im.entity;

import java.util.List;

/**
 * 替身：即时通讯客户端库 im 的群组（真正的 im 库无法获得），群组由 OBE 服务端管理。
 */
public class Group {

	/** 群编号 */
	private String id;

	/** 群名称 */
	private String groupName;

	/** 成员的用户编号 */
	private List<String> memberIds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<String> getMemberIds() {
		return memberIds;
	}

	public void setMemberIds(List<String> memberIds) {
		this.memberIds = memberIds;
	}
}
