package com.gx.obe.web.service;

import com.gx.obe.web.entity.auth.AuthRole;
import com.gx.obe.web.entity.auth.AuthUser;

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
		return get("user_account = ? or (? is not null and user_idcard = ?)", account, idCard, idCard);
	}

	/** 新建用户，成功时返回该用户 */
	public AuthUser createUserInfo(AuthUser user) {
		return insertEntity(user) ? user : null;
	}

	/** CA 登录：按证书持有人与绑定的证书序号查找用户 */
	public AuthUser caLogin(String author, String certId) {
		return get("user_name = ? and binding_ca = ?", author, certId);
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
		if (systemType != null) {
			where.add("exists (select 1 from auth_user_role ur join auth_role r on r.id = ur.role_id"
					+ " where ur.user_id = auth_user.id and r.system_type = ?)");
			params.add(systemType);
		}
		if (userName != null) {
			where.add("user_name = ?");
			params.add(userName);
		}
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
		if (account != null && account.length() > 0) {
			where.add("user_account = ?");
			params.add(account);
		}
		if (idCard != null && idCard.length() > 0) {
			where.add("user_idcard = ?");
			params.add(idCard);
		}
		if (where.isEmpty()) {
			return 0;
		}
		String sql = "select count(*) from auth_user where (" + String.join(" or ", where) + ")";
		if (userId != null) {
			sql += " and id <> ?";
			params.add(userId);
		}
		Object count = queryValue(sql, params.toArray());
		return count instanceof Number number ? number.intValue() : 0;
	}
}
