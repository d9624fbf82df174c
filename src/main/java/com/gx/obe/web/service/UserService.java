/*
 * Queries and maintains auth_user rows: lookups by account, ID card or bound certificate, role
 * checks through auth_user_role and auth_role, and duplicate counts. It also replaces a tender's
 * expert with a downloaded user, creating or updating that user first.
 */
package com.gx.obe.web.service;

import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.utils.NowTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户
 */
public class UserService extends BaseService<AuthUser> {

	public UserService() {
		super(AuthUser.class);
	}

	/** 账号相同的所有用户 */
	public List<AuthUser> getUserAllByUserAccount(String account) {
		return list("user_account = ?", account);
	}

	/** 按账号查找用户，给了身份证号时也按身份证号查找 */
	public AuthUser getUserByIdOrAccont(String account, String idCard) {
		// idCard is bound twice; when it is null the second branch is false, so only the account
		// is matched.
		return get("user_account = ? or (? is not null and user_idcard = ?)", account, idCard, idCard);
	}

	/** 新建用户，成功时返回该用户 */
	public AuthUser createUserInfo(AuthUser user) {
		return insertEntity(user) ? user : null;
	}

	/** CA 登录：按证书持有人与绑定的证书序号查找用户（bindingCa 为“厂商名称_证书序号;…”） */
	public AuthUser caLogin(String author, String certId) {
		// Appending ";" gives the last entry a terminator too, so "_" + certId + ";" matches whole
		// serials only: for "X_123;Y_456", certId 456 matches but 45 does not.
		return get("user_name = ? and locate(concat('_', ?, ';'), concat(binding_ca, ';')) > 0", author, certId);
	}

	/** 用户在某系统（00 评标管理）中属于某角色分组的角色 */
	public List<AuthRole> getUserRoleList(String systemType, String userId, String parentCode) {
		return query(AuthRole.class, "select r.* from auth_role r join auth_user_role ur on ur.role_id = r.id"
				+ " where ur.user_id = ? and r.system_type = ? and r.parent_code = ? order by r.sort_no", userId,
				systemType, parentCode);
	}

	/** 用户是否有某系统的角色 */
	public boolean valLoginAuthority(String userId, String systemType) {
		Object count = queryValue("select count(*) from auth_role r join auth_user_role ur on ur.role_id = r.id"
				+ " where ur.user_id = ? and r.system_type = ?", userId, systemType);
		// A non-numeric result counts as having no role.
		return count instanceof Number number && number.intValue() > 0;
	}

	/**
	 * 按姓名查询用户
	 * @param systemType 不为空时只查在该系统（00 评标管理）中有角色的用户
	 * @param userName 不为空时只查该姓名的用户
	 */
	public List<AuthUser> getUserListByUserName(String systemType, String userName) {
		List<String> where = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		// exists keeps one row per user even when the user holds several roles in the system.
		if (systemType != null) {
			where.add("exists (select 1 from auth_user_role ur join auth_role r on r.id = ur.role_id"
					+ " where ur.user_id = auth_user.id and r.system_type = ?)");
			params.add(systemType);
		}
		if (userName != null) {
			where.add("user_name = ?");
			params.add(userName);
		}
		// Parameters are added in the same order as their conditions; with neither filter, every
		// user is listed by name.
		return list((where.isEmpty() ? "1 = 1" : String.join(" and ", where)) + " order by user_name",
				params.toArray());
	}

	/**
	 * 账号或身份证号已被其他用户使用的个数
	 * @param account 查该账号，为空时不查账号
	 * @param userId 不计该用户（修改时为自己），为空时计全部用户
	 * @param idCard 查该身份证号，为空时不查身份证号
	 */
	public int valAccountAndIdCard(String account, String userId, String idCard) {
		List<String> where = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		// An empty account or ID card is treated like null, but userId is checked only for null.
		if (account != null && account.length() > 0) {
			where.add("user_account = ?");
			params.add(account);
		}
		if (idCard != null && idCard.length() > 0) {
			where.add("user_idcard = ?");
			params.add(idCard);
		}
		// With neither account nor ID card nothing is queried and 0 is returned.
		if (where.isEmpty()) {
			return 0;
		}
		// The or-terms are wrapped so the id exclusion applies to both: account a, card b, user u
		// gives "(user_account = ? or user_idcard = ?) and id <> ?" with a, b, u.
		String sql = "select count(*) from auth_user where (" + String.join(" or ", where) + ")";
		if (userId != null) {
			sql += " and id <> ?";
			params.add(userId);
		}
		Object count = queryValue(sql, params.toArray());
		return count instanceof Number number ? number.intValue() : 0;
	}

	/** 按身份证号查找用户 */
	public AuthUser getUserByIdCard(String idCard) {
		return get("user_idcard = ?", idCard);
	}

	/** 项目（含其标段）中的专家用户，每人一个，按姓名 */
	public List<AuthUser> getExpertByProjectId(String projectId) {
		// projectId is bound twice to match experts on the project or on any of its tenders; "in"
		// yields each user once.
		return list("id in (select user_id from expert where project_id = ? or tender_id = ?) order by user_name",
				projectId, projectId);
	}

	/**
	 * 更新专家：用从交易平台下载的专家替换项目（标段）中的一位专家。
	 * 下载的账号在系统中已有用户时更新该用户的信息，没有时新建用户并授予专家角色；
	 * 原专家记录改为该用户，评标类别与是否组长取下载的专家。
	 * @param selectExpert 下载的专家（带用户信息）
	 * @param curExpert 被替换的专家
	 * @param updateUser 系统中与下载的专家账号相同的用户，没有时为 null
	 */
	public boolean updateExpertInfo(Expert selectExpert, Expert curExpert, AuthUser updateUser) {
		AuthUser user = selectExpert.getUser();
		UserRoleService userRoleService = new UserRoleService();
		if (updateUser == null) {
			// A new user gets a fresh id. Its insert must succeed before the expert role is
			// granted, and the grant's result is not checked.
			user.setId(UuidUtils.getUUID());
			user.setUserType("02");
			user.setUseStatus("01");
			user.setSource("01");
			user.setCreateTime(NowTimeUtils.getNowDate());
			if (!insertEntity(user)) {
				return false;
			}
			userRoleService.createUserRole(user.getId(), new String[] { "EXPERT" });
		} else {
			// Copying the existing id makes the update target that row, changing only the listed
			// properties; initUserRole adds the expert role only if the user has none.
			user.setId(updateUser.getId());
			if (!updateAssignProperty(user, new String[] { "userName", "userPassword", "professionalTitle", "userIdcard",
					"phone", "specialty", "company" })) {
				return false;
			}
			userRoleService.initUserRole(user.getId(), "EXPERT");
		}
		String isLeader = selectExpert.getIsLeader() != null ? selectExpert.getIsLeader() : "0";
		// The user is written before the expert row, so a failed expert update returns false with
		// the user changes kept. The in-memory curExpert changes only after success.
		if (execute("update expert set user_id = ?, eval_bid_type = ?, is_leader = ? where id = ?", user.getId(),
				selectExpert.getEvalBidType(), isLeader, curExpert.getId()) <= 0) {
			return false;
		}
		curExpert.setUserId(user.getId());
		curExpert.setUser(user);
		curExpert.setEvalBidType(selectExpert.getEvalBidType());
		curExpert.setIsLeader(isLeader);
		return true;
	}
}
