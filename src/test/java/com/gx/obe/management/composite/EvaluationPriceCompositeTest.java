/*
 * Seeds one opened bidder through raw SQL, with two price items of 100 and 50 that are both
 * counted in a total of 150, then opens the LoadEvaluationPriceAction page and works on its
 * KTable. modify registers a handler for the correction dialog before editing the cell that opens
 * it; the checks then read the table again, since a correction makes the page reload its values.
 * The other tests change which prices may be corrected, or the exchange rate, through dialogs
 * opened by toolbar buttons.
 */
package com.gx.obe.management.composite;

import static java.lang.String.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.TenderProjectService;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.model.CommonKtableCModel;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ECombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 项目菜单“评标价”：评标价汇总表，加减金额修正评标价（附修正原因），设置可更正的报价，汇率折算
 */
public class EvaluationPriceCompositeTest {

	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	@Test
	void correctsTheTotalThenAnItemByAddingOrSubtracting() throws Exception {
		KTable table = open("EP1", "CNY");
		// Column 6 holds the total price in row 1.
		assertEquals("150.00", ScreenDriver.cell(table, 6, 1));
		// 总价减 20；再给设备费加 5：投标人的评标价回到各分项之和（表格从库中重读）
		modify(table, 6, "减", "20", "报价算术错误");
		// Column 7 shows the correction reason next to the corrected total.
		assertEquals("130.00|报价算术错误", ScreenDriver.cell(table, 6, 1) + "|" + ScreenDriver.cell(table, 7, 1));
		modify(table, 4, "加", "5", "报价算术错误");
		// Adding 5 to the item in column 4 gives 105, and the total is recomputed from the items
		// as 105 + 50 = 155, so the earlier −20 is gone.
		assertEquals("105.00|155.00", ScreenDriver.cell(table, 4, 1) + "|" + ScreenDriver.cell(table, 6, 1));
	}

	@Test
	void onlyTheCheckedPricesMayBeCorrected() throws Exception {
		KTable table = open("EP2", "CNY");
		ScreenDriver.onNextShell(shell -> {
			// Unticks the first checkbox, the total price, and saves.
			ScreenDriver.find(shell, org.eclipse.swt.widgets.Button.class).get(0).setSelection(false);// 投标总价
			UiEvents.click(shell, "保存");
		});
		UiEvents.click(screen.shell(), "更正报价");
		// Only the two item codes seeded as C0 and C1 stay correctable.
		assertEquals("C0,C1", new TenderProjectService().getById("EP2").getEvaluationParamByKey("PARAM_EDIT_PRICE_CODES"));
		// The total's cell has no editor any more, while an item cell keeps one.
		assertNull(model(table).getCellEditor(6, 1));
		assertNotNull(model(table).getCellEditor(4, 1));
	}

	@Test
	void convertsForeignPricesWithTheExchangeRate() throws Exception {
		KTable table = open("EP3", "USD");
		ScreenDriver.onNextShell(shell -> {
			// A rate of 7 for the bidder's currency: 100 × 7 = 700, 50 × 7 = 350, total 1050.
			ScreenDriver.find(shell, Text.class).get(0).setText("7");// 美元
			UiEvents.click(shell, "保存");
		});
		UiEvents.click(screen.shell(), "汇率折算");
		table = ScreenDriver.find(screen.shell(), KTable.class).get(0);// 换算后重建的表格
		assertEquals("700.00|350.00|1050.00", ScreenDriver.cell(table, 4, 1) + "|" + ScreenDriver.cell(table, 5, 1)
				+ "|" + ScreenDriver.cell(table, 6, 1));
		// 修正的是报价币种的金额，修正后再按汇率换算
		modify(table, 4, "加", "10", "漏项");
		// The correction applies to the bid currency: (100 + 10) × 7 = 770, and the total is 770 +
		// 350 = 1120.
		assertEquals("770.00|1120.00", ScreenDriver.cell(table, 4, 1) + "|" + ScreenDriver.cell(table, 6, 1));
	}

	/** 在评标价单元格上修正：选加或减，输入金额与原因后保存 */
	private void modify(KTable table, int col, String way, String amount, String reason) {
		ScreenDriver.onNextShell(shell -> {
			// MouseUp on the first ECombo opens its list as a child shell, and way (加 or 减) is
			// clicked there.
			ScreenDriver.find(shell, ECombo.class).get(0).notifyListeners(SWT.MouseUp, new Event());
			for (Shell popup : shell.getShells()) {
				UiEvents.click(popup, way);
			}
			// Text 0 takes the amount, text 1 the reason.
			List<Text> texts = ScreenDriver.find(shell, Text.class);
			texts.get(0).setText(amount);
			texts.get(1).setText(reason);
			UiEvents.click(shell, "保存");
		});
		ScreenDriver.flush();// 表格排好后才能点中单元格
		try {
			// Editing with an empty value only triggers the cell so the correction dialog opens;
			// the handler above makes the change.
			ScreenDriver.editCell(table, col, 1, "");
		} catch (AssertionError buttonCell) {
			// 修正的单元格是按钮单元格，没有编辑框
		}
	}

	private static CommonKtableCModel model(KTable table) throws Exception {
		// KTable keeps its model in a private field named model, read through reflection so the
		// tests can ask for a cell's editor.
		Field model = KTable.class.getDeclaredField("model");
		model.setAccessible(true);
		return (CommonKtableCModel) model.get(table);
	}

	/**
	 * 项目（评标币种人民币，元）中一个已开标的投标人（币种 currencyCode），设备费 100、安装费 50（计入总价），
	 * 打开其“评标价”页面
	 */
	private KTable open(String id, String currencyCode) throws Exception {
		ExpertData.newProject(id, null);
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			// %<s reuses the previous argument, so id and tender_id are both the given id; bid and
			// evaluation currency are CNY in 元.
			st.executeUpdate(format("insert into tender_project_rule (id, tender_id, currency_code, price_unit, eval_currency_code,"
					+ " eval_price_unit) values ('%s', '%<s', 'CNY', '元', 'CNY', '元')", id));
			st.executeUpdate(format("insert into supplier (id, tender_id, supplier_name) values ('%s-S', '%<s', '南宁医疗设备有限公司')", id));
			st.executeUpdate(format("insert into supplier_opening_result (id, tender_id, supplier_id, bid_price, evaluation_price,"
					+ " bid_opening_status) values ('%s', '%<s', '%<s-S', 150, 150, '01')", id));
			for (int i = 0; i < 2; i++) {
				// '%1$s' and '%2$d' reuse the id and the loop index, so the codes are C0 and C1
				// and sortNo is 0 and 1, while the plain '%s' takes the item name.
				st.executeUpdate(format("insert into bid_price (id, tender_id, bid_price_code, bid_price_name, join_total, sort_no)"
						+ " values ('%s-P%d', '%1$s', 'C%2$d', '%s', '01', %2$d)", id, i, i == 0 ? "设备费" : "安装费"));
				// The trailing %s and %4$s both take the amount, so the bid price and the
				// evaluation price start equal, in the given currency.
				st.executeUpdate(format("insert into bid_price_result (id, tender_id, supplier_id, bid_price_id, currency_code,"
						+ " join_total, bid_price, evaluation_price) values ('%s-P%d', '%1$s', '%1$s-S', '%1$s-P%2$d', '%s', '01', %s, %4$s)",
						id, i, currencyCode, i == 0 ? "100" : "50"));
			}
		}
		screen.open("LoadEvaluationPriceAction", id);
		// The page's first KTable is the price table the tests work on.
		return ScreenDriver.find(screen.shell(), KTable.class).get(0);
	}
}
