/*
 * Exercises report signing. newProjectWithReports seeds a project with a .docx and a .pdf report
 * in its report folder. Each test then opens the scan-signing page or the hall's CA dialog and
 * drives it. signed() reads back what SignatureFileService recorded, as "fileName|userId" strings.
 * The checks cover a successful scan signature (grid, record and PDF content), the two rejection
 * prompts, and CA signing that stops without a USB key. ScreenDriver.answer is registered before
 * each click that raises a message box.
 */
package com.gx.obe.management.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.business.entity.SignatureFile;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.file.service.SignatureFileService;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.service.UserService;
import com.gx.tools.ole.cfca.CFCASaomaCircleSignatureComposite;
import com.gx.tools.ole.signature.CircleSignatureDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 扫码签名（项目菜单）与评标大厅的电子签章对话框：对项目报告目录下的 PDF 报告签章，记入签章文件
 */
class LoadSignetureCodeActionTest {

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	/**
	 * The tests read records through the same service the screens use, so signed() sees what the
	 * screens wrote.
	 */
	private final SignatureFileService signatureFileService = new SignatureFileService();

	/** 项目及其报告目录下的报告：一份 PDF 评标报告、一份 Word 报告 */
	private File newProjectWithReports(String tenderId) throws Exception {
		ExpertData.newProject(tenderId, null);
		File folder = new File(FileConstants.getReportFilePath(tenderId));
		// The folder is created before writing, because Files.write does not create parent
		// directories and would throw NoSuchFileException.
		folder.mkdirs();
		Files.write(new File(folder, "评审报告.docx").toPath(), "PK".getBytes());
		File pdf = new File(folder, "评标报告.pdf");
		// This is a minimal PDF header and trailer; the CA test compares the file to this exact
		// text to prove it was left untouched.
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		return pdf;
	}

	private List<String> signed(String tenderId) {
		List<String> rows = new ArrayList<String>();
		for (SignatureFile file : signatureFileService.getSignatureFileList(tenderId, FileConstants.REPORT_FILE_FOLDER)) {
			// Joining name and user with "|" lets a whole list be checked in one assertEquals.
			rows.add(file.getFileName() + "|" + file.getUserId());
		}
		return rows;
	}

	@Test
	void scanSigningSignsTheSelectedPdfReport() throws Exception {
		// Selects the CFCASaoma implementation, so the page opens as
		// CFCASaomaCircleSignatureComposite, as the next assertion checks.
		PropertiesUtils.setPropertyValue("saomaSignaturePdf", "CFCASaoma");
		File pdf = newProjectWithReports("SG-1");
		Composite page = driver.open("LoadSignetureCodeAction", "SG-1");
		assertTrue(page instanceof CFCASaomaCircleSignatureComposite);
		Grid grid = ScreenDriver.grid(page);
		// Grid columns 1 and 2 hold the file name and the signing status; the docx row comes first
		// and the pdf row second.
		assertEquals(List.of("评审报告.docx|未签章", "评标报告.pdf|未签章"), ScreenDriver.rows(grid, 1, 2));

		// Selects row 1, the PDF report, before signing.
		ScreenDriver.clickRow(grid, 1, 1);
		ScreenDriver.click(page, "扫码签名");
		assertEquals(List.of("扫码签名成功！"), ScreenDriver.takeShortMessages());
		String admin = Constants.USER.getUserName();
		// After signing, column 3 holds the signer's user name; it is empty for the unsigned docx.
		assertEquals(List.of("评审报告.docx|未签章|", "评标报告.pdf|已签章|" + admin), ScreenDriver.rows(grid, 1, 2, 3));
		// The record stores the user id "admin", while the grid shows Constants.USER's user name.
		assertEquals(List.of("评标报告.pdf|admin"), signed("SG-1"));
		// The signer's name is written into the PDF bytes, so the file itself is checked and not
		// only the database.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8).contains("CFCASaoma " + admin));
	}

	@Test
	void onlyASelectedPdfReportCanBeSigned() throws Exception {
		newProjectWithReports("SG-2");
		Composite page = driver.open("LoadSignetureCodeAction", "SG-2");
		Grid grid = ScreenDriver.grid(page);
		List<String> messages = new ArrayList<String>();
		// Each answer replies "确定" to the next message box; two are queued because each of the two
		// clicks raises one prompt.
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "扫码签名");
		// Row 0 is the docx report, which produces the non-PDF rejection.
		ScreenDriver.clickRow(grid, 0, 1);
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "扫码签名");
		assertEquals(List.of("请选择报告名称！", "只能对PDF格式的报告签章！"), messages);
		assertEquals(List.of(), signed("SG-2"));
	}

	/** 评标大厅的 CA 签章：本机没有 USB Key，提示插入证书，不签章 */
	@Test
	void caSigningWithoutAUsbKeyAsksForTheKey() throws Exception {
		File pdf = newProjectWithReports("SG-3");
		Shell shell = driver.shell();
		CircleSignatureDialog dialog = new CircleSignatureDialog(shell, ExpertData.newProject("SG-3", null),
				new UserService().findById("admin"), "CA", "BJCA");
		// A non-blocking open keeps control on the test thread, so the test can drive the dialog's
		// shell directly.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell dialogShell = dialog.getShell();
		ScreenDriver.clickRow(ScreenDriver.grid(dialogShell), 1, 1);
		List<String> messages = new ArrayList<String>();
		ScreenDriver.answer(messages, "确定");
		UiEvents.click(dialogShell, "CA签章");
		assertEquals(List.of("请插入CA数字证书（USB Key）"), messages);
		assertEquals(List.of(), signed("SG-3"));
		// The file still has its original content, which shows nothing was stamped when the key
		// was missing.
		assertEquals("%PDF-1.4\n%%EOF\n", new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8));
		dialog.close();
	}
}
