/*
 * Manages a tender's expert rows and, through withUser, attaches each expert's AuthUser. Lists put
 * the leader (is_leader descending) first, then order by create_time. The class also builds
 * unsaved Expert objects from active expert accounts and creates temporary experts together with
 * their user and roles. It updates sign-in state and leader vote counts, and picks the expert who
 * stands for a step.
 */
package com.gx.obe.web.service.expert;

import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.auth.AuthUserRole;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.BaseService;
import com.gx.obe.web.service.UserRoleService;
import com.gx.obe.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目（标段）的评标专家
 */
public class ExpertService extends BaseService<Expert> {

	/**
	 * Provides the user lookups in withUser and the user creation in saveTemExpert.
	 */
	private final UserService userService = new UserService();

	/**
	 * Stores the roles of temporary experts.
	 */
	private final UserRoleService userRoleService = new UserRoleService();

	public ExpertService() {
		super(Expert.class);
	}

	/** 项目（标段）的全部专家，带用户信息 */
	public List<Expert> getExpertByTenderId(String tenderId) {
		// Every expert triggers its own user lookup in withUser.
		return withUser(list("tender_id = ? order by is_leader desc, create_time", tenderId));
	}

	/**
	 * 项目（标段）的专家，带用户信息，组长在前
	 * @param tenderId 项目（标段）
	 * @param expertType 01 专家，02 招标人代表；为空或 03 时为全部
	 */
	public List<Expert> getExpertList(String tenderId, String expertType) {
		// Null and "03" both return all types; any other value, an empty string included, filters
		// expert_type exactly.
		if (expertType == null || "03".equals(expertType)) {
			return getExpertByTenderId(tenderId);
		}
		return withUser(list("tender_id = ? and expert_type = ? order by is_leader desc, create_time", tenderId,
				expertType));
	}

	/** 评标步骤指定的参评专家（evaluation_step_expert），带用户信息，组长在前 */
	public List<Expert> getEvaluationStepExpertList(String tenderId, EvaluationStep evaluationStep) {
		// The step supplies only its id, so a null step throws NullPointerException.
		return withUser(list("tender_id = ? and user_id in (select user_id from evaluation_step_expert where step_id = ?)"
				+ " order by is_leader desc, create_time", tenderId, evaluationStep.getId()));
	}

	/** 项目（标段）的专家及其评标类别（未设置的为 0），按加入的先后 */
	public List<Expert> findEvalBidTypeByTenderIdList(String tenderId) {
		// Only four columns are mapped, so other fields stay unset and no user is attached.
		// coalesce reports an unset type as 0.
		return query(Expert.class, "select id, tender_id, user_id, coalesce(eval_bid_type, 0) eval_bid_type from expert"
				+ " where tender_id = ? order by create_time, id", tenderId);
	}

	/** 某用户在项目（标段）中的专家记录，没有时为 null */
	public Expert getExpert(String tenderId, String userId) {
		return get("tender_id = ? and user_id = ?", tenderId, userId);
	}

	/** 同 getExpertList：项目（标段）的专家，带用户信息，组长在前 */
	public List<Expert> findExpertList(String tenderId, String expertType) {
		return getExpertList(tenderId, expertType);
	}

	/** 某用户是否已是项目（标段）的专家 */
	public boolean getIdListByTenderIdAndUserId(String tenderId, String userId) {
		// Any matching row, duplicates included, gives true.
		return !queryColumn("select id from expert where tender_id = ? and user_id = ?", tenderId, userId).isEmpty();
	}

	/** 项目（标段）中专家的用户主键 */
	public List<Object> getUserIdByTenderId(String tenderId) {
		return queryColumn("select user_id from expert where tender_id = ?", tenderId);
	}

	/** 项目（标段）中还没有签到（也没有回避）的专家的主键 */
	public List<Object> getExpertIdListByTenderIdAndSignTypeisNull(String tenderId) {
		return queryColumn("select id from expert where tender_id = ? and sign_type is null", tenderId);
	}

	/** 项目（标段）是否已有专家组长 */
	public boolean isExistExpertLeader(String tenderId) {
		// More than one leader row also gives true.
		Object count = queryValue("select count(*) from expert where tender_id = ? and is_leader = '1'", tenderId);
		return count instanceof Number number && number.intValue() > 0;
	}

	/**
	 * 系统中的专家（有效的专家账号，不含临时专家），每人一个未保存的专家记录，带用户信息
	 */
	public List<Expert> getSystemExpertList() {
		return getExpertListByUserName(null);
	}

	/**
	 * 姓名中含 userName 的系统专家，同 getSystemExpertList；userName 为空时为全部
	 */
	public List<Expert> getExpertListByUserName(String userName) {
		String sql = "select * from auth_user where user_type = '02' and use_status = '01'";
		List<AuthUser> userList;
		// Null and empty both list everyone. like with % on each side matches a substring, and %
		// or _ inside userName act as wildcards.
		if (userName == null || userName.length() == 0) {
			userList = query(AuthUser.class, sql + " order by user_name");
		} else {
			userList = query(AuthUser.class, sql + " and user_name like ? order by user_name", "%" + userName + "%");
		}
		List<Expert> expertList = new ArrayList<Expert>();
		for (AuthUser user : userList) {
			// Only userId and user are set; the Expert has no id or tenderId and is not saved.
			Expert expert = new Expert();
			expert.setUserId(user.getId());
			expert.setUser(user);
			expertList.add(expert);
		}
		return expertList;
	}

	/** 新增一个专家，成功时返回该专家，失败时为 null */
	public Expert insert(Expert expert) {
		return insertEntity(expert) ? expert : null;
	}

	/** 批量新增，返回成功的条数 */
	public int batchSave(List<Expert> expertList) {
		return insertAll(expertList);
	}

	/**
	 * 保存临时专家：新建用户及其角色，再把他加为项目（标段）的专家
	 * @param expert 专家
	 * @param userRoleList 用户的角色
	 * @param user 临时专家的用户（主键已生成）
	 */
	public boolean saveTemExpert(Expert expert, List<AuthUserRole> userRoleList, AuthUser user) {
		// A null from createUserInfo stops the method before roles and the expert are written.
		if (userService.createUserInfo(user) == null) {
			return false;
		}
		// The role batch result is ignored; success depends only on the expert insert.
		userRoleService.batchSave(userRoleList);
		return insertEntity(expert);
	}

	/** 从项目（标段）中删除某用户的专家记录 */
	public boolean deleteExpert(String tenderId, String userId) {
		// Uses > 0, unlike the deletes that use >= 0, so this returns false when no row matched.
		return execute("delete from expert where tender_id = ? and user_id = ?", tenderId, userId) > 0;
	}

	/** 删除项目（标段）的全部专家 */
	public boolean deleteAllExperts(String tenderId) {
		return execute("delete from expert where tender_id = ?", tenderId) >= 0;
	}

	/** 重置项目（标段）全部专家推选组长的得票数与已投票数 */
	public boolean updateVotesAndVotesNumByTenderId(int votes, int votesNum, String tenderId) {
		// Every expert of the tender gets the same two values; for example, (0, 0) resets the
		// vote.
		return execute("update expert set votes = ?, votes_num = ? where tender_id = ?", votes, votesNum, tenderId) >= 0;
	}

	/** 批量新增或修改，全部成功时为 true */
	public boolean batchSaveOrUpdate(List<Expert> expertList) {
		return saveOrUpdateAll(expertList) == expertList.size();
	}

	/**
	 * Fills in the given experts in place, one findById per expert, and returns the same list.
	 */
	private List<Expert> withUser(List<Expert> expertList) {
		for (Expert expert : expertList) {
			expert.setUser(userService.findById(expert.getUserId()));
		}
		return expertList;
	}

	/**
	 * 设置签到状态：userId 为空时为项目（标段）的全部专家；signType 为空时清除签到（连同签到时间、回避原因）
	 */
	public boolean updateSignTypeByTenderIdOrUserId(String signType, String tenderId, String userId) {
		// Example: a null signType builds "set sign_type = ?, sign_time = null, sign_result =
		// null" and binds null. A non-null signType sets only sign_type and keeps the time and
		// result.
		String sql = "update expert set sign_type = ?" + (signType == null ? ", sign_time = null, sign_result = null" : "")
				+ " where tender_id = ?";
		if (userId == null) {
			// Zero updated rows still return true.
			return execute(sql, signType, tenderId) >= 0;
		}
		return execute(sql + " and user_id = ?", signType, tenderId, userId) >= 0;
	}

	/** 代表评标步骤结果的专家：步骤的参评专家中的第一位（组长在前），步骤未指定专家时为项目的第一位专家；没有专家时为 null */
	public Expert getEvaluationStepExpert(String tenderId, EvaluationStep evaluationStep) {
		List<Expert> expertList = getEvaluationStepExpertList(tenderId, evaluationStep);
		if (expertList.isEmpty()) {
			// Used when the step names no experts, or none that match this tender's expert rows.
			expertList = getExpertByTenderId(tenderId);
		}
		return expertList.isEmpty() ? null : expertList.get(0);
	}
}
