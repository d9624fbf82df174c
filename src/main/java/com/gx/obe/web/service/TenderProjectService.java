/*
 * Serves project and package lists, project info, deletion and the status checks made on entering
 * a project. The paged lists wrap the VO_SQL summary row in a derived table v and add ownership or
 * supervision, finish-status and opening-time filters as SQL fragments. They then filter by
 * keyword and cut the page in memory. Packages are tender_project rows whose parent_id points to a
 * project, so counts and cascades look one level down through parent_id. Map-shaped queries use a
 * raw connection from DBHelper; everything else goes through the base service.
 */
package com.gx.obe.web.service;

import com.gx.obe.util.utils.SpellHelper;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.vo.TenderPackOpeningInfo;
import com.gx.obe.web.vo.TenderPackPriceFactorVo;
import com.gx.obe.web.vo.TenderProjectVo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 招标项目（标段）：项目列表、标段列表、项目信息、删除项目，及进入项目时要看的状态
 */
public class TenderProjectService extends BaseService<TenderProjectEntity> {

	/**
	 * 列表的一行：项目（标段）的基本信息，开标时间（项目自己的规则没有时取下属标段中最早的），
	 * 供应商数，下属标段数及其中已开标、已评完的数量
	 */
	private static final String VO_SQL = "select p.id tender_id, p.parent_id, p.user_id, p.tender_no, p.tender_name,"
			+ " p.tender_type, p.tender_method, p.phase_type, p.is_pack, p.remote_status, p.use_status,"
			+ " p.bid_opening_status, p.complate_status, p.effective_type, p.upload_opening_result_status,"
			+ " p.upload_evaluation_result_status,"
			+ " coalesce((select min(r.bid_opening_start_time) from tender_project_rule r where r.tender_id = p.id),"
			+ " (select min(r.bid_opening_start_time) from tender_project_rule r join tender_project c on c.id = r.tender_id"
			+ " where c.parent_id = p.id)) bid_opening_start_time,"
			+ " (select count(*) from supplier s where s.tender_id = p.id) supplier_count,"
			+ " (select count(*) from tender_project c where c.parent_id = p.id) child_count,"
			+ " (select count(*) from tender_project c where c.parent_id = p.id and c.bid_opening_status = '02') opening_complate_count,"
			+ " (select count(*) from tender_project c where c.parent_id = p.id and c.complate_status = '02') evaluation_complate_count"
			+ " from tender_project p";

	/** 用户的项目：用户是项目负责人，或是项目（或其标段）的工作人员 */
	private static final String MY_PROJECT = "(v.user_id = ? or exists (select 1 from worker w where w.user_id = ?"
			+ " and w.member_type = '01' and (w.tender_id = v.tender_id or w.project_id = v.tender_id)))";

	/** 用户监督的项目：用户是项目（或其标段）的监督人员 */
	private static final String SUPERVISE_PROJECT = "exists (select 1 from worker w where w.user_id = ?"
			+ " and w.member_type = '00' and (w.tender_id = v.tender_id or w.project_id = v.tender_id))";

	/** 已完成：已归档（05），或评标已完成，或所有标段都已评完 */
	private static final String FINISHED = "(v.use_status = '05' or v.complate_status = '02'"
			+ " or (v.child_count > 0 and v.evaluation_complate_count >= v.child_count))";

	/** 未完成：FINISHED 的反面 */
	private static final String UNFINISHED = "(coalesce(v.use_status, '') <> '05' and coalesce(v.complate_status, '') <> '02'"
			+ " and (v.child_count = 0 or v.evaluation_complate_count < v.child_count))";

	/** 删除项目时一起删除的、按 tender_id 挂在项目（标段）下的数据 */
	private static final String[] TENDER_TABLES = { "tender_project_rule", "supplier", "expert", "worker",
			"evaluation_step", "evaluation_factor", "evaluation_step_factor", "evaluation_step_expert",
			"evaluation_group", "supplier_evaluation_factor", "evaluation_factor_item", "bid_price",
			"bid_price_his_result", "bid_regulations", "bid_price_result", "supplier_opening_result" };

	public TenderProjectService() {
		super(TenderProjectEntity.class);
	}

	/**
	 * 我的项目（分页）：用户负责或参与的项目（不含标段）
	 * @param userId 用户
	 * @param complateStatus 为空查全部，01 未完成，02 已完成
	 * @param searchKey 按项目名称、编号或名称的拼音首字母查询，为空不限
	 * @param startTime 开标时间的起，为空不限
	 * @param endTime 开标时间的止，为空不限
	 * @param pageNo 页码，从 1 开始
	 * @param pageSize 每页条数
	 */
	public Page<TenderProjectVo> getMyProjectPageList(String userId, String complateStatus, String searchKey,
			Date startTime, Date endTime, int pageNo, int pageSize) {
		// userId is passed twice because MY_PROJECT binds it once for the owner test and once for
		// the worker test. Projects without an opening time sort last.
		return queryPage("v.parent_id is null and " + MY_PROJECT, new Object[] { userId, userId }, complateStatus,
				searchKey, startTime, endTime, "v.bid_opening_start_time desc nulls last, v.tender_no", pageNo, pageSize);
	}

	/**
	 * 监督人员的项目（分页）：用户是监督人员的项目（不含标段），条件同 getMyProjectPageList
	 */
	public Page<TenderProjectVo> getSuperviseProjectPageList(String userId, String complateStatus, String searchKey,
			Date startTime, Date endTime, int pageNo, int pageSize) {
		// SUPERVISE_PROJECT has a single placeholder, so one parameter is bound.
		return queryPage("v.parent_id is null and " + SUPERVISE_PROJECT, new Object[] { userId }, complateStatus,
				searchKey, startTime, endTime, "v.bid_opening_start_time desc nulls last, v.tender_no", pageNo, pageSize);
	}

	/**
	 * 项目的标段（分页），按标段编号排序
	 * @param parentId 项目主键
	 * @param complateStatus 为空查全部，01 未完成，02 已完成
	 * @param searchKey 按标段名称、编号或名称的拼音首字母查询，为空不限
	 * @param pageNo 页码，从 1 开始
	 * @param pageSize 每页条数
	 */
	public Page<TenderProjectVo> getTenderPackPageList(String parentId, String complateStatus, String searchKey,
			int pageNo, int pageSize) {
		// Packages are filtered by parent only, with no opening-time range.
		return queryPage("v.parent_id = ?", new Object[] { parentId }, complateStatus, searchKey, null, null,
				"v.tender_no", pageNo, pageSize);
	}

	/**
	 * 项目的标段（分页），按标段编号排序，带供应商数（会审室的“我的标包”）
	 * @param parentId 项目主键
	 * @param pageNo 页码，从 1 开始
	 * @param pageSize 每页条数
	 */
	public Page<TenderProjectEntity> getSubPackagePageList(String parentId, int pageNo, int pageSize) {
		// Unlike queryPage, this pages in the database with limit and offset. For example, pageNo
		// 2 with pageSize 10 gives offset 10, and a pageNo of 0 or less is treated as page 1.
		Page<TenderProjectEntity> page = new Page<TenderProjectEntity>(pageNo, pageSize);
		// The total counts all packages of the parent, whatever page is requested.
		page.setTotal(count("select count(*) from tender_project where parent_id = ?", parentId));
		page.setRecords(query(TenderProjectEntity.class, "select p.*, (select count(*) from supplier s where s.tender_id = p.id)"
				+ " supplier_count from tender_project p where p.parent_id = ? order by p.tender_no limit ? offset ?",
				parentId, pageSize, Math.max(pageNo - 1, 0) * pageSize));
		return page;
	}

	/**
	 * 用户的项目及其标段（项目树用：标段的 parentId 指向项目）
	 */
	public List<TenderProjectEntity> getTenderProjectList(String userId) {
		// The derived table v exposes top-level projects as tender_id and user_id so that
		// MY_PROJECT can be reused. A row is kept when it is such a project or when its parent is,
		// so projects and their packages come back together.
		return query(TenderProjectEntity.class, "select t.* from tender_project t where exists (select 1 from"
				+ " (select id tender_id, user_id from tender_project where parent_id is null) v"
				+ " where (v.tender_id = t.id or v.tender_id = t.parent_id) and " + MY_PROJECT + ") order by t.tender_no",
				userId, userId);
	}

	/**
	 * 项目（标段）信息，带下属标段数；没有时为 null
	 */
	public TenderProjectEntity getTenderProjectInfo(String id) {
		TenderProjectEntity tenderProject = getById(id);
		if (tenderProject != null) {
			// The child count comes from a separate count of rows whose parent_id is this id.
			tenderProject.setChildrenCount(count("select count(*) from tender_project where parent_id = ?", id));
		}
		return tenderProject;
	}

	/**
	 * 删除项目（标段）：连同其下属标段，及它们的规则、供应商、专家、人员、评标步骤和评标因素
	 * @return 项目是否已删除
	 */
	public boolean removeTenderProject(String id) {
		// Dependent rows are deleted for the tender itself and for its direct children, then the
		// child rows, then the tender. Only the final deleteById decides the return value.
		for (String table : TENDER_TABLES) {
			execute("delete from " + table + " where tender_id = ? or tender_id in"
					+ " (select id from tender_project where parent_id = ?)", id, id);
		}
		// Only direct children are removed here; their dependent rows were already cleared by the
		// loop above.
		execute("delete from tender_project where parent_id = ?", id);
		return deleteById(id);
	}

	/**
	 * 是否已取得投标信息：项目（或其标段）已有供应商。没有时进入项目要从交易平台拉取投标信息
	 */
	public boolean isGetLatestBidinfo(String tenderId) {
		// Suppliers of the tender or of any direct package count, so a project whose suppliers sit
		// only on packages still returns true.
		return count("select count(*) from supplier where tender_id = ? or tender_id in"
				+ " (select id from tender_project where parent_id = ?)", tenderId, tenderId) > 0;
	}

	/**
	 * 是否已进入评标：有已开始（状态不是草稿）的评标步骤
	 * @param tenderId 项目（标段）
	 * @param stepType 只看该类型的步骤，为空看全部步骤
	 */
	public boolean isInProgress(String tenderId, String stepType) {
		// Null and '00' statuses are both excluded, so only started steps are counted.
		String sql = "select count(*) from evaluation_step where tender_id = ? and step_status is not null"
				+ " and step_status <> '00'";
		if (stepType == null) {
			return count(sql, tenderId) > 0;
		}
		return count(sql + " and step_type = ?", tenderId, stepType) > 0;
	}

	/** 项目（标段）的开标状态（bidOpeningStatus，02 已完成开标），项目不存在时为 null */
	public String getBidOpeningStatusByTenderId(String tenderId) {
		return (String) queryValue("select bid_opening_status from tender_project where id = ?", tenderId);
	}

	/**
	 * 标段的开标情况：投标（供应商）数、签到数、已开标数。已开标数为：开标（两阶段开标的经济标看报价录入）完成时的签到数
	 * @param tenderId 标段
	 * @param bidOpeningStage 00 一次开标，01 两阶段开标的商务技术标，02 两阶段开标的经济标
	 */
	public TenderPackOpeningInfo getTenderPackOpeningInfo(String tenderId, String bidOpeningStage) {
		// The column name is one of two fixed names. Only stage '02' reads price_bid_status; every
		// other value, including null, reads bid_opening_status.
		String status = "02".equals(bidOpeningStage) ? "price_bid_status" : "bid_opening_status";
		// count(s.sign_time) counts only non-null sign times. dec_count equals that count when the
		// chosen status column is '02', and is 0 otherwise. For example, 5 suppliers with 4 signed
		// and status '02' give 5, 4, 4.
		List<TenderPackOpeningInfo> list = query(TenderPackOpeningInfo.class,
				"select count(s.id) tender_count, count(s.sign_time) sign_count, case when (select " + status
						+ " from tender_project where id = ?) = '02' then count(s.sign_time) else 0 end dec_count"
						+ " from supplier s where s.tender_id = ?",
				tenderId, tenderId);
		// An aggregate without group by yields one row; the empty case falls back to a blank info
		// object.
		return list.isEmpty() ? new TenderPackOpeningInfo() : list.get(0);
	}

	/**
	 * 项目的其他标段及其专家数、评标情况（批量复制到其他标段用）。
	 * 每行的键：TENDER_ID、TENDER_NO、TENDER_NAME、EXPERT_COUNT（专家数）、EVALUATION_COUNT（已开始的评标步骤数）
	 * @param parentId 项目主键
	 * @param tenderId 当前标段，不在结果中
	 */
	public List<Map<String, Object>> getTenderPackExpertInfoList(String parentId, String tenderId) {
		String sql = "select t.id tender_id, t.tender_no, t.tender_name,"
				+ " (select count(*) from expert e where e.tender_id = t.id) expert_count,"
				+ " (select count(*) from evaluation_step s where s.tender_id = t.id and s.step_status is not null"
				+ " and s.step_status <> '00') evaluation_count"
				+ " from tender_project t where t.parent_id = ? and t.id <> ? order by t.tender_no";
		// Keys are the upper-cased column labels produced by queryMapList.
		return queryMapList(sql, parentId, tenderId);
	}

	/**
	 * 项目的其他标段及其评标因素数、评标情况（批量复制评标因素、评标步骤到其他标段用）。
	 * 每行的键：TENDER_ID、TENDER_NO、TENDER_NAME、FACTOR_COUNT（评标因素数）、EVALUATION_COUNT（已开始的评标步骤数）
	 * @param parentId 项目主键
	 * @param tenderId 当前标段，不在结果中
	 */
	public List<Map<String, Object>> getTenderPackEvaluationInfoList(String parentId, String tenderId) {
		String sql = "select t.id tender_id, t.tender_no, t.tender_name,"
				+ " (select count(*) from evaluation_factor f where f.tender_id = t.id) factor_count,"
				+ " (select count(*) from evaluation_step s where s.tender_id = t.id and s.step_status is not null"
				+ " and s.step_status <> '00') evaluation_count"
				+ " from tender_project t where t.parent_id = ? and t.id <> ? order by t.tender_no";
		return queryMapList(sql, parentId, tenderId);
	}

	/**
	 * 项目下各标段（含当前标段）某审查类型的末级因素（如价格因素 02），按标段编号、因素排序号
	 * @param parentId 项目主键
	 * @param auditType 审查类型
	 */
	public List<TenderPackPriceFactorVo> getTenderPackPriceFactorInfoList(String parentId, String auditType) {
		// The not-exists clause keeps only leaf factors, those that no other factor names as its
		// parent.
		return query(TenderPackPriceFactorVo.class, "select t.id tender_id, t.tender_no, t.tender_name, f.id factor_id,"
				+ " f.factor_name, f.factor_score, f.computer_params from tender_project t"
				+ " join evaluation_factor f on f.tender_id = t.id where t.parent_id = ? and f.audit_type = ?"
				+ " and not exists (select 1 from evaluation_factor c where c.parent_id = f.id)"
				+ " order by t.tender_no, f.sort_no", parentId, auditType);
	}

	/** 查询，每行一个 Map，键为大写的列名 */
	private List<Map<String, Object>> queryMapList(String sql, Object... params) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Connection and statement both close when the block ends. Parameters are bound 1-based in
		// the order given.
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// Labels are upper-cased so callers can rely on keys such as TENDER_ID.
						row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					list.add(row);
				}
			}
		} catch (SQLException e) {
			// On an SQL failure the error is logged and the rows read so far, possibly none, are
			// returned instead of throwing.
			LOG.error("查询失败：" + sql, e);
		}
		return list;
	}

	/**
	 * 有专家的项目及其标段（从其他项目导入专家用：标段的 parentId 指向项目），按编号
	 */
	public List<TenderProjectEntity> getTenderProjectByExpert() {
		// The table name qualifies the correlated subquery, which matches experts attached either
		// by tender_id or by project_id.
		return list("exists (select 1 from expert e where e.tender_id = tender_project.id or e.project_id = tender_project.id)"
				+ " order by tender_no");
	}

	/**
	 * 分页查询列表：条件、状态、开标时间在数据库中筛选，关键字（名称、编号、名称拼音首字母）在取出后筛选
	 */
	private Page<TenderProjectVo> queryPage(String where, Object[] whereParams, String complateStatus,
			String searchKey, Date startTime, Date endTime, String orderBy, int pageNo, int pageSize) {
		// Wrapping VO_SQL as v lets the where fragments filter on its computed columns, such as
		// child_count and bid_opening_start_time.
		StringBuilder sql = new StringBuilder("select * from (").append(VO_SQL).append(") v where ").append(where);
		// Copied into a mutable list so the optional time parameters are appended after the where
		// parameters, in placeholder order.
		List<Object> params = new ArrayList<Object>(Arrays.asList(whereParams));
		// Any other complateStatus value, including null, applies no finish filter.
		if ("02".equals(complateStatus)) {
			sql.append(" and ").append(FINISHED);
		} else if ("01".equals(complateStatus)) {
			sql.append(" and ").append(UNFINISHED);
		}
		if (startTime != null) {
			sql.append(" and v.bid_opening_start_time >= ?");
			params.add(startTime);
		}
		if (endTime != null) {
			sql.append(" and v.bid_opening_start_time <= ?");
			params.add(endTime);
		}
		sql.append(" order by ").append(orderBy);
		List<TenderProjectVo> list = query(TenderProjectVo.class, sql.toString(), params.toArray());
		// Keyword filtering runs in memory because the name initials come from SpellHelper rather
		// than the database. Blank keys apply no filter.
		if (searchKey != null && searchKey.trim().length() > 0) {
			String key = searchKey.trim().toLowerCase();
			List<TenderProjectVo> matched = new ArrayList<TenderProjectVo>();
			for (TenderProjectVo vo : list) {
				// A row matches when the key is a case-insensitive substring of the name, the
				// number, or SpellHelper.getEname of the name.
				if (contains(vo.getTenderName(), key) || contains(vo.getTenderNo(), key)
						|| contains(SpellHelper.getEname(vo.getTenderName()), key)) {
					matched.add(vo);
				}
			}
			list = matched;
		}
		Page<TenderProjectVo> page = new Page<TenderProjectVo>(pageNo, pageSize);
		// The total is the count after keyword filtering.
		page.setTotal(list.size());
		// Clamped so that a page past the end gives an empty slice. For example, with 25 rows and
		// pageSize 10, page 3 gives rows 20–24, page 4 gives none, and page 0 is treated as page
		// 1.
		int from = Math.min(Math.max(pageNo - 1, 0) * pageSize, list.size());
		// Copied into a new list so the page does not hold a subList view over the full result.
		page.setRecords(new ArrayList<TenderProjectVo>(list.subList(from, Math.min(from + pageSize, list.size()))));
		return page;
	}

	private static boolean contains(String text, String key) {
		// Null text never matches. The key is already lower-cased by the caller.
		return text != null && text.toLowerCase().contains(key);
	}

	private int count(String sql, Object... params) {
		Object count = queryValue(sql, params);
		// Null or non-numeric results count as 0.
		return count instanceof Number number ? number.intValue() : 0;
	}

	/**
	 * 结束标段的评标：标段的使用状态改为 useStatus；项目下的标段都是该状态时，项目也改为该状态
	 */
	public boolean updateEvaluationComplateStatus(String id, String parentId, String useStatus) {
		// The package is updated first; if that fails, false is returned and the parent is not
		// touched.
		if (execute("update tender_project set use_status = ? where id = ?", useStatus, id) < 0) {
			return false;
		}
		// The parent changes only when no package has a null or different use_status, checked in
		// the same statement. For example, two packages with one still at another status leave the
		// parent unchanged. Zero rows updated still returns true.
		return execute("update tender_project set use_status = ? where id = ? and not exists (select 1 from tender_project"
				+ " where parent_id = ? and (use_status is null or use_status <> ?))", useStatus, parentId, parentId, useStatus) >= 0;
	}

	/** 项目（标段）的评标是否已完成：已结束评标流程（05）或评标已完成（complateStatus 02） */
	public boolean isEvaluationComplate(String tenderId) {
		return count("select count(*) from tender_project where id = ? and (use_status = '05' or complate_status = '02')",
				tenderId) > 0;
	}

	/**
	 * 重新评标：清除专家的评标进度，各步骤回到未开始；cleanData 时一并清除专家的评审记录和汇总结果
	 */
	public boolean restartEvaluation(String id, boolean cleanData) {
		// Expert progress is cleared, and every step's status and control status reset to null,
		// whatever cleanData is.
		execute("delete from expert_evaluation_step where tender_id = ?", id);
		execute("update evaluation_step set step_status = null, control_status = null where tender_id = ?", id);
		if (cleanData) {
			for (String table : new String[] { "expert_evaluation_result", "evaluation_factor_result",
					"supplier_evaluation_step", "supplier_evaluation_result" }) {
				execute("delete from " + table + " where tender_id = ?", id);
			}
		}
		// Always true; the execute results above are not inspected.
		return true;
	}
}
