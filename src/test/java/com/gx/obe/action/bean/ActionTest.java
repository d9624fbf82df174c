/*
 * Checks that the refresh methods of Action reload the current project and its rule from the
 * database instead of keeping the copies set on the action. The class-wide setup inserts a parent
 * project, one package under it and a rule for that package; each test sets a stale entity on the
 * action and then changes the row directly through JDBC, so only a real reload sees the new
 * values. The reloaded objects replace the ones the action held.
 */
package com.gx.obe.action.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.DBHelper;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 动作重新读取当前项目和规则（SubPackageMenuEnterComposite 进入标段时这样取标段、所属项目和开标时间）
 */
public class ActionTest {

	/** 项目菜单的动作 */
	static class ProjectAction extends Action {
		@Override
		public void run() {
		}
	}

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// One row is the parent with a null parent_id, the other points to it through
			// parent_id; the refresh must follow that link to fill getParentProjectEntity.
			st.execute("insert into tender_project (id, parent_id, tender_no, tender_name, is_pack) values"
					+ " ('P1', null, 'GXZC2024-001', '医疗设备采购', '01'),"
					+ " ('P1-1', 'P1', 'GXZC2024-001-1', 'CT设备', null)");
			st.execute("insert into tender_project_rule (id, tender_id, bid_opening_start_time, score_round) values"
					+ " ('R1', 'P1-1', timestamp '2024-06-18 09:30:00', 2)");
		}
	}

	@Test
	void refreshesThePackageWithItsParentProject() throws Exception {
		Action action = new ProjectAction();
		TenderProjectEntity listed = new TenderProjectEntity();
		listed.setId("P1-1");
		listed.setTenderName("CT设备");
		action.setTenderProject(listed);
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// Changed after setTenderProject, so the assertions below only pass if the entity is
			// read again by its id.
			st.execute("update tender_project set tender_name = 'CT设备（二次）', bid_opening_status = '02' where id = 'P1-1'");
		}

		TenderProjectEntity refreshed = action.refreshTenderProject();
		assertEquals("CT设备（二次）", refreshed.getTenderName());
		assertEquals("02", refreshed.getBidOpeningStatus());
		assertEquals("GXZC2024-001", refreshed.getParentProjectEntity().getTenderNo());
		assertSame(refreshed, action.getTenderProject());
		// 动作以数据 tenderProjectEntity 取当前项目
		assertSame(refreshed, action.getData("tenderProjectEntity"));
	}

	@Test
	void refreshesTheRuleOfTheCurrentProject() throws Exception {
		Action action = new ProjectAction();
		TenderProjectEntity pack = new TenderProjectEntity();
		pack.setId("P1-1");
		action.setTenderProject(pack);
		// An empty rule is set, so the refreshed rule can only be found through the current
		// project's id, which the tenderId assertion confirms.
		action.setTenderProjectRule(new TenderProjectRuleEntity());
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			st.execute("update tender_project_rule set score_round = 3 where id = 'R1'");
		}
		TenderProjectRuleEntity rule = action.refreshTenderProjectRule();
		assertEquals("P1-1", rule.getTenderId());
		assertEquals(3, rule.getScoreRoundIntVal());
		assertSame(rule, action.getTenderProjectRule());
	}
}
