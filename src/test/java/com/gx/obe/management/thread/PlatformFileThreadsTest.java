/*
 * Drives the platform-facing threads against the TestPlatform registered as a JUnit extension.
 * env() sets admin as Constants.USER and imports two projects on the test thread. Each test starts
 * a thread through run(), which waits for it to end, then checks the reported messages and the
 * stored rows with plain SQL. The bid-file test downloads the package factors first and copies
 * each supplier's files into place before the response parser and the bill import run.
 */
package com.gx.obe.management.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.UiEvents;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.components.core.Constants;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.thread.ImportTenderProjectThread;
import com.gx.obe.util.utils.StringUtil;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.core.CallBack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 交易平台（替身）上的招标文件与投标人的投标文件：下载解析评审指标、解析投标响应与工程量清单
 */
public class PlatformFileThreadsTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		Constants.USER = new UserService().findById("admin");
		// Calling run() rather than start() executes the import on this thread, so both projects
		// exist before any test begins.
		new ImportTenderProjectThread(HttpUtils.getTransactionServer("GX_PLATFORM"), "admin",
				StringUtil.encodeString("123456"), List.of("GXTP2026120001", "GXTP2026120002"), null).run();
	}

	/** 投标人解密后的投标文件（取自平台数据） */
	private static Path bidFile(String tenderId, String supplierId, String name) throws Exception {
		// Copies the supplier's file from the test data folder into the directory FileConstants
		// gives for that bidder. Files.copy without options throws if the target already exists.
		Path file = Path.of(FileConstants.getBidFilePath(tenderId, supplierId) + name);
		Files.createDirectories(file.getParent());
		return Files.copy(Path.of("stubs/platform/bidFile", supplierId, name), file);
	}

	/** start 以回调启动线程，等它结束，返回它报出的消息 */
	private static List<String> run(Consumer<CallBack> start) {
		List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		start.accept(new CallBack() {
			public void callBackString(String message) {
				messages.add(message);
			}

			public void after() {
				// after() adds a null as an end marker. The wait pumps UI events until it appears,
				// and remove(null) then drops it so only real messages are returned.
				messages.add(null);
			}
		});
		UiEvents.pumpUntil(() -> messages.contains(null), 30000);
		assertTrue(messages.remove(null));
		return messages;
	}

	/**
	 * Returns the first column of the first row, so it suits only queries that yield one value.
	 */
	private static String query(String sql) throws Exception {
		try (Connection conn = DBHelper.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void downloadsTheFactorsOfThePackageAndCreatesSteps() throws Exception {
		TenderProjectEntity tender = new TenderProjectService().getTenderProjectInfo("GXTP2026120001B01");
		List<String> messages = run(callBack -> new DownloadEvaluationFactorThread(tender, callBack).start());
		assertTrue(messages.contains("15个评审指标导入成功！") && messages.contains("评标步骤创建完成！"), messages.toString());
		// Shared suffix that selects a factor of package GXTP2026120001B01 by code.
		String where = " from evaluation_factor f where tender_id = 'GXTP2026120001B01' and factor_code = ";
		//上级指标没有分值时为下级指标的分值之和
		assertEquals("40.000000 2", query("select factor_score || ' ' || (select count(*) from evaluation_factor c where c.parent_id = f.id)"
				+ where + "'JS'"));
		// The price factor keeps its parameters serialized in computer_params. Deserializing them
		// shows the formula text includes the price-cap rule.
		assertTrue(PriceParam.deserializePriceParam(query("select computer_params" + where + "'JG01' and bid_price_code = 'BID_PRICE_TOTAL_CODE'"))
				.getFormula().contains("报价高于最高限价2800000元的不参与计算"));
	}

	@Test
	void parsesTheResponsesAndBillsOfTheBiddersWithBidFiles() throws Exception {
		TenderProjectEntity tender = new TenderProjectService().getTenderProjectInfo("GXTP2026120002");
		run(callBack -> new DownloadEvaluationFactorThread(tender, callBack).start());
		for (String supplier : List.of("S01", "S02", "S03")) { // S05 没有投标文件，S04 的清单无效
			bidFile(tender.getId(), tender.getId() + supplier, FileConstants.PSZB_XML);
			bidFile(tender.getId(), tender.getId() + supplier, FileConstants.BILL_XML);
		}
		// Replaces S04's bill with an unclosed root element so that its import fails.
		Files.writeString(bidFile(tender.getId(), tender.getId() + "S04", FileConstants.BILL_XML), "<constructProject>");

		//投标响应：重新解析时替换上一次的
		run(callBack -> new SupplierEvaluationFactorXmlResolverThread(tender, callBack).start());
		// The first run fills the responses and this second run must replace them.
		List<String> messages = run(callBack -> new SupplierEvaluationFactorXmlResolverThread(tender, callBack).start());
		assertTrue(messages.contains("解析广西路桥工程集团有限公司评标响应成功！共有11个相应节点！"), messages.toString());
		assertEquals("投标总价：13251943.00元", query("select opinion from supplier_evaluation_factor where factor_code = 'JG01' order by supplier_id"));
		// Three suppliers with 11 nodes each give 33. Equal counts of responses and items after
		// two runs show the rerun replaced rows rather than doubling them.
		assertEquals("33 33", query("select count(*) || ' ' || (select count(*) from evaluation_factor_item) from supplier_evaluation_factor"));

		//工程量清单：招标文件与三个投标人的
		String text = String.join("\n", run(callBack -> new ImportBillOfQuantitiesThread(tender, callBack).start()));
		// One file missing (S05), four imported (the tender file plus S01 to S03), and one failed
		// (S04).
		assertTrue(text.contains("1份工程量清单文件不存在；\n4份工程量清单导入成功；\n1份工程量清单导入失败；"), text);
		assertEquals("56", query("select count(*) from construct_project_detail"));
		assertEquals("13251943.000000", query("select total_price from construct_project_detail where supplier_id = 'GXTP2026120002S01' and node_type = '00'"));
	}
}
