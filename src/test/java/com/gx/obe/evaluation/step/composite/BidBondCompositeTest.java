/*
 * Drives the bid bond page of project BB-01 through ScreenDriver. It stores a project with price
 * unit 万元 and three bidders, opens LoadBidBondAction, and reads the Grid. It then fills the bond
 * dialog and checks both the relisted grid and the stored suppliers. Amounts stay in yuan in the
 * database and appear divided by 10000 on screen.
 */
package com.gx.obe.evaluation.step.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;

import de.kupzog.ktable.KTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 项目菜单“投标保证金”：列出各投标人的投标保证金，在投标保证金填写框中按评标价单位填写
 */
public class BidBondCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final SupplierService supplierService = new SupplierService();

	private void newSupplier(String id, String name, String bidBond) {
		Supplier supplier = new Supplier();
		supplier.setId(id);
		supplier.setTenderId("BB-01");
		supplier.setSupplierName(name);
		// A null bond string stores no bond, which the grid shows as an empty cell. Every bidder
		// gets a tender fee of 300, so the test can see that editing bonds leaves it alone.
		supplier.setBidBond(bidBond == null ? null : new BigDecimal(bidBond));
		supplier.setTenderFee(new BigDecimal("300"));
		supplierService.saveOrUpdate(supplier);
	}

	private static List<String> rows(Grid grid) {
		List<String> rows = new ArrayList<String>();
		for (GridItem item : grid.getItems()) {
			// Each row becomes number|name|bond; only the first three columns are compared.
			rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
		}
		return rows;
	}

	@Test
	void listsTheBondsAndEditsThemInTheDialog() {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("BB-01");
		tenderProject.setTenderName("体育馆照明工程");
		tenderProject.setTenderType("01");
		new TenderProjectService().saveOrUpdate(tenderProject);
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId("BB-01");
		rule.setEvalPriceUnit("万元");
		new ProjectRuleService().saveOrUpdate(rule);
		newSupplier("BB-01-S1", "广西建工集团第一建筑工程有限责任公司", "80000");
		newSupplier("BB-01-S2", "广西华蓝工程管理有限公司", null);
		newSupplier("BB-01-S3", "桂林电力工程有限公司", "50000");

		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadBidBondAction", "BB-01");
			Grid grid = ScreenDriver.find(page, Grid.class).get(0);
			// 80000 and 50000 yuan appear as 8.00 and 5.00 in 万元. The expected order puts S2,
			// which has no bond, first.
			assertEquals("保证金(万元)", grid.getColumn(2).getText());
			assertEquals(List.of("1|广西华蓝工程管理有限公司|", "2|广西建工集团第一建筑工程有限责任公司|8.00", "3|桂林电力工程有限公司|5.00"),
					rows(grid));

			//填写框中：华蓝填 6 万元，桂林电力填 0 即没有保证金
			List<String> messages = new ArrayList<String>();
			List<String> shown = new ArrayList<String>();
			// The handler runs on the next shell that opens, so it is registered before the click
			// that opens the dialog.
			ScreenDriver.onNextShell(dialog -> {
				KTable table = ScreenDriver.find(dialog, KTable.class).get(0);
				shown.add(dialog.getText());
				// In the dialog's KTable, the bidders are columns 1 to 3 in grid order and row 1
				// holds their bonds, with the row label in column 0. Column 2 is S1's existing
				// 8.00.
				shown.add(ScreenDriver.cell(table, 1, 0));
				shown.add(ScreenDriver.cell(table, 1, 2));
				ScreenDriver.editCell(table, 1, 1, "6");
				// Entering 0 for S3 clears its bond rather than storing zero.
				ScreenDriver.editCell(table, 1, 3, "0");
				// Set before 保存 so the confirmation text is recorded and the box is closed with
				// 确定.
				ScreenDriver.answer(messages, "确定");
				ScreenDriver.click(dialog, "保存");
			});
			ScreenDriver.click(page, "填写保证金");
			assertEquals(List.of("投标保证金", "保证金(万元)", "8.00"), shown);
			assertEquals(List.of("保存成功！"), messages);

			//关闭后重新列出
			assertEquals(List.of("1|广西华蓝工程管理有限公司|6.00", "2|广西建工集团第一建筑工程有限责任公司|8.00", "3|桂林电力工程有限公司|"),
					rows(grid));
			// 6 万元 is stored as 6 × 10000 = 60000 yuan. S3's bond is cleared while its tender fee
			// of 300 stays.
			assertEquals(0, new BigDecimal("60000").compareTo(supplierService.findById("BB-01-S2").getBidBond()));
			assertNull(supplierService.findById("BB-01-S3").getBidBond());
			assertEquals(0, new BigDecimal("300").compareTo(supplierService.findById("BB-01-S3").getTenderFee()));
		} finally {
			shell.dispose();
		}
	}
}
