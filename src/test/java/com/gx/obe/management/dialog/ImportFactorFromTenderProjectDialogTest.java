/*
 * Tests the dialog that imports evaluation factors into a tender project, either from another
 * project in the project library or from a factor file. Projects are built from stub bidding-file
 * XML, and their factor trees are turned into strings so that two projects can be compared with
 * one equality check. importFactors drives the library path through the dialog: it opens the
 * dialog without blocking, lets the caller make the selection, and pre-answers the overwrite
 * prompt before clicking import. The local-file tests skip the file chooser by calling the
 * composite's private callBack field by reflection.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.common.file.utils.ParsingXmlUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.management.composite.EvaluationFactorTreeComposite;
import com.gx.obe.management.composite.SelectLocalFactorFileComposite;
import com.gx.obe.management.thread.NewExportEvaluationFactorThread;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 导入指标：从项目库导入另一项目勾选的类别（覆盖原有的指标，生成评标步骤）；导出的指标文件可再导入
 */
public class ImportFactorFromTenderProjectDialogTest {

	@BeforeAll
	static void env() {
		// Runs once for all tests: it initialises the environment and makes the admin user the
		// current Constants.USER.
		com.gx.obe.TestEnv.init();
		Constants.USER = new UserService().findById("admin");
	}

	private final EvaluationFactorService factorService = new EvaluationFactorService();

	/** 项目，指标取自交易平台替身上某标段的招标文件 */
	private TenderProjectEntity project(String id, String pack) {
		// The project is created first, then the factors parsed from the stub pszb.xml of the
		// given pack are saved under its id.
		TenderProjectEntity tender = ExpertData.newProject(id, null);
		factorService.saveDownloadEvaluationFactor(id, ParsingXmlUtils.parsingEvaluationFactorXML(XmlUtils.getXmlDocument(
				"stubs/platform/biddingFile/" + pack + "/pszb.xml"), tender));
		return tender;
	}

	/** 各审查类型的指标树：名称、分值、得分公式 */
	private String factors(String tenderId, String... auditTypes) {
		// Joins the trees of each audit type in the order given, so both sides of a comparison
		// must list the same types.
		String text = "";
		for (String auditType : auditTypes) {
			text += text(factorService.getAllEvaluationFactorList(tenderId, auditType));
		}
		return text;
	}

	private static String text(List<EvaluationFactor> factors) {
		String text = "";
		for (EvaluationFactor f : factors) {
			// Each factor gives name + score, then its children's text in parentheses, then the
			// price formula if computerParams is set, then ";". For example, a childless factor A
			// scored 10 gives "(A10;)", and an empty list gives "()".
			text += f.getFactorName() + f.getFactorScore() + (f.getChildFactorList() == null ? "" : text(f.getChildFactorList()))
					+ (f.getComputerParams() == null ? "" : PriceParam.deserializePriceParam(f.getComputerParams()).getFormula()) + ";";
		}
		return "(" + text + ")";
	}

	/** 打开导入对话框，select 选好指标后导入（确认覆盖），等评标步骤生成 */
	private void importFactors(TenderProjectEntity target, Consumer<Shell> select) {
		ImportFactorFromTenderProjectDialog dialog = new ImportFactorFromTenderProjectDialog(new Shell(), target);
		// Without blocking, open returns at once, so the test can keep driving the shell.
		dialog.setBlockOnOpen(false);
		dialog.open();
		select.accept(dialog.getShell());
		// The answer is registered before the click because the overwrite confirmation appears
		// during the click.
		ScreenDriver.answer(new ArrayList<String>(), "确定"); // 覆盖已有的指标
		UiEvents.click(dialog.getShell(), "导入");
		EvaluationStepService stepService = new EvaluationStepService();
		// Pumps events for up to 10000 ms until evaluation steps exist for the target, because
		// they are generated after the click returns.
		UiEvents.pumpUntil(() -> !stepService.getIdByTenderIdCount(target.getId()).isEmpty(), 10000);
		// A null shell means the dialog closed itself after importing.
		assertTrue(dialog.getShell() == null && !stepService.getIdByTenderIdCount(target.getId()).isEmpty());
	}

	@Test
	void importsTheCheckedCategoriesOfAnotherProject() {
		TenderProjectEntity source = project("IF-SRC", "GXTP2026110003");
		TenderProjectEntity target = project("IF-DST", "GXTP2026120001B02");
		importFactors(target, shell -> {
			CTabFolder tabs = ScreenDriver.find(shell, CTabFolder.class).get(0);
			tabs.setSelection(1);
			// setSelection sends no Selection event, so the tab listeners are triggered by hand.
			tabs.notifyListeners(SWT.Selection, new Event());
			//点选项目库中的来源项目，不导入它的价格指标
			Grid projects = ScreenDriver.find(shell, Grid.class).get(0);
			// Finds the row whose column 0 reads IF-SRC and clicks its column 1.
			ScreenDriver.clickRow(projects, ScreenDriver.rows(projects, 0).indexOf("IF-SRC"), 1);
			for (GridItem item : ScreenDriver.find(shell, Grid.class).get(1).getItems()) {
				// Only unchecks: a category stays checked if it already was and is not the price
				// category, and unchecked ones stay unchecked.
				item.setChecked(0, item.getChecked(0) && !"价格评审因素".equals(item.getText()));
			}
		});
		assertEquals(factors(source.getId(), "00", "01"), factors(target.getId(), "00", "01"));
		// Audit type 02 must stay empty, because the excluded category was not imported.
		assertEquals("()", factors(target.getId(), "02"));
	}

	@Test
	void reimportsAnExportedFactorFile() throws Exception {
		TenderProjectEntity source = project("IF-EXP", "GXTP2026120002");
		String path = Files.createTempDirectory("factor").resolve("factors.xml").toString();
		// run() executes the export on the test thread, so the file is complete once it returns.
		new NewExportEvaluationFactorThread(source, path, null).run();
		assertTrue(Files.readString(Path.of(path)).contains("<downFloatPercent>15</downFloatPercent>"));

		// 本地文件页选好文件后的解析（GTK 的选择文件对话框在测试中无法可靠地操作）
		TenderProjectEntity target = ExpertData.newProject("IF-IMP", null);
		// Parses the file the same way the dialog's local-file page would, then saves the result.
		factorService.saveDownloadEvaluationFactor(target.getId(),
				ParsingXmlUtils.parsingEvaluationFactorXML(XmlUtils.getXmlDocument(path), target));
		assertEquals(factors(source.getId(), "00", "01", "02"), factors(target.getId(), "00", "01", "02"));
	}

	/** 指标文件中的顶级指标 */
	private static List<EvaluationFactor> fileFactors(TenderProjectEntity target) {
		List<EvaluationFactor> fileFactors = ParsingXmlUtils.parsingEvaluationFactorXML(
				XmlUtils.getXmlDocument("stubs/platform/biddingFile/GXTP2026120002/pszb.xml"), target);
		// Drops every factor that has a parent id, leaving only the top level that the file page's
		// callback receives.
		fileFactors.removeIf(f -> StringUtils.isNotEmpty(f.getParentId()));
		return fileFactors;
	}

	/** 本地文件页选好指标文件后的回调（GTK 的选择文件对话框在测试中无法可靠地操作） */
	private static void selectLocalFile(Shell shell, List<EvaluationFactor> fileFactors) throws Exception {
		Field callBack = SelectLocalFactorFileComposite.class.getDeclaredField("callBack");
		// The field is private, so access must be opened before reading it.
		callBack.setAccessible(true);
		((CallBack) callBack.get(ScreenDriver.find(shell, SelectLocalFactorFileComposite.class).get(0))).callBackObject(fileFactors);
	}

	@Test
	void keepsTheFactorsOfTheLocalFileAfterSwitchingTabs() throws Exception {
		TenderProjectEntity target = ExpertData.newProject("IF-TAB", null);
		ImportFactorFromTenderProjectDialog dialog = new ImportFactorFromTenderProjectDialog(new Shell(), target);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		try {
			List<EvaluationFactor> fileFactors = fileFactors(target);
			selectLocalFile(shell, fileFactors);
			Grid tree = ScreenDriver.grid(ScreenDriver.find(shell, EvaluationFactorTreeComposite.class).get(0));
			List<String> loaded = ScreenDriver.rows(tree, 0);
			// The tree shows child rows too, so it must have more rows than there are top-level
			// factors.
			assertTrue(loaded.size() > fileFactors.size(), loaded.toString());

			//切到项目库页再切回本地文件页，仍显示文件中的指标
			CTabFolder tabs = ScreenDriver.find(shell, CTabFolder.class).get(0);
			tabs.setSelection(1);
			tabs.notifyListeners(SWT.Selection, new Event());
			tabs.setSelection(0);
			tabs.notifyListeners(SWT.Selection, new Event());
			assertEquals(loaded, ScreenDriver.rows(tree, 0));
		} finally {
			// The close is in finally so the dialog is closed even when an assertion fails.
			dialog.close();
		}
	}

	/** 导入失败（文件中的指标名称超过 1000 字）时项目原有的指标仍在 */
	@Test
	void keepsTheFactorsWhenTheImportFails() throws Exception {
		TenderProjectEntity target = project("IF-KEEP", "GXTP2026120001B02");
		String before = factors(target.getId(), "00", "01", "02", "03");
		ImportFactorFromTenderProjectDialog dialog = new ImportFactorFromTenderProjectDialog(new Shell(), target);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		List<EvaluationFactor> fileFactors = fileFactors(target);
		// The name is set one character past the limit so that saving fails partway through the
		// import.
		fileFactors.get(0).setFactorName("x".repeat(1001));
		selectLocalFile(shell, fileFactors);
		List<String> messages = new ArrayList<String>();
		// Both prompts are answered with 确定, and their texts are collected in order: index 1 is
		// the failure message.
		ScreenDriver.answer(messages, "确定", "确定");
		UiEvents.click(shell, "导入");
		assertEquals("为[IF-KEEP]南宁市第一人民医院医疗设备采购（IF-KEEP）导入指标失败！", messages.get(1));
		// All four audit types are compared, to show that the failed import removed nothing.
		assertEquals(before, factors(target.getId(), "00", "01", "02", "03"));
	}
}
