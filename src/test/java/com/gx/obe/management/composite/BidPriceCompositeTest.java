/*
 * Tests the bid-price screen against projects that env() imports once per class from the trading
 * platform provided by TestPlatform. Each test opens LoadBidPriceAction for a project or package
 * and waits for its KTable through table(). It then edits cells, or drives a child window set up
 * with onNextShell, and reads the results back through the services. The tests cover saving prices
 * and completing the opening, configuring opening-list items, exchange rates, bulk reordering and
 * Excel-row import. All tests share the imported database state.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.business.vo.ExchangeRate;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.service.BidPriceResultService;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.TransactionServerService;
import com.gx.obe.web.service.UserService;

import de.kupzog.ktable.KTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 项目菜单“开标报价”（唱标）：在下载的项目中按投标人、唱标项录入报价，保存并完成开标，设置汇率，批量排序，设置开标一览表
 */
public class BidPriceCompositeTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		Constants.USER = new UserService().findById("admin");
		// run() is called directly rather than start(), so the import finishes on this thread
		// before any test runs; the password is passed Base64-encoded.
		new ImportTenderProjectThread(new TransactionServerService().findById("GX_PLATFORM"), "admin",
				Base64.getEncoder().encodeToString("123456".getBytes()),
				List.of("GXTP2026120001", "GXTP2026120002", "GXTP2026110003"), new CallBack()).run();
	}

	/** 页面（或窗口）中的报价表，等后台加载完 */
	private static KTable table(Composite parent) {
		// The table appears only after background loading, so the UI loop is pumped for up to 5000
		// ms until a KTable exists; if none appears, get(0) throws IndexOutOfBoundsException.
		UiEvents.pumpUntil(() -> !ScreenDriver.find(parent, KTable.class).isEmpty(), 5000);
		return ScreenDriver.find(parent, KTable.class).get(0);
	}

	private static SupplierOpeningResult opening(String tenderId, Supplier supplier) {
		return new SupplierOpeningResultService().getSupplierOpeningResult(tenderId, supplier.getId());
	}

	@Test
	void entersPricesSavesAndCompletesOpening() {
		String id = "GXTP2026120001B02";
		List<Supplier> suppliers = new SupplierService().getSupplierList(id);
		KTable table = table(screen.open("LoadBidPriceAction", id));
		// cell(table, column, row): column 4, row 0 is the header of the first price item; rows 1
		// and up follow the supplier list order, with the name in column 1.
		assertEquals("投标报价", ScreenDriver.cell(table, 4, 0));
		assertEquals(suppliers.get(0).getSupplierName(), ScreenDriver.cell(table, 1, 1));

		//两家报了价：保存，不提示完成开标
		ScreenDriver.editCell(table, 4, 1, "1,250,000");
		ScreenDriver.editCell(table, 4, 2, "980000.5");
		ScreenDriver.click(screen.shell(), "保存");
		assertEquals(List.of("保存成功！"), ScreenDriver.takeShortMessages());
		// compareTo is used instead of equals so that scale differences such as 1250000 versus
		// 1250000.00 do not fail the check.
		assertEquals(0, new BigDecimal("1250000").compareTo(opening(id, suppliers.get(0)).getBidPrice()));
		assertEquals("01", opening(id, suppliers.get(1)).getBidOpeningStatus());
		// The third supplier has no price yet, so this save does not ask to complete the opening.
		assertNull(opening(id, suppliers.get(2)).getBidPrice());
		// The table is fetched again from the shell after saving, instead of reusing the earlier
		// reference.
		assertEquals("1250000.00", ScreenDriver.cell(table(screen.shell()), 4, 1));

		//都报了价：确认完成开标，项目与所属项目开标，评标价为报价，页面重新加载后不能再改
		List<String> messages = new ArrayList<String>();
		// The OK reply for the completion prompt is queued before the click that raises it.
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.editCell(table(screen.shell()), 4, 3, "1100000");
		ScreenDriver.click(screen.shell(), "保存");
		assertEquals("报价保存成功，是否完成开标？", messages.get(0));
		assertEquals("02", new TenderProjectService().getById(id).getBidOpeningStatus());
		assertEquals("02", new TenderProjectService().getById("GXTP2026120001").getBidOpeningStatus());
		assertEquals(3, new SupplierOpeningResultService().getSupplierOpeningResultListByTenderId(id).size());
		// The evaluation price equals the entered bid price, 980000.5 for the second supplier.
		assertEquals(0, new BigDecimal("980000.5").compareTo(opening(id, suppliers.get(1)).getEvaluationPrice()));
		KTable reloaded = table(screen.shell());
		// A short pump lets the reloaded page finish filling before its cells are read.
		UiEvents.pump(300);
		assertEquals("1100000.00", ScreenDriver.cell(reloaded, 4, 3));
		// Once the opening is complete the cells cannot be edited, so editCell's own assertion
		// fails with an AssertionError.
		assertThrows(AssertionError.class, () -> ScreenDriver.editCell(reloaded, 4, 1, "1"));
	}

	@Test
	void configuresOpeningListItems() {
		String id = "GXTP2026120001B01";
		Composite page = screen.open("LoadBidPriceAction", id);
		table(page);
		//没有唱标项时先列出默认的“投标报价”，再加“安装调试费”
		ScreenDriver.onNextShell(shell -> {
			KTable items = table(shell);
			assertEquals("投标报价", ScreenDriver.cell(items, 1, 1));
			ScreenDriver.click(shell, "新增");
			ScreenDriver.editCell(items, 1, 2, "安装调试费");
			ScreenDriver.click(shell, "保存");
		});
		ScreenDriver.click(page, "设置开标一览表");
		assertEquals(List.of("保存成功！"), ScreenDriver.takeShortMessages());
		assertEquals(2, new BidPriceService().getTenderBidPriceList(id).size());

		KTable table = table(page);
		assertEquals("安装调试费", ScreenDriver.cell(table, 5, 0));
		ScreenDriver.editCell(table, 4, 1, "1000000");
		ScreenDriver.editCell(table, 5, 1, "50000");
		// Closing the editor commits the last value, so the total in column 6 becomes 1000000 +
		// 50000 = "1050000.00元".
		table.closeCellEditor();
		assertEquals("1050000.00元", ScreenDriver.cell(table, 6, 1));
		ScreenDriver.click(screen.shell(), "保存");

		//已录入报价的唱标项不能删除
		List<String> messages = new ArrayList<String>();
		ScreenDriver.onNextShell(shell -> {
			KTable items = table(shell);
			// Selects row 2, the item added above.
			items.setSelection(1, 2, false);
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "删除");
			shell.close();
		});
		ScreenDriver.click(page, "设置开标一览表");
		// The refusal names the item, and the item count stays at 2.
		assertEquals("唱标项“安装调试费”已录入报价，不能删除！", messages.get(0));
		assertEquals(2, new BidPriceService().getTenderBidPriceList(id).size());
	}

	@Test
	void setsExchangeRates() {
		String id = "GXTP2026120002";
		Composite page = screen.open("LoadBidPriceAction", id);
		table(page);
		ScreenDriver.onNextShell(shell -> {
			//评标币种人民币以外的币种：美元、欧元……
			ScreenDriver.find(shell, Text.class).get(0).setText("7.1");
			ScreenDriver.click(shell, "保存");
		});
		ScreenDriver.click(page, "设置币种汇率");
		assertEquals(List.of("保存成功！"), ScreenDriver.takeShortMessages());
		// The rates are stored in the project rule's parameters under the key "exchangeRate".
		ExchangeRate exchangeRate = (ExchangeRate) new ProjectRuleService().getProjectRule(id).getParamByKey("exchangeRate");
		assertEquals(0, new BigDecimal("7.1").compareTo(exchangeRate.getExchangeRateMap().get("USD")));
		assertEquals(1, exchangeRate.getExchangeRateMap().size());
	}

	@Test
	void reordersSuppliers() {
		String id = "GXTP2026110003";
		List<Supplier> suppliers = new SupplierService().getSupplierList(id);
		Composite page = screen.open("LoadBidPriceAction", id);
		table(page);
		//第一家排到最后
		ScreenDriver.onNextShell(shell -> {
			// Column 0, row 1 holds the first supplier's order number; setting it to 9, above the
			// others, moves that supplier last.
			ScreenDriver.editCell(table(shell), 0, 1, "9");
			ScreenDriver.click(shell, "确定");
		});
		ScreenDriver.click(page, "批量排序");
		KTable table = table(page);
		// In the reloaded table the second supplier is now row 1 and the first supplier is row 3;
		// the stored order changes as well.
		assertEquals(suppliers.get(1).getSupplierName(), ScreenDriver.cell(table, 1, 1));
		assertEquals(suppliers.get(0).getSupplierName(), ScreenDriver.cell(table, 1, 3));
		assertEquals(suppliers.get(0).getId(), new SupplierService().getSupplierList(id).get(2).getId());
	}

	@Test
	void importsItemPricesFromExcelRows() {
		String id = "GXTP2026120002";
		List<Supplier> suppliers = new SupplierService().getSupplierList(id);
		Composite page = screen.open("LoadBidPriceAction", id);
		KTable table = table(page);
		//施工项目预设的唱标项：投标报价（参与合计）、安全文明施工费（不参与合计）
		List<BidPrice> items = new BidPriceService().getTenderBidPriceList(id);
		// ImportSupplierBidPriceThread is an inner class of the page's SubBidPriceTableComposite,
		// so it is created from that instance and run synchronously.
		SubBidPriceTableComposite prices = ScreenDriver.find(page, SubBidPriceTableComposite.class).get(0);
		List<String> messages = new ArrayList<String>();
		// Collects the messages the import reports through callBackString.
		CallBack callBack = new CallBack() {
			@Override
			public void callBackString(String message) {
				messages.add(message);
			}
		};
		//Excel 中的各行（同导入模板：投标人为页面上的名称，报价带单位）；第二家的报价写成“待定”：报错，都不保存
		Map<String, Object> first = Map.of("supplierName", ScreenDriver.cell(table, 1, 1),
				items.get(0).getBidPriceCode(), "12500000元", items.get(1).getBidPriceCode(), "350000元");
		prices.new ImportSupplierBidPriceThread(List.of(first, Map.of("supplierName", ScreenDriver.cell(table, 1, 2),
				items.get(0).getBidPriceCode(), "待定")), callBack).run();
		// One unparsable price rejects the whole batch: the error names the second supplier, and
		// no result rows are stored.
		assertTrue(messages.contains("×" + ScreenDriver.cell(table, 1, 2) + "：投标报价报价格式错误！"), messages.toString());
		assertEquals(0, new BidPriceResultService().getBidPriceResultList(id, null).size());

		//总报价只合计参与合计的唱标项
		prices.new ImportSupplierBidPriceThread(List.of(first), callBack).run();
		// The rows carry 12500000 and 350000, yet the total is 12500000, because only the first
		// item counts toward the sum.
		assertEquals(0, new BigDecimal("12500000").compareTo(opening(id, suppliers.get(0)).getBidPrice()));
	}
}
