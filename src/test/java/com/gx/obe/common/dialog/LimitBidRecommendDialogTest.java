/*
 * Tests the package-level winner recommendation dialog. Bids are typed next to each bidder's name
 * label and the recommend button is pressed. The result label of each row and the saved evaluation
 * parameters are then checked. The first case has one bid over the limit, one missing and one
 * exactly at the limit, and the lowest valid bid wins. The second covers an unreadable bid, all
 * bids over the limit, and raising the limit to admit one.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 经济标推荐中标人（标段工作区）：超过最高限价的报价无效，有效报价中最低的推荐为中标人
 */
public class LimitBidRecommendDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final TenderProjectService tenderProjectService = new TenderProjectService();

	/** 一个标段及其投标人 */
	private TenderProjectEntity newPackage(String tenderNo, String... supplierNames) {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setTenderNo(tenderNo);
		tenderProject.setTenderName("教学设备采购（第1包）");
		tenderProject.setTenderType("02");
		tenderProjectService.saveOrUpdate(tenderProject);
		for (String supplierName : supplierNames) {
			Supplier supplier = new Supplier();
			supplier.setTenderId(tenderProject.getId());
			supplier.setSupplierName(supplierName);
			new SupplierService().saveOrUpdate(supplier);
		}
		return tenderProject;
	}

	private static Shell open(Shell parent, TenderProjectEntity tenderProject) {
		LimitBidRecommendDialog dialog = new LimitBidRecommendDialog(parent, tenderProject);
		// Non-blocking open, so the test can act on the shell while the dialog stays up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/** 投标人那一行的控件：名称之后是报价输入框和评审结果 */
	private static Control rowControl(Shell shell, String supplierName, int offset) {
		for (Label label : DialogDriver.find(shell, Label.class)) {
			if (supplierName.equals(label.getText())) {
				List<Control> row = Arrays.asList(label.getParent().getChildren());
				return row.get(row.indexOf(label) + offset);
			}
		}
		throw new AssertionError("没有投标人：" + supplierName);
	}

	/**
	 * The first Text is the limit price, and the remaining arguments come in name and price pairs.
	 * Bidders not named keep what was typed before.
	 */
	private static void enter(Shell shell, String limitPrice, String... namePrices) {
		DialogDriver.find(shell, Text.class).get(0).setText(limitPrice);
		for (int i = 0; i < namePrices.length; i += 2) {
			((Text) rowControl(shell, namePrices[i], 1)).setText(namePrices[i + 1]);
		}
	}

	/**
	 * The messages from one press are joined into a single string for comparison.
	 */
	private static String recommend(Shell shell) {
		DialogDriver.click(shell, "推荐中标人");
		return String.join("", DialogDriver.takeShortMessages());
	}

	private static String result(Shell shell, String supplierName) {
		return ((Label) rowControl(shell, supplierName, 2)).getText();
	}

	@Test
	void recommendsTheLowestBidNotAboveTheLimitPrice() {
		TenderProjectEntity tenderProject = newPackage("LB-01", "南宁市教育装备有限公司", "广西华联科技有限公司",
				"柳州远航商贸有限公司", "桂林新世纪设备有限公司", "北海海联贸易有限公司");
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(parent, tenderProject);
			assertEquals("最高限价不能为空！", recommend(shell));
			// Limit 1200000: 1180000 is valid, 1250000 is over, and 1096500.50 is the lowest valid
			// bid, so it is recommended. 1200000 at the limit is still valid, and the fourth
			// bidder has no bid.
			enter(shell, "1200000", "南宁市教育装备有限公司", "1180000", "广西华联科技有限公司", "1250000",
					"柳州远航商贸有限公司", "1096500.50", "北海海联贸易有限公司", "1200000");
			assertEquals("保存成功！", recommend(shell));
			assertEquals("有效", result(shell, "南宁市教育装备有限公司"));
			assertEquals("超过最高限价", result(shell, "广西华联科技有限公司"));
			assertEquals("推荐中标", result(shell, "柳州远航商贸有限公司"));
			assertEquals("未报价", result(shell, "桂林新世纪设备有限公司"));
			assertEquals("有效", result(shell, "北海海联贸易有限公司"));

			TenderProjectEntity saved = tenderProjectService.getById(tenderProject.getId());
			assertEquals("00", saved.getEvaluationParamByKey("winBidType"));
			assertEquals("柳州远航商贸有限公司", saved.getEvaluationParamByKey("winnerName"));
			// compareTo makes 1200000 equal the stored value whatever its scale.
			assertEquals(0, new BigDecimal("1200000").compareTo(saved.getBidPriceLimit()));
			Map<?, ?> prices = (Map<?, ?>) saved.getEvaluationParamByKey(LimitBidRecommendDialog.LIMIT_BID_PRICES);
			// Four bidders entered prices, so four are stored; the bidder without a price is left
			// out.
			assertEquals(4, prices.size());
			shell.close();

			//再打开时带出最高限价与已录入的报价
			shell = open(parent, tenderProject);
			assertEquals("1200000", DialogDriver.find(shell, Text.class).get(0).getText());
			assertEquals("1096500.50", ((Text) rowControl(shell, "柳州远航商贸有限公司", 1)).getText());
		} finally {
			parent.dispose();
		}
	}

	@Test
	void aBidAtTheLimitIsValidButNoWinnerWhenAllExceedIt() {
		TenderProjectEntity tenderProject = newPackage("LB-02", "甲公司", "乙公司");
		Shell parent = new Shell(Display.getDefault());
		try {
			Shell shell = open(parent, tenderProject);
			enter(shell, "800000", "甲公司", "800000.01", "乙公司", "九十万");
			assertEquals("请输入正确的经济标报价：乙公司", recommend(shell));
			enter(shell, "800000", "乙公司", "950000");
			// With 800000.01 and 950000 both above 800000, no winner is chosen, and neither a
			// winner nor a limit is saved.
			assertEquals("没有不超过最高限价的有效报价，无法推荐中标人！", recommend(shell));
			assertEquals("超过最高限价", result(shell, "甲公司"));
			TenderProjectEntity saved = tenderProjectService.getById(tenderProject.getId());
			assertNull(saved.getEvaluationParamByKey("winnerName"));
			assertNull(saved.getBidPriceLimit());

			//最高限价本身是有效报价
			enter(shell, "800000.01");
			assertEquals("保存成功！", recommend(shell));
			assertEquals("推荐中标", result(shell, "甲公司"));
			assertEquals("甲公司", tenderProjectService.getById(tenderProject.getId()).getEvaluationParamByKey("winnerName"));
		} finally {
			parent.dispose();
		}
	}
}
