/*
 * Drives two bid-opening screens through ScreenDriver: the supplier sign-in table, where a row's
 * button cell signs that supplier in on their behalf, and the opening-result table, where a popup
 * takes each supplier's price. A supplier export thread is also run directly and its XML read
 * back. open creates a project with a rule and two unsigned suppliers under a given id, opens the
 * screen for a menu and returns its first KTable; each test uses its own id so rows never mix
 * between tests.
 */
package com.gx.obe.common.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.thread.ExportSupplierThread;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;

import de.kupzog.ktable.KTable;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.core.CallBack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 开标阶段的投标人页面：“投标人签到”（代签到、导出投标人）与“开标结果”（补录开标结果）
 */
public class BidOpeningScreensTest {

	/**
	 * An instance field, so each test gets a fresh ScreenDriver and shell.
	 */
	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	@Test
	void signsInOnBehalfOfASupplier() throws Exception {
		KTable table = open("SG", "LoadSupplierSignAction");
		// Column 5 holds the sign-in status and column 7 the sign-in button; row 2 is the second
		// supplier, matching get(1) below.
		assertEquals("未签到|代签到", ScreenDriver.cell(table, 5, 2) + "|" + ScreenDriver.cell(table, 7, 2));
		List<String> messages = new ArrayList<String>();
		// The confirm prompt is answered with 确定 in advance and its text is recorded in messages.
		ScreenDriver.answer(messages, "确定");
		try {
			// Activating the button cell triggers the sign-in; the helper then finds no edit box,
			// and that AssertionError is expected.
			ScreenDriver.editCell(table, 7, 2, "");
		} catch (AssertionError buttonCell) {
			// 签到按钮单元格没有编辑框
		}
		assertEquals("[确定为【B贸易公司】代签到吗？]", messages.toString());
		// After signing in, the status reads signed and the button cell is empty.
		assertEquals("已签到|", ScreenDriver.cell(table, 5, 2) + "|" + ScreenDriver.cell(table, 7, 2));
		assertNotNull(new SupplierService().getSupplierList("SG").get(1).getSignTime());
	}

	@Test
	void exportsTheSuppliersToXml() throws Exception {
		open("EX", "LoadSupplierSignAction");
		TenderProjectEntity tenderProject = new TenderProjectService().getById("EX");
		String path = Files.createTempDirectory("supplier").resolve("suppliers.xml").toString();
		List<String> messages = new ArrayList<String>();
		new ExportSupplierThread(tenderProject, path, new CallBack() {
			@Override
			public void callBackString(String message) {
				messages.add(message);
			}
		}).run();
		// The success message is the second-to-last one reported.
		assertEquals("√导出成功！", messages.get(messages.size() - 2));
		List<Element> records = XmlUtils.getXmlDocument(path).getRootElement().elements("ecpTenderApplyRec");
		assertEquals(2, records.size());
		assertEquals("A建设公司|91450100A", records.get(0).elementText("supplierName") + "|" + records.get(0).elementText("orgCode"));
	}

	@Test
	void fillsInTheOpeningResultOfEverySupplier() throws Exception {
		KTable table = open("OR", "LoadOpenbidResultAction");
		assertEquals("未开标", ScreenDriver.cell(table, 2, 1));
		List<String> messages = new ArrayList<String>();
		// Registers what to do in the popup the next click opens: enter two prices in column 1 of
		// its price table, answer the confirm prompt, then click save inside it.
		ScreenDriver.onNextShell(shell -> {
			KTable priceTable = ScreenDriver.find(shell, KTable.class).get(0);
			ScreenDriver.editCell(priceTable, 1, 1, "120");
			ScreenDriver.editCell(priceTable, 1, 2, "98.5");
			ScreenDriver.answer(messages, "确定");
			UiEvents.click(shell, "保存");
		});
		UiEvents.click(screen.shell(), "补录开标结果");
		assertEquals("[保存成功！]", messages.toString());
		// Prices are shown with two decimals: 120 becomes 120.00 and 98.5 becomes 98.50.
		assertEquals("已开标|120.00|已开标|98.50", ScreenDriver.cell(table, 2, 1) + "|" + ScreenDriver.cell(table, 4, 1) + "|"
				+ ScreenDriver.cell(table, 2, 2) + "|" + ScreenDriver.cell(table, 4, 2));
		// Once every supplier has a result, the project's opening status is stored as "02".
		assertEquals("02", new TenderProjectService().getById("OR").getBidOpeningStatus());
	}

	/** 项目（标段，评标价单位万元）与两个未签到的投标人，打开其菜单页面 */
	private KTable open(String id, String menuId) throws Exception {
		ExpertData.newProject(id, null);
		try (Connection conn = DBHelper.getConnection()) {
			// The %<s flag reuses the previous argument, so every placeholder is the one id; both
			// inserts go through a single executeUpdate call.
			conn.createStatement().executeUpdate(String.format("insert into tender_project_rule (id, tender_id, eval_price_unit)"
					+ " values ('%s', '%<s', '万元'); insert into supplier (id, tender_id, supplier_name, org_code) values"
					+ " ('%<s-A', '%<s', 'A建设公司', '91450100A'), ('%<s-B', '%<s', 'B贸易公司', '91450100B')", id));
		}
		screen.open(menuId, id);
		// Processes pending UI events so the screen's table is filled before it is searched.
		ScreenDriver.flush();
		return ScreenDriver.find(screen.shell(), KTable.class).get(0);
	}
}
