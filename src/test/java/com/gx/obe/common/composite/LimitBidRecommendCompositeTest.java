/*
 * Tests the economic-bid winner recommendation page. A project with three bidders is opened, and
 * the recommendation dialog is filled with a limit price and two bids. The page grid and labels
 * are then checked. The dialog handler is registered before the page button is clicked, since that
 * click opens the dialog.
 */
package com.gx.obe.common.composite;

import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiTexts;
import com.gx.obe.evaluation.step.StepTestDriver;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 经济标推荐中标人：对话框中推荐后，页面显示各投标人的评审结果和中标人 */
public class LimitBidRecommendCompositeTest {

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	@Test
	void showsTheRecommendationMadeInTheDialog() {
		ExpertData.newProject("LB-1", null);
		for (String s : new String[] { "A", "B", "C" }) {
			StepTestDriver.addSupplier("LB-1", s, s + "公司");
		}
		Composite page = screen.open("LimitBidRecommonedAction", "LB-1");
		// Before any entry each row shows an empty price and the not-quoted result, with columns 1
		// to 3 joined by bars.
		assertEquals(List.of("A公司||未报价", "B公司||未报价", "C公司||未报价"), rows(grid(page), 1, 2, 3));
		onNextShell(shell -> {
			List<Text> texts = find(shell, Text.class);
			// The first Text takes the limit price, then one field per bidder in order: A bids
			// 120, above the limit of 100, B bids 90, and C is left blank.
			texts.get(0).setText("100");
			texts.get(1).setText("120");
			texts.get(2).setText("90");
			click(shell, "推荐中标人");
			shell.close();
		});
		click(page, "推荐中标人");
		// Collects the short messages the recommendation raised; their content is not checked
		// here.
		takeShortMessages();
		//超过最高限价的无效，未报价的不参与，有效报价中最低的推荐
		assertEquals(List.of("A公司|120|超过最高限价", "B公司|90|推荐中标", "C公司||未报价"), rows(grid(page), 1, 2, 3));
		assertTrue(UiTexts.labels(page).contains("最高限价：100元\n推荐中标人：B公司"), UiTexts.labels(page));
	}
}
