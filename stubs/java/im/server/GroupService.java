package im.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.IMClientAdapter;
import im.entity.Group;

/**
 * 替身：即时通讯客户端库 im 的群组查询（真正的 im 库无法获得）。向 IMClientAdapter 连接的 OBE 服务端查询。
 */
public class GroupService {

	/** 按群编号查询群组，没有时为 null */
	public Group getById(String groupId) {
		List<Group> groups = toGroups(IMClientAdapter.getInstance().query("GROUP", groupId));
		return groups.isEmpty() ? null : groups.get(0);
	}

	/** 用户所在的群组 */
	public List<Group> getGroupListByUserId(String userId) {
		return toGroups(IMClientAdapter.getInstance().query("GROUPS", userId));
	}

	/** GROUP 群编号 群名称 成员编号,成员编号 */
	private List<Group> toGroups(List<String[]> lines) {
		List<Group> groups = new ArrayList<Group>();
		for (String[] fields : lines) {
			if ("GROUP".equals(fields[0]) && fields.length > 3) {
				Group group = new Group();
				group.setId(fields[1]);
				group.setGroupName(fields[2]);
				group.setMemberIds(fields[3].isEmpty() ? new ArrayList<String>() : Arrays.asList(fields[3].split(",")));
				groups.add(group);
			}
		}
		return groups;
	}
}
