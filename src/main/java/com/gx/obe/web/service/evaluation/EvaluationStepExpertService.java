/*
 * Looks up, over plain JDBC rather than BaseService, the steps of a tender whose
 * evaluation_step_expert rows name a given user.
 */
package com.gx.obe.web.service.evaluation;

import com.gx.obe.web.service.DBHelper;

import common.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 评标步骤指定的参评专家（evaluation_step_expert，参评专家为“指定专家”（03）的步骤）
 */
public class EvaluationStepExpertService {

	private static final Logger LOG = Logger.getLogger(EvaluationStepExpertService.class);

	/**
	 * 项目（标段）中指定了某专家参评的步骤
	 * @return 步骤主键，没有时为空列表
	 */
	public List<String> finStepIdByTenderIdAndUserId(String tenderId, String userId) {
		List<String> stepIdList = new ArrayList<String>();
		String sql = "select step_id from evaluation_step_expert where tender_id = ? and user_id = ?";
		// Try-with-resources closes the statement and the connection even when the query throws.
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, tenderId);
			ps.setString(2, userId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					stepIdList.add(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			// The SQLException is logged and not rethrown, so callers get only the ids read before
			// the error. They cannot tell a failure apart from having no match.
			LOG.error("查询失败：" + sql, e);
		}
		return stepIdList;
	}
}
