/*
 * Drives the supplier evaluation result page of a fresh project SR-1. It picks a combo entry,
 * types a winner name and saves, then reloads the project through the service to check that both
 * values landed in its evaluation params.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 中标候选人公示的资料存入项目的评标参数 */
public class SupplierEvaluationResultCompositeTest {

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	@Test
	void savesTheWinnerDetailsIntoTheProjectParams() {
		ExpertData.newProject("SR-1", null);
		Composite page = screen.open("SupplierEvaluationResultAction", "SR-1");
		// Index 2 of the first combo is expected to be stored as winBidType "01", and the second
		// Text field is the winner name.
		find(page, Combo.class).get(0).select(2);
		find(page, Text.class).get(1).setText("A公司");
		click(page, "保存上传材料");
		TenderProjectEntity project = new TenderProjectService().getById("SR-1");
		// Joining both params with "|" checks them in one assertion, so a swapped or missing value
		// shows up in the same message.
		assertEquals("01|A公司", project.getEvaluationParamByKey("winBidType") + "|" + project.getEvaluationParamByKey("winnerName"));
	}
}
