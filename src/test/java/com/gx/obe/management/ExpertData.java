/*
 * Creates expert test data through the real services: tenders owned by admin, expert users with a
 * known password, their Expert records, and login records. It also reads the expert page's grid
 * rows and a user's role codes. addExpert needs the tender saved first, for example by newProject,
 * because it reads the tender's parent to fill the expert's project id.
 */
package com.gx.obe.management;

import com.gx.obe.util.utils.MD5Utils;
import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserLoginRecordService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.NowTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;

/**
 * 测试中的评标专家数据：项目（标段）、专家（新用户，密码 Old#2026）、登录记录；专家页面表格的各行，用户的角色
 */
public class ExpertData {

	/** 专家用户的密码 */
	public static final String PASSWORD = "Old#2026";

	/** 依次加入的专家的加入时间相隔一秒（列表按加入时间排序） */
	private static long sequence;

	/** 项目 parentId（为空时是不分标段的项目）的标段（或项目）id，项目属于管理员 */
	public static TenderProjectEntity newProject(String id, String parentId) {
		// tenderNo reuses the id and the name embeds it, so tenders created in one test stay
		// distinguishable by id.
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId(id);
		tenderProject.setParentId(parentId);
		tenderProject.setTenderNo(id);
		tenderProject.setTenderName("南宁市第一人民医院医疗设备采购（" + id + "）");
		tenderProject.setTenderType("02");
		tenderProject.setUserId("admin");
		new TenderProjectService().saveOrUpdate(tenderProject);
		return tenderProject;
	}

	/**
	 * 项目（标段）的一位专家，用户为新建的（项目须已建好）
	 * @param evalBidType 评标类别（2 商务，4 技术，8 价格之和）
	 * @param isLeader 1 组长，0 组员
	 */
	public static Expert addExpert(String tenderId, String userId, String name, String account, int evalBidType,
			String isLeader) {
		AuthUser user = new AuthUser();
		user.setId(userId);
		user.setUserName(name);
		user.setUserAccount(account);
		// The password is stored as the MD5 of PASSWORD, so tests can log in with the plain
		// constant.
		user.setUserPassword(MD5Utils.getMD5String(PASSWORD));
		user.setDefaultPassword("00");
		user.setUserType("02");
		user.setUseStatus("01");
		user.setSource("00");
		new UserService().createUserInfo(user);
		Expert expert = new Expert();
		expert.setTenderId(tenderId);
		// Reading an unsaved tender here gives null and a NullPointerException. For a package with
		// parent P the expert's project is P; for a tender with no parent it is the tender itself.
		String parentId = new TenderProjectService().getById(tenderId).getParentId();
		expert.setProjectId(parentId != null ? parentId : tenderId);
		expert.setUserId(userId);
		expert.setExpertType("01");
		expert.setIsLeader(isLeader);
		expert.setEvalBidType(evalBidType);
		// Each call sets the creation time one more second past now: the first expert gets now + 0
		// s, the second now + 1 s, and so on, so ordering by creation time follows call order. The
		// counter is static and never reset, so it keeps growing across tests.
		expert.setCreateTime(new Date(NowTimeUtils.getNowDate().getTime() + 1000 * sequence++));
		expert.setUser(user);
		return new ExpertService().insert(expert);
	}

	/** 专家页面表格的各行：序号|姓名|账号|专家类型|签到|评审小组|登录IP|登录状态 */
	public static List<String> rows(Grid grid) {
		// Columns 6 and 8 are skipped; the eight indexes give the eight fields named above, in
		// that order.
		return ScreenDriver.rows(grid, 0, 1, 2, 3, 4, 5, 7, 9);
	}

	/** 用户在 systemType 系统（00 管理端，01 专家端）中 parentCode 之下的角色代码 */
	public static List<String> roleCodes(String systemType, String userId, String parentCode) {
		List<String> codes = new ArrayList<String>();
		// Role codes come back in the order getUserRoleList returns them, and the list is empty
		// when the user has none.
		for (AuthRole role : new UserService().getUserRoleList(systemType, userId, parentCode)) {
			codes.add(role.getRoleCode());
		}
		return codes;
	}

	/** 用户登录 systemType 系统（00 管理端，01 专家端）的记录：time 时从 ip 登录 */
	public static void login(AuthUser user, String systemType, String ip, Date time) {
		AuthLoginRecordEntity record = new AuthLoginRecordEntity();
		record.setUserId(user.getId());
		record.setUserAccount(user.getUserAccount());
		record.setSystemType(systemType);
		record.setIp(ip);
		record.setLoginTime(time);
		new UserLoginRecordService().login(record);
	}
}
