/*
 * Checks the bid opinion page. It lists suppliers whose opening succeeded and were not revoked,
 * and requests a per-supplier edit lock before an opinion can be saved. It also opens the waste
 * bid step, either as a new step or as a view of its result. Fixtures are inserted with plain SQL
 * through sql(), and results are read back through the page and SupplierEvaluationResultService.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.SupplierEvaluationResultService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 评（废）标意见：开标成功的投标人，录入意见（录入锁），废标步骤 */
public class SupplierEvaluactionOpinionCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	/**
	 * Binds each parameter by 1-based position in the order given and runs one update.
	 * Try-with-resources closes the statement and connection even when the update fails.
	 */
	private static void sql(String sql, Object... params) throws Exception {
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void listsSuppliersSavesAnOpinionUnderTheEditLockAndOpensTheWasteStep() throws Exception {
		//投标人 A、B、C（已撤销）；专家端的结论 A 合格，B 不合格
		String t = "OP-1";
		ExpertData.newProject(t, null);
		for (String s : new String[] { "A", "B", "C" }) {
			// sort_no is the letter offset: A is 0, B is 1 and C is 2. C gets revoke status 01, so
			// it must not be listed.
			sql("insert into supplier (id, tender_id, supplier_name, sort_no) values (?, ?, ?, ?)", t + s, t, s + "公司", s.charAt(0) - 'A');
			sql("insert into supplier_opening_result (id, tender_id, supplier_id, bid_opening_status, revoke_status) values (?, ?, ?, '01', ?)",
					t + s, t, t + s, "C".equals(s) ? "01" : "00");
		}
		// A's result is held by user 'other' through apply_user_id, while B's has no holder.
		sql("insert into supplier_evaluation_result (id, tender_id, supplier_id, accessment, sort_no, apply_user_id) values"
				+ " ('A', ?, 'OP-1A', '01', 1, 'other'), ('B', ?, 'OP-1B', '02', 2, null)", t, t);
		Composite page = screen.open("EvaluationOpinionAction", "OP-1");
		// Only A and B appear, in sort order. The revoked supplier C is left out.
		assertEquals(List.of("A公司|未撤销", "B公司|已撤销"), rows(grid(page), 0, 1));
		//A 由他人录入中：申请不到，不能保存
		assertEquals(List.of("操作失败！"), takeShortMessages());
		assertFalse(find(page, BigButton.class).get(0).getEnabled());

		// The waste view must list only B.
		click(page, "显示废标");
		assertEquals(List.of("B公司|已撤销"), rows(grid(page), 0, 1));
		List<Text> texts = find(page, Text.class);
		// An opinion of only a blank must be refused as empty.
		texts.get(1).setText(" ");
		click(page, "保存废标意见");
		assertEquals(List.of("废标意见不能为空！"), takeShortMessages());
		texts.get(0).setText("第3.2条");
		texts.get(1).setText("报价超过预算");
		click(page, "保存废标意见");
		assertEquals(List.of("保存成功！"), takeShortMessages());
		var r = new SupplierEvaluationResultService().getSupplierEvaluationResultByTenderIdAndSupplierId("OP-1", "OP-1B");
		// The stored result holds the entered request and opinion, 项目经理 as editor, and no apply
		// user after saving.
		assertEquals("第3.2条|报价超过预算|项目经理|null", r.getBiddingRequest() + "|" + r.getEvaluationOpinion() + "|" + r.getOpinionEditor() + "|" + r.getApplyUserId());

		//废标：没有废标步骤时新建，有时显示其结果
		List<String> shells = new ArrayList<String>();
		// With no waste step yet, the dialog is expected to be titled 新建废标, and the handler just
		// closes it.
		onNextShell(shell -> {
			shells.add(shell.getText());
			shell.close();
		});
		click(page, "废标");
		ExpertData.addExpert(t, "U1", "王", "wang", 2, "1");
		// A waste step of type 14 and one expert's result are inserted, so the next click shows
		// the result dialog instead.
		sql("insert into evaluation_step (id, tender_id, step_name, step_type, role_type) values ('W', ?, '废标', '14', '00')", t);
		sql("insert into expert_evaluation_result (id, tender_id, step_id, user_id, accessment, supplier_opinion) values ('R', ?, 'W', 'U1', '01', '不足三家')", t);
		onNextShell(shell -> {
			shells.add(shell.getText() + "|" + rows(grid(shell), 1, 3, 4));
			click(shell, "关闭");
		});
		click(page, "废标");
		// The result dialog row shows the expert's name, 同意废标 and the reason from the inserted
		// result.
		assertEquals(List.of("新建废标", "废标结果|[王|同意废标|不足三家]"), shells);
	}
}
