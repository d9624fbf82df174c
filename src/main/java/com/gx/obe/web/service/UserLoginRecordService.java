/*
 * Stores login records per account and system. Records are inserted on login and removed on logout
 * or by forced removal. They are read back by id, tender or evaluation room, with room entities
 * filled in afterward.
 */
package com.gx.obe.web.service;

import com.gx.obe.web.entity.auth.AuthLoginRecordEntity;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;

import java.util.List;

/**
 * 登录记录：一个账号在一个系统（00 评标管理，01 专家评标）中同时只有一条
 */
public class UserLoginRecordService extends BaseService<AuthLoginRecordEntity> {

	public UserLoginRecordService() {
		super(AuthLoginRecordEntity.class);
	}

	/** 登录，写入登录记录 */
	public boolean login(AuthLoginRecordEntity loginRecord) {
		return insertEntity(loginRecord);
	}

	/** 账号在该系统中的登录记录 */
	public AuthLoginRecordEntity getAccountByLoginInfo(String account, String systemType) {
		return get("user_account = ? and system_type = ?", account, systemType);
	}

	/** 删除账号在该系统中的登录记录 */
	public boolean deleteAccountByLoginInfo(String account, String systemType) {
		// Zero deleted rows still counts as success; only a negative result from execute gives
		// false.
		return execute("delete from auth_login_record where user_account = ? and system_type = ?", account,
				systemType) >= 0;
	}

	/** 退出登录：删除本次登录的记录 */
	public boolean logout(String account, String systemType, String loginRecordId, String userId) {
		// All four keys must match and at least one row must go, so a record already removed by
		// deleteAccountByLoginInfo makes logout return false.
		return execute("delete from auth_login_record where id = ? and user_account = ? and system_type = ? and user_id = ?",
				loginRecordId, account, systemType, userId) > 0;
	}

	/** 本次登录的记录在该系统中是否还在：1 在，0 已被删除，-1 查询失败 */
	public int getLoginRecordCount(String loginRecordId, String systemType) {
		Object count = queryValue("select count(*) from auth_login_record where id = ? and system_type = ?",
				loginRecordId, systemType);
		// Any non-numeric result, such as null, is reported as -1.
		return count instanceof Number number ? number.intValue() : -1;
	}

	/** 进入该项目（标段）的最近一条登录记录（取其 IP 作局域网文件服务器），没有时为 null */
	public AuthLoginRecordEntity getLoginRecordByTenderId(String tenderId) {
		return get("tender_id = ? order by login_time desc", tenderId);
	}

	/**
	 * 评标室中的登录记录，按登录时间先后
	 * @param evalBidRoomId 评标室，为空时不限评标室
	 */
	public List<AuthLoginRecordEntity> getLoginRecordByEvalBidRoomId(String evalBidRoomId) {
		// Only null drops the room filter; an empty string is used as a room id.
		if (evalBidRoomId == null) {
			return getLoginRecordAllList();
		}
		return withRoom(list("evaluation_room_id = ? order by login_time", evalBidRoomId));
	}

	/** 全部登录记录，按登录时间先后 */
	public List<AuthLoginRecordEntity> getLoginRecordAllList() {
		return withRoom(list("1 = 1 order by login_time"));
	}

	/** 填入登录记录所在的评标室 */
	private List<AuthLoginRecordEntity> withRoom(List<AuthLoginRecordEntity> records) {
		// Runs one room query per record that has a room id; records without one are left as they
		// are, and a room id with no matching row sets the room to null.
		for (AuthLoginRecordEntity record : records) {
			if (record.getEvaluationRoomId() != null) {
				List<EvaluationRoom> rooms = query(EvaluationRoom.class, "select * from evaluation_room where id = ?",
						record.getEvaluationRoomId());
				record.setEvaluationRoom(rooms.isEmpty() ? null : rooms.get(0));
			}
		}
		return records;
	}
}
