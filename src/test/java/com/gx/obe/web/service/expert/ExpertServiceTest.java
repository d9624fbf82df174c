/*
 * Tests the ExpertService rules behind the expert page. env seeds projects P1 (with packages P1-1
 * to P1-3), P2 and P3, plus users U1 to U3 with type '02' and W1 with type '03'. Each test saves
 * its own experts on different tenders: P1-1 and P1-2, P3, and P1-3 with P1-COPY. This keeps the
 * leader, sign-in and copy assertions from overlapping. expert() builds unsaved expert rows,
 * execute runs raw SQL, and column reads one column back.
 */
package com.gx.obe.web.service.expert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 专家页（EvaluationExpertManagerComposite 及其导入、复制对话框）所依赖的专家规则：
 * 系统专家、更换组长、签到进度、复制与删除
 */
public class ExpertServiceTest {

	private static final ExpertService expertService = new ExpertService();

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		execute("insert into tender_project (id, parent_id, tender_no, tender_name) values"
				+ " ('P1', null, 'GXZC2024-001', '医疗设备采购'), ('P1-1', 'P1', 'GXZC2024-001-1', 'CT设备'),"
				+ " ('P1-2', 'P1', 'GXZC2024-001-2', '超声设备'), ('P1-3', 'P1', 'GXZC2024-001-3', '检验设备'),"
				+ " ('P2', null, 'GXJS2024-018', '道路改造工程'), ('P3', null, 'GXFW2024-007', '物业管理服务')");
		execute("insert into auth_user (id, user_account, user_name, user_type, use_status) values"
				+ " ('U1', 'zhangsan', '张三', '02', '01'), ('U2', 'lisi', '李四', '02', '01'),"
				+ " ('U3', 'wangwu', '王五', '02', '01'), ('W1', 'zhaoliu', '赵六', '03', '01')");
	}

	@Test
	void theExpertLibraryHoldsOnlyValidExpertAccounts() {
		// SelectExpertComposite 的“系统专家”：临时专家（00）与工作人员不在其中，每人一个未保存的专家记录
		execute("insert into auth_user (id, user_account, user_name, user_type, use_status) values"
				+ " ('TEMP1', '06011230101', '专家1', '02', '00')");
		List<String> names = new ArrayList<String>();
		for (Expert systemExpert : expertService.getSystemExpertList()) {
			// Each entry is built from a user rather than loaded from the expert table, so it has
			// no id and its userId equals its user's id.
			assertNull(systemExpert.getId());
			assertEquals(systemExpert.getUser().getId(), systemExpert.getUserId());
			names.add(systemExpert.getUser().getUserName());
		}
		// Names are compared after sorting, because the list's order is not part of the rule.
		assertEquals(List.of("张三", "李四", "王五").stream().sorted().toList(), names.stream().sorted().toList());
		assertEquals(List.of("李四"), expertService.getExpertListByUserName("李").stream()
				.map(expert -> expert.getUser().getUserName()).toList());
	}

	@Test
	void changingTheLeaderClearsOnlyTheLeaderStepsAndTheVotes() throws Exception {
		// U1 leads both P1-1 and P1-2, and U2 is an ordinary member of P1-1.
		expertService.batchSave(List.of(expert("P1-1", "U1", "1"), expert("P1-1", "U2", "0"), expert("P1-2", "U1", "1")));
		// All three rows start with votes 2 and votes_num 1, so the reset's effect on only P1-1
		// can be seen.
		execute("update expert set votes = 2, votes_num = 1 where tender_id in ('P1-1', 'P1-2')");
		// S2 and S3 have role_type '01' and S1 has '00'. Each expert_evaluation_step row below
		// belongs to one of them.
		execute("insert into evaluation_step (id, tender_id, step_name, step_type, sort_no, role_type) values"
				+ " ('S1', 'P1-1', '符合性审查', '04', 1, '00'), ('S2', 'P1-1', '推荐中标候选人', '07', 2, '01'),"
				+ " ('S3', 'P1-2', '推荐中标候选人', '07', 1, '01')");
		execute("insert into expert_evaluation_step (id, tender_id, step_id, user_id, step_status) values"
				+ " ('E1', 'P1-1', 'S1', 'U1', '02'), ('E2', 'P1-1', 'S2', 'U1', '02'), ('E3', 'P1-2', 'S3', 'U1', '02')");
		assertTrue(expertService.isExistExpertLeader("P1-1"));

		// 同 configLeaderAction：撤销原组长，清除组长的评审结果，重置推选组长的票数
		Expert leader = expertService.getExpert("P1-1", "U1");
		leader.setIsLeader("0");
		// Only the id and isLeader columns are written.
		assertTrue(expertService.updateAssignProperty(leader, new String[] { "id", "isLeader" }));
		assertFalse(expertService.isExistExpertLeader("P1-1"));
		assertTrue(new EvaluationStepService().deleteExpertLeaderEvaluationStepResult("P1-1"));
		expertService.updateVotesAndVotesNumByTenderId(0, 0, "P1-1");

		// Only E2 is gone: it is P1-1's result for step S2, which has role_type '01'. E1, on S1
		// ('00'), and E3, on the other package, stay.
		assertEquals(List.of("E1", "E3"), column("select id from expert_evaluation_step where id like 'E%' order by id"));
		// Rows are ordered by tender, then user: (P1-1, U1) and (P1-1, U2) are reset to 0 0, and
		// (P1-2, U1) keeps 2 1. The || operator concatenates the two values in SQL.
		assertEquals(List.of("0 0", "0 0", "2 1"), column("select votes || ' ' || votes_num from expert"
				+ " where tender_id in ('P1-1', 'P1-2') and user_id in ('U1', 'U2') order by tender_id, user_id"));
		assertTrue(expertService.isExistExpertLeader("P1-2"));
	}

	@Test
	void signingInCompletesTheSignStepProgressUntilNobodyIsLeft() {
		expertService.batchSave(List.of(expert("P3", "U1", "1"), expert("P3", "U2", "0")));
		EvaluationStepService evaluationStepService = new EvaluationStepService();
		// P3 has no evaluation steps until the insert below.
		assertFalse(evaluationStepService.isHasEvaluationStep("P3"));
		execute("insert into evaluation_step (id, tender_id, step_name, step_type, sort_no) values"
				+ " ('SIGN', 'P3', '专家签到', '01', 1), ('SCORE', 'P3', '详细评审', '05', 2)");
		assertTrue(evaluationStepService.isHasEvaluationStep("P3"));
		assertEquals("SIGN", evaluationStepService.getEvaluationStepListByType("P3", "01").get(0).getId());

		// 同 saveSignAction：签到后专家在签到步骤中的进度为已完成，再次保存只改不为空的属性
		ExpertEvaluationStepService stepService = new ExpertEvaluationStepService();
		// Both P3 experts start without a sign type.
		assertEquals(2, expertService.getExpertIdListByTenderIdAndSignTypeisNull("P3").size());
		Expert expert = expertService.getExpert("P3", "U2");
		expert.setSignType("01");
		expert.setSignTime(new Date());
		expertService.updateAssignProperty(expert, new String[] { "id", "signType", "signTime" });
		// Setting the sign type alone creates no progress row for the sign step.
		assertNull(stepService.getExpertEvaluationStep("P3", "SIGN", "U2"));
		ExpertEvaluationStep progress = new ExpertEvaluationStep();
		progress.setStepId("SIGN");
		progress.setTenderId("P3");
		progress.setUserId("U2");
		Date startTime = new Date(System.currentTimeMillis() - 60000);
		progress.setStartTime(startTime);
		progress.setStepStatus("01");
		// The first save creates the row with the start time from one minute ago and status '01'.
		assertTrue(stepService.saveOrUpdateNoEmpty(progress));
		ExpertEvaluationStep saved = stepService.getExpertEvaluationStep("P3", "SIGN", "U2");
		// The second save has a null start time. saveOrUpdateNoEmpty skips null properties, so the
		// stored start time survives while the status changes to '02'.
		saved.setStartTime(null);
		saved.setStepStatus("02");
		assertTrue(stepService.saveOrUpdateNoEmpty(saved));

		saved = stepService.getExpertEvaluationStep("P3", "SIGN", "U2");
		assertEquals("02", saved.getStepStatus());
		assertEquals(startTime, saved.getStartTime());
		// Still one row, so the second save updated the existing row instead of adding one.
		assertEquals(1, stepService.getExpertEvaluationStepList("P3", "U2").size());
		// U2 has signed, so only U1's expert id is left without a sign type.
		assertEquals(List.of(expertService.getExpert("P3", "U1").getId()),
				expertService.getExpertIdListByTenderIdAndSignTypeisNull("P3"));
	}

	@Test
	void copyingAndDeletingExpertsStaysWithinThePackage() {
		expertService.batchSave(List.of(expert("P1-3", "U3", "0")));
		List<Expert> source = expertService.getExpertList("P1-3", "03");
		// The lookup matches the package id exactly, so U3 is not found under its parent P1.
		assertTrue(expertService.getIdListByTenderIdAndUserId("P1-3", "U3"));
		assertFalse(expertService.getIdListByTenderIdAndUserId("P1", "U3"));
		assertTrue(expertService.getUserIdByTenderId("P1-3").contains("U3"));

		// 同 ApplyToOtherTenderPackExpertDialog：目标标段已有专家时先删除，再复制
		String target = "P1-COPY";
		expertService.batchSave(List.of(expert(target, "W1", "0")));
		// Removes the W1 placeholder before copying, as the dialog does when the target already
		// has experts.
		assertTrue(expertService.deleteAllExperts(target));
		// Clearing the id makes batchSave store the copies as new rows. P1-3's originals stay, as
		// the checks at the end confirm.
		for (Expert expert : source) {
			expert.setId(null);
			expert.setTenderId(target);
		}
		assertEquals(source.size(), expertService.batchSave(source));
		assertEquals(source.size(), expertService.getExpertList(target, "03").size());
		assertNotNull(expertService.getExpert(target, "U3"));
		// U3 is found through the project id P1, which both the original and the copied expert
		// rows carry.
		assertTrue(new UserService().getExpertByProjectId("P1").stream().anyMatch(user -> "U3".equals(user.getId())));

		assertTrue(expertService.deleteExpert(target, "U3"));
		// A second delete finds nothing and returns false.
		assertFalse(expertService.deleteExpert(target, "U3"));
		assertNotNull(expertService.getExpert("P1-3", "U3"));
		assertTrue(expertService.deleteAllExperts(target));
		assertTrue(expertService.getExpertList(target, "03").isEmpty());
		assertFalse(expertService.getExpertList("P1-3", "03").isEmpty());
	}

	private static Expert expert(String tenderId, String userId, String isLeader) {
		Expert expert = new Expert();
		expert.setTenderId(tenderId);
		// Any tender id starting with "P1" gets project id "P1"; any other id is used unchanged,
		// so "P3" stays "P3".
		expert.setProjectId(tenderId.startsWith("P1") ? "P1" : tenderId);
		expert.setUserId(userId);
		expert.setIsLeader(isLeader);
		expert.setExpertType("01");
		expert.setCreateTime(new Date());
		return expert;
	}

	/**
	 * Runs one statement without parameters, and any failure is rethrown unchecked.
	 */
	private static void execute(String sql) {
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			st.execute(sql);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the first column of each row as a string, in the query's order. Unlike execute, it
	 * lets SQL exceptions through to the test.
	 */
	private static List<String> column(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
