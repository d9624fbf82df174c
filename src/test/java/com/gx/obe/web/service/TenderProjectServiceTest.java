/*
 * Runs TenderProjectService's project-list, package-list, opening and entry queries against one
 * set of rows seeded in env. The seed gives admin three top-level projects: P1 with packages P1-1
 * to P1-3, P2, and an archived P3. A fourth project, P4, belongs to "other". Opening times come
 * from tender_project_rule rows, and some packages also get suppliers and worker rows. The status
 * test changes P1-3 only inside a try/finally. The delete and entry tests add their own rows, so
 * the seed stays as the other assertions expect. Every database write goes through execute and
 * every count through count, and each call opens its own connection from DBHelper.
 */
package com.gx.obe.web.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.vo.TenderPackOpeningInfo;
import com.gx.obe.web.vo.TenderProjectVo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * “我的项目”列表与标段列表的查询（按 TenderProjectListComposite、SubPackageListComposite 的调用），
 * 以及删除项目、进入项目时看的状态
 */
public class TenderProjectServiceTest {

	/**
	 * One service instance shared by every test in the class.
	 */
	private static final TenderProjectService service = new TenderProjectService();

	@BeforeAll
	static void env() throws Exception {
		// Called before any row is inserted, since all the inserts below depend on the environment
		// it prepares.
		com.gx.obe.TestEnv.init();
		// Each opening time is a fixed offset from the start of today, next month or last month.
		// This puts each time inside exactly one of the ranges used in
		// filtersByStatusAndOpeningTimeAsTheListMenusDo.
		Date today = DateUtils.add(DateUtils.getDayBegin(), 4, 10);
		Date nextMonth = DateUtils.add(DateUtils.getBeginDayOfMonth(1), 3, 2);
		Date lastMonth = DateUtils.add(DateUtils.getBeginDayOfMonth(-1), 3, 2);
		// 管理员的项目：一个带三个标段的项目（两个已评完）、两个单项目（一个已归档），另有别人的项目
		project("P1", null, "admin", "GXZC2024-001", "南宁市第一人民医院医疗设备采购", null, null, null);
		// P1-1 and P1-2 get "02" for both opening status and completion status, while P1-3 keeps
		// nulls. P1's opened and evaluated counts of 2 out of 3 come from this.
		project("P1-1", "P1", "admin", "GXZC2024-001-1", "CT设备", null, "02", "02");
		project("P1-2", "P1", "admin", "GXZC2024-001-2", "超声设备", null, "02", "02");
		project("P1-3", "P1", "admin", "GXZC2024-001-3", "检验设备", null, null, null);
		project("P2", null, "admin", "GXJS2024-018", "柳州市滨江路道路改造工程", null, null, null);
		project("P3", null, "admin", "GXFW2024-007", "桂林市物业管理服务", null, null, null);
		project("P4", null, "other", "GXZC2024-099", "钦州港码头扩建", null, null, null);
		// project() always writes use_status '01', so P3 is switched to '05' afterwards. That
		// makes it the archived project that the "02" filter treats as completed.
		execute("update tender_project set use_status = '05' where id = 'P3'");
		// P1 gets no rule of its own, so its time has to come from its packages. P1-1 has today
		// and P1-2 has next month, so the earliest is today. P1-3 has no rule at all.
		rule("P1-1", today);
		rule("P1-2", nextMonth);
		rule("P2", nextMonth);
		rule("P3", lastMonth);
		rule("P4", today);
		// All three suppliers belong to P1-1, and S2 has no sign_time. This gives 3 tenderers and
		// 2 signed ones in the opening-info test.
		execute("insert into supplier (id, tender_id, supplier_name, sign_time) values"
				+ " ('S1', 'P1-1', '广西华康医疗器械有限公司', current_timestamp),"
				+ " ('S2', 'P1-1', '南宁迈瑞科技有限公司', null),"
				+ " ('S3', 'P1-1', '柳州博远贸易有限公司', current_timestamp)");
		// other 是 P2 的工作人员，P3 的监督人员
		execute("insert into worker (id, project_id, tender_id, user_id, member_type, monitor_type) values"
				+ " ('W1', 'P2', 'P2', 'other', '01', null), ('W2', 'P3', 'P3', 'other', '00', '00')");
	}

	@Test
	void myProjectsPageByPageWithoutPackagesOrOtherUsersProjects() {
		// Page 1 with a page size of 2. The total is 3 because only admin's top-level projects P1,
		// P2 and P3 are counted; packages and other's P4 are left out. Three rows at two per page
		// make 2 pages. P2 (next month) sorts before P1 (today), and P3 (last month) moves to page
		// 2.
		Page<TenderProjectVo> page1 = service.getMyProjectPageList("admin", null, null, null, null, 1, 2);
		assertEquals(3, page1.getTotal());
		assertEquals(2, page1.getPages());
		// 开标时间晚的在前；项目的开标时间取其标段中最早的
		assertEquals(List.of("P2", "P1"), ids(page1));
		Page<TenderProjectVo> page2 = service.getMyProjectPageList("admin", null, null, null, null, 2, 2);
		assertEquals(List.of("P3"), ids(page2));

		// P1 is the second record on page 1. It has 3 packages, and two of them, P1-1 and P1-2,
		// carry the "02" opening and completion statuses.
		TenderProjectVo p1 = page1.getRecords().get(1);
		assertEquals(3, p1.getChildCount());
		assertEquals(2, p1.getOpeningComplateCount());
		assertEquals(2, p1.getEvaluationComplateCount());
		// This equals P1-1's opening time, because today is earlier than P1-2's next-month time.
		assertEquals(DateUtils.add(DateUtils.getDayBegin(), 4, 10), p1.getBidOpeningStartTime());
	}

	@Test
	void searchesNameNumberAndPinyinInitials() {
		// Matches a substring of P2's Chinese name.
		assertEquals(List.of("P2"), ids(service.getMyProjectPageList("admin", null, "滨江路", null, null, 1, 10)));
		// The lower-case "gxfw" matches P3's tender number GXFW2024-007, so the number search
		// ignores case.
		assertEquals(List.of("P3"), ids(service.getMyProjectPageList("admin", null, "gxfw", null, null, 1, 10)));
		// 桂林市物业管理服务 → glswyglfw
		assertEquals(List.of("P3"), ids(service.getMyProjectPageList("admin", null, "WYGL", null, null, 1, 10)));
		// Matches P1 through the initials of its name.
		assertEquals(List.of("P1"), ids(service.getMyProjectPageList("admin", null, "nnsdyrmyy", null, null, 1, 10)));
		// The text occurs only in P4's name, and P4 belongs to "other", so admin gets no rows.
		assertEquals(0, service.getMyProjectPageList("admin", null, "钦州", null, null, 1, 10).getTotal());
	}

	@Test
	void filtersByStatusAndOpeningTimeAsTheListMenusDo() {
		// 未完成 / 已完成：归档的项目、所有标段都已评完的项目算已完成
		assertEquals(List.of("P2", "P1"), ids(service.getMyProjectPageList("admin", "01", null, null, null, 1, 10)));
		// Once P1-3 is also marked "02", all three of P1's packages are complete and P1 joins P3
		// under "02", listed first because today is later than last month. The finally block
		// restores the null so the next assertion and other tests see P1 as unfinished again.
		execute("update tender_project set complate_status = '02' where id = 'P1-3'");
		try {
			assertEquals(List.of("P1", "P3"), ids(service.getMyProjectPageList("admin", "02", null, null, null, 1, 10)));
		} finally {
			execute("update tender_project set complate_status = null where id = 'P1-3'");
		}
		// With P1-3 restored, only the archived P3 counts as completed.
		assertEquals(List.of("P3"), ids(service.getMyProjectPageList("admin", "02", null, null, null, 1, 10)));
		// 今天、下月、上月
		assertEquals(List.of("P1"), ids(service.getMyProjectPageList("admin", null, null, DateUtils.getDayBegin(),
				DateUtils.getDayEnd(), 1, 10)));
		// P1-2 also opens next month, but P1's own time is its earliest package's, which is today.
		// So only P2 falls in next month's range.
		assertEquals(List.of("P2"), ids(service.getMyProjectPageList("admin", null, null,
				DateUtils.getBeginDayOfMonth(1), DateUtils.getEndDayOfMonth(1), 1, 10)));
		assertEquals(List.of("P3"), ids(service.getMyProjectPageList("admin", "02", null,
				DateUtils.getBeginDayOfMonth(-1), DateUtils.getEndDayOfMonth(-1), 1, 10)));
	}

	@Test
	void workersSeeTheirProjectsAndSupervisorsTheSupervisedOnes() {
		// "other" owns P4 and is a worker on P2 (member_type '01'). Its '00' worker row on P3 does
		// not put P3 in this list. P2 comes first because next month is later than today.
		assertEquals(List.of("P2", "P4"), ids(service.getMyProjectPageList("other", null, null, null, null, 1, 10)));
		// The supervised list comes from W2, the only worker row with member_type '00' and a
		// monitor_type.
		assertEquals(List.of("P3"), ids(service.getSuperviseProjectPageList("other", null, null, null, null, 1, 10)));
		// admin has no worker rows, so nothing is supervised.
		assertEquals(0, service.getSuperviseProjectPageList("admin", null, null, null, null, 1, 10).getTotal());
	}

	@Test
	void packagesOfAProjectWithSupplierCounts() {
		// Lists the packages of P1 with a page size of 2, giving 3 in total and P1-3 alone on page
		// 2.
		Page<TenderProjectVo> page = service.getTenderPackPageList("P1", null, null, 1, 2);
		assertEquals(3, page.getTotal());
		assertEquals(List.of("P1-1", "P1-2"), ids(page));
		// P1-1's count of 3 includes S2, which never signed, so every supplier row is counted.
		assertEquals(3, page.getRecords().get(0).getSupplierCount());
		assertEquals(0, page.getRecords().get(1).getSupplierCount());
		assertEquals(List.of("P1-3"), ids(service.getTenderPackPageList("P1", null, null, 2, 2)));

		// 有下属标段的就是带标段的项目
		assertTrue(service.getTenderProjectInfo("P1").hasSubPacks());
		// P2 has no rows pointing to it as parent.
		assertFalse(service.getTenderProjectInfo("P2").hasSubPacks());
	}

	@Test
	void openingInfoCountsSignedAndOpenedOnlyWhenTheOpeningIsComplete() {
		// The tender count includes all three supplier rows, while the signed count leaves out S2,
		// which has no sign_time.
		TenderPackOpeningInfo info = service.getTenderPackOpeningInfo("P1-1", "00");
		assertEquals(3, info.getTenderCount());
		assertEquals(2, info.getSignCount());
		assertEquals(2, info.getDecCount());
		// 两阶段开标的经济标：报价录入完成才算开标
		assertEquals(0, service.getTenderPackOpeningInfo("P1-1", "02").getDecCount());
		// P1-3 has no supplier rows, so its counts are zero.
		assertEquals(0, service.getTenderPackOpeningInfo("P1-3", "00").getTenderCount());
	}

	@Test
	void entryChecksBidInfoAndEvaluationProgress() {
		// P1-1 is the only package with supplier rows. Its parent P1 also answers true, and P1-2
		// answers false.
		assertTrue(service.isGetLatestBidinfo("P1-1"));
		assertTrue(service.isGetLatestBidinfo("P1"));
		assertFalse(service.isGetLatestBidinfo("P1-2"));

		// Both steps start at status '00'. These rows are not removed afterwards.
		execute("insert into evaluation_step (id, tender_id, step_name, step_type, step_status, sort_no) values"
				+ " ('E1', 'P1-2', '符合性审查', '04', '00', 1), ('E2', 'P1-2', '详细评审', '05', '00', 2)");
		// Neither step has left status '00', so the package is not in progress.
		assertFalse(service.isInProgress("P1-2", null));
		// With E1 moved to '01', the package is in progress in general and for E1's step_type
		// '04'. E2's type '05' is still '00', so the check for '05' stays false.
		execute("update evaluation_step set step_status = '01' where id = 'E1'");
		assertTrue(service.isInProgress("P1-2", null));
		assertTrue(service.isInProgress("P1-2", "04"));
		assertFalse(service.isInProgress("P1-2", "05"));
	}

	@Test
	void removingAProjectRemovesItsPackagesAndTheirData() {
		// D1 and its package D1-1 are separate from the seed, so deleting them cannot touch P1 to
		// P4.
		project("D1", null, "admin", "DEL-001", "待删除项目", "01", null, null);
		project("D1-1", "D1", "admin", "DEL-001-1", "待删除标段", null, null, null);
		rule("D1-1", new Date());
		execute("insert into supplier (id, tender_id, supplier_name) values ('DS1', 'D1-1', '某公司')");
		execute("insert into expert (id, tender_id, user_id) values ('DE1', 'D1-1', 'u1')");
		// Deleting the project must also delete its package, the package's rule, and its supplier
		// and expert rows.
		assertTrue(service.removeTenderProject("D1"));
		assertNull(service.getById("D1"));
		assertNull(service.getById("D1-1"));
		assertNull(new ProjectRuleService().getProjectRule("D1-1"));
		assertEquals(0, count("select count(*) from supplier where tender_id = 'D1-1'"));
		assertEquals(0, count("select count(*) from expert where tender_id = 'D1-1'"));
		// S1 to S3 from the seed still exist, so only D1-1's supplier row was deleted.
		assertEquals(3, count("select count(*) from supplier"));
	}

	/**
	 * Collects tender ids in page order, because the assertions compare order as well as content.
	 */
	private static List<String> ids(Page<TenderProjectVo> page) {
		List<String> ids = new ArrayList<String>();
		for (TenderProjectVo vo : page.getRecords()) {
			ids.add(vo.getTenderId());
		}
		return ids;
	}

	/**
	 * Inserts a project row with tender_type '02' and with remote_status and use_status '01'. The
	 * remaining columns come from the arguments, bound in order, and a null argument is stored as
	 * null.
	 */
	private static void project(String id, String parentId, String userId, String tenderNo, String tenderName,
			String isPack, String bidOpeningStatus, String complateStatus) {
		execute("insert into tender_project (id, parent_id, user_id, tender_no, tender_name, tender_type, is_pack,"
				+ " remote_status, use_status, bid_opening_status, complate_status) values (?, ?, ?, ?, ?, '02', ?, '01',"
				+ " '01', ?, ?)", id, parentId, userId, tenderNo, tenderName, isPack, bidOpeningStatus, complateStatus);
	}

	/**
	 * The rule id is "R" plus the tender id, so each tender gets at most one rule from this
	 * helper. Timestamp keeps the time of day, which the date-range filters rely on.
	 */
	private static void rule(String tenderId, Date bidOpeningStartTime) {
		execute("insert into tender_project_rule (id, tender_id, bid_opening_start_time) values (?, ?, ?)",
				"R" + tenderId, tenderId, new Timestamp(bidOpeningStartTime.getTime()));
	}

	/**
	 * Binds parameters by 1-based position in the order given. Any failure is rethrown unchecked,
	 * so a broken insert fails the setup or test immediately.
	 */
	private static void execute(String sql, Object... params) {
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the first column of the first row, which is how a count(*) query returns its result.
	 */
	private static int count(String sql) {
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement();
				java.sql.ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
