package com.gx.utils;

import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.components.core.Constants;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.service.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * 操作日志：记录用户对项目的重要操作（修改规则、下载专家、上传结果……）到表 action_log，
 * 写日志失败只记入运行日志，不影响操作本身
 */
public class ActionLogUtils {

	private static final Logger LOG = Logger.getLogger(ActionLogUtils.class);

	/**
	 * 记录一次操作
	 * @param tenderId 项目（标段）主键
	 * @param operate 操作名称
	 * @param content 操作内容
	 */
	public static void addServerLog(String tenderId, String operate, String content) {
		addServerLog(tenderId, operate, content, null);
	}

	/**
	 * 记录一次操作
	 * @param tenderId 项目（标段）主键
	 * @param operate 操作名称
	 * @param content 操作内容
	 * @param remark 备注
	 */
	public static void addServerLog(String tenderId, String operate, String content, String remark) {
		String sql = "insert into action_log (id, tender_id, user_id, user_name, operate, content, remark, create_time)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)";
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, UuidUtils.getUUID());
			ps.setString(2, tenderId);
			ps.setString(3, Constants.USER == null ? null : Constants.USER.getId());
			ps.setString(4, Constants.USER == null ? null : Constants.USER.getUserName());
			ps.setString(5, operate);
			ps.setString(6, content);
			ps.setString(7, remark);
			ps.setTimestamp(8, new Timestamp(NowTimeUtils.getNowDate().getTime()));
			ps.executeUpdate();
		} catch (SQLException e) {
			LOG.error("写操作日志失败：" + operate, e);
		}
	}

	/**
	 * 记录一次对交易平台的请求
	 * @param tenderId 项目（标段）主键
	 * @param operate 操作名称
	 * @param httpUrl 请求（地址和参数记为操作内容）
	 * @param success 是否成功
	 */
	public static void addServerLog(String tenderId, String operate, HttpUrl httpUrl, boolean success) {
		addServerLog(tenderId, operate, String.valueOf(httpUrl), success ? "成功" : "失败");
	}
}
