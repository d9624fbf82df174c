/*
 * Tests the bid-file upload page for one bidder of project UP-1. Without a selected bidder, both
 * import buttons only warn. A folder lacking the evaluation-response file is refused with -1. Once
 * that file is copied in, the folder import returns 2 and a single file can be added. The bidder
 * is saved once for the class, and each expected dialog answer is registered just before the click
 * that raises it.
 */
package com.gx.obe.common.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.service.SupplierService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 项目菜单“上传投标文件”：把投标人解密后的投标文件从文件夹导入（须有评标响应），单独导入其他文件
 */
public class UploadDecBidFileCompositeTest {

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	/**
	 * Shared by the whole class, since it is created once in the static setup.
	 */
	private static Supplier supplier;

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		ExpertData.newProject("UP-1", null);
		supplier = new Supplier();
		supplier.setId("UP-1-S01");
		supplier.setTenderId("UP-1");
		supplier.setSupplierName("广西医疗器械有限公司");
		new SupplierService().saveOrUpdate(supplier);
	}

	@Test
	void importsTheBidFilesOfABidderFromAFolder() throws Exception {
		UploadDecBidFileComposite page = (UploadDecBidFileComposite) driver.open("UpLoadExpressBidFileAction", "UP-1");
		Path folder = Files.createTempDirectory("bid");
		Files.writeString(folder.resolve("bill.xml"), "<constructProject/>");
		List<String> messages = new ArrayList<String>();

		//没有选中投标人；鼠标停在“导入投标文件”上弹出“单独导入其他文件”
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(page, "导入投标文件");
		EButton importButton = UiEvents.find(page, EButton.class).get(0);
		importButton.notifyListeners(SWT.MouseHover, new Event());
		// The hover popup is taken as the last top-level shell of the display, so it must be the
		// newest one opened.
		Shell popup = Display.getDefault().getShells()[Display.getDefault().getShells().length - 1];
		ScreenDriver.answer(messages, "确定");
		ScreenDriver.click(popup, "单独导入其他文件");
		// One message per click: the first from the import button, the second from the popup's
		// single-file button.
		assertEquals(2, messages.size());
		assertTrue(messages.get(1).contains("请先在表中选中要导入投标文件的"), messages.toString());

		//文件夹中没有评标响应：不是投标文件，不导入
		ScreenDriver.answer(messages, "确定");
		assertEquals(-1, page.importBidFolder(supplier, folder.toFile()));
		assertTrue(messages.get(2).contains("没有评标响应文件"), messages.toString());

		Files.copy(Path.of("stubs/platform/bidFile/GXTP2026120001B01S01/pszb.xml"), folder.resolve(FileConstants.PSZB_XML));
		// The count 2 matches the two files now in the folder: bill.xml and the copied response
		// file.
		assertEquals(2, page.importBidFolder(supplier, folder.toFile()));
		assertTrue(page.importSingleFile(supplier, folder.resolve("bill.xml").toFile()));
		// The bidder's folder holds exactly these two names, sorted for a stable comparison, so
		// importing bill.xml again on its own adds no second copy.
		assertEquals(List.of("bill.xml", "pszb.xml"), Files.list(Path.of(FileConstants.getBidFilePath("UP-1", supplier.getId()))).map(p -> p.getFileName().toString()).sorted().toList());
		assertEquals("2", ScreenDriver.cell(UiEvents.find(page, de.kupzog.ktable.KTable.class).get(0), 2, 1));
	}
}
