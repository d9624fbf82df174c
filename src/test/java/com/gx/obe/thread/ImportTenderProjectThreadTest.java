/*
 * Checks both import paths of ImportTenderProjectThread. The first downloads chosen project ids
 * from the GX_PLATFORM server record with an account and a Base64 password. The second reads a
 * .EZB zip of the platform's JSON files. Both run synchronously, report through a Messages
 * callback and expose getImportCount. The tests then read the imported project, packages, rules,
 * suppliers, staff and experts back through the services. Re-downloading keeps fields edited
 * locally. A refused password or a zip without project data imports nothing. Remote status tells
 * the two paths apart: "02" plus the server id for a download, "03" with no server for a file.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.TestPlatform;
import com.gx.obe.components.core.Constants;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.WorkerService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.obe.web.vo.TenderProjectVo;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.core.CallBack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 导入项目：从交易平台下载（我的项目 → 下载项目），或导入 .EZB 项目文件（我的项目 → 更多 → 导入项目）
 */
public class ImportTenderProjectThreadTest {

	@RegisterExtension
	static final TestPlatform platform = new TestPlatform();

	private final TenderProjectService tenderProjectService = new TenderProjectService();

	private final SupplierService supplierService = new SupplierService();

	@BeforeAll
	static void env() {
		Constants.USER = new UserService().findById("admin");
	}

	/** 导入时报来的消息，结束时加一行 END */
	private static class Messages extends CallBack {

		final List<String> lines = new ArrayList<String>();

		@Override
		public void callBackString(String message) {
			// Progress text is trimmed, so exact-match assertions ignore padding.
			lines.add(message.trim());
		}

		@Override
		public void callBack(boolean flag, Object message) {
			lines.add((flag ? "√" : "×") + message);
		}

		@Override
		public void after() {
			// The END line proves that after() was called and that it came last.
			lines.add("END");
		}
	}

	/**
	 * The password is sent as Base64 of its default-charset bytes. The thread is returned so the
	 * caller can read getImportCount.
	 */
	private static ImportTenderProjectThread download(String password, String projectId, Messages messages) {
		ImportTenderProjectThread thread = new ImportTenderProjectThread(
				new com.gx.obe.web.service.TransactionServerService().findById("GX_PLATFORM"), "admin",
				Base64.getEncoder().encodeToString(password.getBytes()), List.of(projectId), messages);
		thread.run();
		return thread;
	}

	@Test
	void downloadFillsProjectPackagesRulesSuppliersAndPeople() {
		Messages messages = new Messages();
		// One project counts as one import, even though it brings two packages.
		assertEquals(1, download("123456", "GXTP2026120001", messages).getImportCount());
		assertEquals("END", messages.lines.get(messages.lines.size() - 1));

		TenderProjectEntity project = tenderProjectService.getTenderProjectInfo("GXTP2026120001");
		assertEquals("南宁市第一人民医院2026年医疗设备采购项目", project.getTenderName());
		assertEquals("01", project.getIsPack());
		assertEquals("02", project.getRemoteStatus());
		assertEquals("GX_PLATFORM", project.getTransactionServerId());
		assertEquals("admin", project.getUserId());
		assertEquals(2, tenderProjectService.getTenderPackPageList("GXTP2026120001", null, null, 1, 10).getRecords().size());
		TenderProjectEntity pack = tenderProjectService.getById("GXTP2026120001B01");
		assertEquals("GXTP2026120001", pack.getParentId());
		assertEquals("STG2026120001B01", pack.getStageId());
		// compareTo ignores scale, so 2800000 equals 2800000.00.
		assertEquals(0, new BigDecimal("2800000").compareTo(pack.getBidPriceLimit()));
		// Four suppliers are recorded on package B01.
		assertEquals(4, pack.getSupplierCountIntValue());

		TenderProjectRuleEntity rule = new ProjectRuleService().getProjectRule("GXTP2026120001B02");
		// The expected time is built from today's date in ISO form, for example 2026-12-01
		// 09:30:00, matching getTimestampFormat's output.
		assertEquals(LocalDate.now() + " 09:30:00", DateUtils.getTimestampFormat(rule.getBidOpeningStartTime()));
		assertEquals("最低评标价法", rule.getEvalMethodName());
		// The parent project gets a rule of its own as well as its packages.
		assertNotNull(new ProjectRuleService().getProjectRule("GXTP2026120001"));

		Supplier supplier = supplierService.findById("GXTP2026120001B02S02");
		assertEquals("GXTP2026120001B02", supplier.getTenderId());
		assertEquals("广西南宁科瑞生物技术有限公司", supplier.getSupplierName());
		// After a download, the project is flagged as already holding the latest bid information.
		assertTrue(tenderProjectService.isGetLatestBidinfo("GXTP2026120001"));

		//人员：标段的工作人员、监督人员（含采购人代表）与专家
		assertEquals(1, new WorkerService().getWorkerList(false, "GXTP2026120001B02", "01").size());
		assertEquals(2, new WorkerService().getWorkerList(false, "GXTP2026120001B01", "00").size());
		// Experts are listed with type "03", and 莫志平 comes first among the five.
		assertEquals(5, new ExpertService().getExpertList("GXTP2026120001B01", "03").size());
		assertEquals("莫志平", new ExpertService().getExpertList("GXTP2026120001B01", "03").get(0).getUser().getUserName());

		//下载的项目出现在“我的项目”中
		List<TenderProjectVo> myProjects = tenderProjectService.getMyProjectPageList("admin", null, null, null, null, 1, 10)
				.getRecords();
		// The first page of ten entries for admin must include the project.
		assertTrue(myProjects.stream().anyMatch(vo -> "GXTP2026120001".equals(vo.getTenderId())));
	}

	@Test
	void downloadAgainKeepsLocalWork() {
		download("123456", "GXTP2026120002", new Messages());
		TenderProjectEntity project = tenderProjectService.getById("GXTP2026120002");
		// Simulates local evaluation work. updateAssignProperty writes only the named fields.
		project.setBidOpeningStatus("02");
		project.setUseStatus("05");
		tenderProjectService.updateAssignProperty(project, new String[] { "bidOpeningStatus", "useStatus" });
		Supplier supplier = supplierService.findById("GXTP2026120002S01");
		supplier.setTenderFee(new BigDecimal("300"));
		supplierService.updateAssignProperty(supplier, new String[] { "tenderFee" });

		// Re-importing still counts 1 but keeps both statuses and the supplier fee, and the
		// workers are not duplicated.
		assertEquals(1, download("123456", "GXTP2026120002", new Messages()).getImportCount());
		project = tenderProjectService.getById("GXTP2026120002");
		assertEquals("02", project.getBidOpeningStatus());
		assertEquals("05", project.getUseStatus());
		assertEquals(0, new BigDecimal("300").compareTo(supplierService.findById("GXTP2026120002S01").getTenderFee()));
		assertEquals(2, new WorkerService().getWorkerList(false, "GXTP2026120002", "01").size());
	}

	@Test
	void wrongPasswordImportsNothing() {
		// The count is taken before the attempt, to show the refused import adds no project.
		int projects = tenderProjectService.getTenderProjectList("admin").size();
		Messages messages = new Messages();
		assertEquals(0, download("111111", "GXTP2026120001", messages).getImportCount());
		assertTrue(messages.lines.contains("×交易平台消息：用户名或密码错误！"), messages.lines.toString());
		assertEquals(projects, tenderProjectService.getTenderProjectList("admin").size());
	}

	@Test
	void ezbFileImportsTheSameDataAsHalfOnlineProject() throws Exception {
		//.EZB：交易平台给出的那几份 JSON 文件的 zip 包
		File ezb = Files.createTempFile("GXTP2026110003", ".ezb").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ezb))) {
			// Every stub JSON file becomes a top-level entry with the same file name.
			for (File json : new File("stubs/platform/projects/GXTP2026110003").listFiles()) {
				zip.putNextEntry(new ZipEntry(json.getName()));
				zip.write(Files.readAllBytes(json.toPath()));
				zip.closeEntry();
			}
		}
		Messages messages = new Messages();
		ImportTenderProjectThread thread = new ImportTenderProjectThread(ezb, messages);
		thread.run();
		// On failure, the message shows the collected lines.
		assertEquals(1, thread.getImportCount(), messages.lines.toString());

		TenderProjectEntity project = tenderProjectService.getById("GXTP2026110003");
		assertEquals("桂林市七星区智慧社区平台运维服务采购", project.getTenderName());
		// A file import has no transaction server and remote status "03".
		assertEquals("03", project.getRemoteStatus());
		assertNull(project.getTransactionServerId());
		// "00" marks a project without packages. Its opening time is fixed by the file, not by
		// today's date.
		assertEquals("00", project.getIsPack());
		assertEquals("2026-11-20 10:00:00",
				DateUtils.getTimestampFormat(new ProjectRuleService().getProjectRule("GXTP2026110003").getBidOpeningStartTime()));
		assertEquals(3, project.getSupplierCountIntValue());
		assertNotNull(supplierService.findById("GXTP2026110003S03"));

		//不是项目文件
		File other = Files.createTempFile("other", ".ezb").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
			// A zip holding only an unrelated entry.
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("x".getBytes());
			zip.closeEntry();
		}
		messages = new Messages();
		thread = new ImportTenderProjectThread(other, messages);
		thread.run();
		// No project is imported, and the reason is reported as a failure line.
		assertEquals(0, thread.getImportCount());
		assertTrue(messages.lines.contains("×没有项目信息，无法导入！"), messages.lines.toString());
	}
}
