/*
 * UI and thread tests for uploading evaluation results. Before all tests, a platform server on a
 * random port stores uploads in a temp folder, and a small file server returns the text "signed"
 * for the signed report path. Both URLs are written into the properties that the upload code
 * reads. Each test first builds an evaluated project with evaluatedProject, then either clicks
 * through the upload page or runs UploadEvaluationResultThread directly. It then checks the
 * uploaded zip, the upload status "02", and any blockchain records.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static com.gx.obe.management.ScreenDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gx.obe.UiEvents;
import com.gx.obe.UiTexts;
import com.gx.obe.business.http.UploadListener;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.button.ImageCheckBox;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.thread.UploadEvaluationResultThread;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.service.ChainService;
import com.gx.obe.web.service.TenderProjectService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import stub.platform.PlatformServer;

/** 上传评标结果：评标结果 zip 上传到交易平台替身；存证版登记到区块链并查区块头 */
public class UploadEvaluationResultCompositeTest {

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		uploads = Files.createTempDirectory("uploads").toFile();
		// Port 0 lets the operating system pick a free port; the real port is read back with
		// getPort for the URLs below.
		platform = new PlatformServer(new File("stubs/platform"), 0, uploads);
		platform.start();
		PropertiesUtils.setPropertyValue("transactionServerUrl", "http://127.0.0.1:" + platform.getPort() + "/");
		// The blockchain URL lives in webservice.properties, not the main properties, so it is set
		// on that Properties object directly.
		PropertiesUtils.getProperties("webservice.properties").setProperty("blockChainUrl", "http://127.0.0.1:" + platform.getPort() + "/blockChain");
		//文件服务器：专家签章后的评标报告
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", x -> {
			// Only paths ending in report/评标报告.pdf get 200; others get 404. The declared length 6
			// matches the six bytes of "signed", which are written in both cases.
			x.sendResponseHeaders(x.getRequestURI().getPath().endsWith("/report/评标报告.pdf") ? 200 : 404, 6);
			x.getResponseBody().write("signed".getBytes());
			x.close();
		});
		files.start();
		PropertiesUtils.setPropertyValue("fileServerUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/");
	}

	@AfterAll
	static void stop() {
		platform.stop();
	}

	/**
	 * Shared by all tests; the platform writes each project's files under uploads/<tenderId>.
	 */
	static File uploads;

	static PlatformServer platform;

	@RegisterExtension
	ScreenDriver screen = new ScreenDriver();

	/** 评完标的项目 t：投标人 A 90 分、B 80 分，专家王的详细评审，评标报告与两个附件 */
	private static void evaluatedProject(String t) throws Exception {
		// Marks the project complete ("02") on GX_PLATFORM, which is what enables the upload
		// button.
		ExpertData.newProject(t, null);
		sql("update tender_project set complate_status = '02', transaction_server_id = 'GX_PLATFORM' where id = ?", t);
		ExpertData.addExpert(t, t + "U1", "王", t + "wang", 6, "1");
		sql("insert into tender_project_rule (id, tender_id, eval_method_type, currency_code, bid_opening_start_time) values (?, ?, '01', 'CNY', current_timestamp)", t, t);
		sql("insert into evaluation_step (id, tender_id, step_name, step_type, role_type, eval_bid_type, sort_no) values (?, ?, '详细评审', '05', '00', '00', 1)", t + "S", t);
		sql("insert into evaluation_factor (id, tender_id, factor_name, audit_type, sort_no) values (?, ?, '技术方案', '01', 1)", t + "F", t);
		sql("insert into evaluation_step_factor (id, tender_id, step_id, factor_id) values (?, ?, ?, ?)", t + "SF", t, t + "S", t + "F");
		// Supplier A scores 90 with rank 1 and price 100000; supplier B scores 80 with rank 2 and
		// price 200000 (100000 × sortNo). Each is written at the expert, step and final result
		// levels.
		for (String s : new String[] { "A", "B" }) {
			String score = "A".equals(s) ? "90" : "80";
			int sortNo = "A".equals(s) ? 1 : 2;
			sql("insert into supplier (id, tender_id, supplier_name, org_code, sort_no) values (?, ?, ?, ?, ?)", t + s, t, s + "公司", "ORG" + s, sortNo);
			sql("insert into supplier_opening_result (id, tender_id, supplier_id, bid_price, bid_opening_status, revoke_status) values (?, ?, ?, ?, '01', '00')", t + s, t, t + s, 100000 * sortNo);
			sql("insert into expert_evaluation_result (id, tender_id, step_id, user_id, supplier_id, evaluation_score, accessment, sort_no) values (?, ?, ?, ?, ?, ?, '01', ?)", t + s, t, t + "S", t + "U1", t + s, score, sortNo);
			sql("insert into supplier_evaluation_step (id, tender_id, step_id, supplier_id, evaluation_score, accessment, sort_no) values (?, ?, ?, ?, ?, '01', ?)", t + s, t, t + "S", t + s, score, sortNo);
			sql("insert into supplier_evaluation_result (id, tender_id, supplier_id, evaluation_score, evaluation_final_score, accessment, sort_no) values (?, ?, ?, ?, ?, '01', ?)", t + s, t, t + s, score, score, sortNo);
		}
		// The local report holds "report", so a zip PDF reading "signed" proves the signed copy
		// came from the file server.
		File report = new File(FileConstants.getReportFilePath(t), "评标报告.pdf");
		report.getParentFile().mkdirs();
		Files.writeString(report.toPath(), "report");
		// Two attachments in the temp upload folder appear on the page as removable attachments.
		File upload = new File(FileConstants.TEMP_PATH + t + File.separator + "upload");
		upload.mkdirs();
		Files.writeString(new File(upload, "附件一.txt").toPath(), "1");
		Files.writeString(new File(upload, "附件二.txt").toPath(), "2");
	}

	@Test
	void uploadsTheResultZipWithTheReportAndTheKeptAttachment() throws Exception {
		String t = "GXTP2026110003";
		evaluatedProject(t);
		// The signature_file row points the report at folder 'report' on the file server.
		sql("insert into signature_file (id, tender_id, file_folder, file_name) values (?, ?, 'report', '评标报告.pdf')", t, t);
		sql("update supplier_evaluation_result set accessment = null where id = ?", t + "B");//B 的评审结论未定
		Composite page = screen.open("UploadEvaluationResultAction", t);
		List<Grid> grids = find(page, Grid.class);
		assertEquals(List.of("1|评标报告.pdf"), rows(grids.get(0), 0, 1));
		//删去一个附件
		click(page, "添加附件");
		clickRow(grids.get(1), 0, 1);
		// A MouseUp after clicking the row makes the grid register the selection before "删除" is
		// pressed.
		grids.get(1).notifyListeners(SWT.MouseUp, new Event());
		click(page, "删除");
		assertEquals(1, rows(grids.get(1), 1).size());
		String kept = rows(grids.get(1), 1).get(0);

		// Registers the answer "确定" for the upcoming confirm dialog.
		answer(new ArrayList<String>(), "确定");
		click(page, "上传评标结果");
		UiEvents.pumpUntil(() -> "02".equals(new TenderProjectService().getById(t).getUploadEvaluationResultStatus()), 20000);
		// Asserted again after the wait, so the test fails if the wait ended without the status
		// ever reaching "02".
		assertEquals("02", new TenderProjectService().getById(t).getUploadEvaluationResultStatus());
		try (ZipFile zip = new ZipFile(new File(uploads, t + "/bidEvaluationResultFile/evalResult.zip"))) {
			String index = new String(zip.getInputStream(zip.getEntry("BidEvaluationResultFileIndex.xml")).readAllBytes(), "UTF-8");
			assertTrue(index.contains("<name>评标报告</name>") && index.contains("<type>bidEvaluationReport</type>"), index);
			// Splitting on the evalReport type gives exactly two parts only when that tag occurs
			// once, so only the kept attachment was packed.
			assertTrue(index.contains("<fileName>" + kept + "</fileName>") && index.split("<type>evalReport</type>").length == 2, index);
			String expertResult = new String(zip.getInputStream(zip.getEntry("ExpertEvalResult.xml")).readAllBytes(), "UTF-8");
			assertEquals("signed", new String(zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith(".pdf")).findFirst().get()).readAllBytes()));
			assertTrue(expertResult.contains("<supplierName>A公司</supplierName>") && expertResult.contains("<evaluationScore>90"), expertResult);
			assertNotNull(zip.getEntry("SupplierEvalResult.xml"));
		}
		// The platform's push log must show a push of type 02 for this project.
		assertTrue(Files.readString(new File(uploads, t + "/push.log").toPath()).contains("pushType=02"));
	}

	/** 上传评标结果的按钮是否可用 */
	private static boolean uploadEnabled(Composite page) {
		// get() throws if the page has no "上传评标结果" label, which also fails the test.
		return find(page, CLabel.class).stream().filter(b -> "上传评标结果".equals(b.getText())).findFirst().get().isEnabled();
	}

	/** 未完成评标（且未废标）或没有交易平台的项目不能上传，两个上传页面都是 */
	@Test
	void theUploadButtonIsOffUntilTheEvaluationIsCompleteOnThePlatform() throws Exception {
		String t = "GXTP2026110004";
		evaluatedProject(t);
		// A null completion status disables both upload pages. Clearing the server id while the
		// project is complete disables the plain page too.
		sql("update tender_project set complate_status = null where id = ?", t);
		assertFalse(uploadEnabled(screen.open("UploadEvaluationResultAction", t)));
		assertFalse(uploadEnabled(screen.open("UploadEvaluationResultBlockchainAction", t)));
		sql("update tender_project set complate_status = '02', transaction_server_id = null where id = ?", t);
		assertFalse(uploadEnabled(screen.open("UploadEvaluationResultAction", t)));
		sql("update tender_project set transaction_server_id = 'GX_PLATFORM' where id = ?", t);
		assertTrue(uploadEnabled(screen.open("UploadEvaluationResultAction", t)));
	}

	/** 存证版页面不勾“同步上传中招公信链”时只上传评标结果，不登记到区块链 */
	@Test
	void uploadsWithoutTheBlockchainWhenTheOptionIsCleared() throws Exception {
		String t = "GXTP2026120001";
		evaluatedProject(t);
		Composite page = screen.open("UploadEvaluationResultBlockchainAction", t);
		// One MouseUp on the first check box toggles it. The test relies on the option starting
		// checked, so this clears it.
		find(page, ImageCheckBox.class).get(0).notifyListeners(SWT.MouseUp, new Event());
		answer(new ArrayList<String>(), "确定");
		click(page, "上传评标结果");
		UiEvents.pumpUntil(() -> "02".equals(new TenderProjectService().getById(t).getUploadEvaluationResultStatus()), 20000);
		assertTrue(new File(uploads, t + "/bidEvaluationResultFile/evalResult.zip").exists());
		assertNull(new TenderProjectService().getById(t).getEvaluationResultBlockchainAddress());
		assertNull(new ChainService().getChainByTenderIdAndType(t, "evaluationResultRegister"));
	}

	@Test
	void aProjectThePlatformRefusesIsNotUploaded() throws Exception {
		String t = "NOT-ON-PLATFORM";
		evaluatedProject(t);
		List<String> infos = new ArrayList<String>();
		List<Boolean> finished = new ArrayList<Boolean>();
		// Runs the thread without the page: an empty Menu (no withBlockChain parameter) and empty
		// lists, with the listener collecting messages and the finish flag.
		Thread thread = new UploadEvaluationResultThread(new Menu(), new TenderProjectService().getById(t), List.of(), List.of(), new UploadListener() {
			public void info(String info) {
				infos.add(info);
			}

			public void finish(boolean uploadFlag) {
				finished.add(uploadFlag);
			}
		});
		thread.start();
		// join with a timeout, so a hung upload cannot block the test run; the asserts then check
		// whatever has been collected.
		thread.join(20000);
		assertEquals(List.of(false), finished);
		assertEquals(List.of("×请求拒绝，不允许上传！", "×服务器消息：平台上没有这个项目（标段）：" + t), infos);
		assertNull(new TenderProjectService().getById(t).getUploadEvaluationResultStatus());
		// No folder under uploads proves that nothing reached the platform's storage.
		assertFalse(new File(uploads, t).exists());
	}

	/** 存证版：登记到区块链成功才是上传成功（状态 02）；登记失败时报告失败，状态不变 */
	@Test
	void theBlockchainUploadSucceedsOnlyWhenTheRegistrationDoes() throws Exception {
		String t = "GXTP2026120003";
		evaluatedProject(t);
		Menu menu = new Menu();
		// Sets the same menu parameter that the blockchain page sets.
		menu.setParam("withBlockChain", "01");
		List<Boolean> finished = new ArrayList<Boolean>();
		UploadListener listener = new UploadListener() {
			public void info(String info) {
			}

			public void finish(boolean uploadFlag) {
				finished.add(uploadFlag);
			}
		};
		Properties webservice = PropertiesUtils.getProperties("webservice.properties");
		String blockChainUrl = webservice.getProperty("blockChainUrl");
		// Points registration at an address the platform does not serve; the finally block
		// restores it so the second run and later tests use the real URL.
		webservice.setProperty("blockChainUrl", blockChainUrl + "Closed");//平台没有这个地址，登记失败
		try {
			Thread thread = new UploadEvaluationResultThread(menu, new TenderProjectService().getById(t), List.of(), List.of(), listener);
			thread.start();
			thread.join(20000);
		} finally {
			webservice.setProperty("blockChainUrl", blockChainUrl);
		}
		assertEquals(List.of(false), finished);
		assertNull(new TenderProjectService().getById(t).getUploadEvaluationResultStatus());
		// The listener is shared, so finished collects false then true across the two runs.
		Thread thread = new UploadEvaluationResultThread(menu, new TenderProjectService().getById(t), List.of(), List.of(), listener);
		thread.start();
		thread.join(20000);
		assertEquals(List.of(false, true), finished);
		assertEquals("02", new TenderProjectService().getById(t).getUploadEvaluationResultStatus());
	}

	/** 区块头窗口打开时读出其文字并关闭它（等待窗口“请稍候”先出现时等下一个） */
	private static void readBlockHeader(List<String> header) {
		// onNextShell handles just one shell. If the "请稍候" wait window appears first, the handler
		// registers itself again to catch the header window that follows.
		onNextShell(shell -> {
			if ("请稍候".equals(shell.getText())) {
				readBlockHeader(header);
				return;
			}
			header.add(UiTexts.labelsAndTexts(shell));
			shell.close();
		});
	}

	@Test
	void registersTheResultOnTheBlockchainAndShowsTheBlockHeader() throws Exception {
		String t = "GXTP2026120002";
		evaluatedProject(t);
		// A null rank on B's step row checks that a row without a rank still uploads.
		sql("update supplier_evaluation_step set sort_no = null where id = ?", t + "B");//符合性评审的行没有排名
		//详细评审由指定的专家王评审（不是登录的管理员）
		sql("update evaluation_step set role_type = '03' where id = ?", t + "S");
		sql("insert into evaluation_step_expert (id, tender_id, step_id, user_id) values (?, ?, ?, ?)", t + "SE", t, t + "S", t + "U1");
		Composite page = screen.open("UploadEvaluationResultBlockchainAction", t);
		answer(new ArrayList<String>(), "确定");
		click(page, "上传评标结果");
		UiEvents.pumpUntil(() -> new TenderProjectService().getById(t).getEvaluationResultBlockchainAddress() != null, 20000);
		String txHash = new ChainService().getChainByTenderIdAndType(t, "evaluationResultRegister").getTxHashAddress();
		assertEquals(txHash, new TenderProjectService().getById(t).getEvaluationResultBlockchainAddress());
		// The platform saves each registration request as blockchain/<txHash>.json, so the sent
		// data can be checked for the org code and report file name.
		String request = Files.readString(new File(uploads, "blockchain/" + txHash + ".json").toPath());
		assertTrue(request.contains("ORGA") && request.contains("评标报告.pdf"), request);
		try (ZipFile zip = new ZipFile(new File(FileConstants.TEMP_PATH + t, "evalResult.zip"))) {
			assertNotNull(zip.getEntry("SupplierEvalResult.xml"));
			String expertResult = new String(zip.getInputStream(zip.getEntry("ExpertEvalResult.xml")).readAllBytes(), "UTF-8");
			assertTrue(expertResult.contains("<stepId>" + t + "S</stepId>") && expertResult.contains("<evaluationScore>90"), expertResult);
		}

		List<String> header = new ArrayList<String>();
		// Registered before the click on the transaction hash link, which opens the header window.
		readBlockHeader(header);
		click(page, txHash);
		// The header text must show the hash followed by a line with 1.
		assertTrue(header.get(0).contains(txHash + "\n1\n"), header.toString());
	}
}
