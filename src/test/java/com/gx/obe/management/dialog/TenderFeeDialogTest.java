/*
 * Tests the tender-fee dialog for one project whose evaluation price unit is 万元 and one supplier
 * stored with a fee of 500. The grid must show the unit in its header and the fee converted into
 * that unit. Saving with nothing typed asks first, and cancelling keeps the dialog open without
 * saving. Saving an edited cell reports success, disposes the shell and stores the value converted
 * back.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 标书费填写框：按评标价单位填写各投标人的标书费
 */
public class TenderFeeDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Held as a field so the same service stores the supplier and later reads back the saved fee.
	 */
	private final SupplierService supplierService = new SupplierService();

	@Test
	void savesTheFeesInTheEvaluationPriceUnitAfterAskingWhenNothingWasEntered() {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("TFD-01");
		tenderProject.setTenderName("图书馆家具采购");
		tenderProject.setTenderType("02");
		new TenderProjectService().saveOrUpdate(tenderProject);
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId("TFD-01");
		// This unit drives both the header text and the conversion. The stored 500 divided by
		// 10000 is displayed as 0.05.
		rule.setEvalPriceUnit("万元");
		new ProjectRuleService().saveOrUpdate(rule);
		Supplier supplier = new Supplier();
		supplier.setId("TFD-01-S1");
		supplier.setTenderId("TFD-01");
		supplier.setSupplierName("广西柳工家具有限公司");
		supplier.setTenderFee(new BigDecimal("500"));
		supplierService.saveOrUpdate(supplier);

		Shell parent = new Shell(Display.getDefault());
		try {
			TenderFeeDialog dialog = new TenderFeeDialog(parent, tenderProject);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			KTable table = ScreenDriver.find(shell, KTable.class).get(0);
			assertEquals("标书费(万元)", ScreenDriver.cell(table, 1, 0));
			assertEquals("0.05", ScreenDriver.cell(table, 1, 1));

			//没有输入时先问，取消则不保存
			List<String> messages = new ArrayList<String>();
			// The answer given here is 取消, so the save must be abandoned and the shell must stay
			// open.
			ScreenDriver.answer(messages, "取消");
			ScreenDriver.click(shell, "保存");
			assertEquals(List.of("您未做任何输入，确认要保存吗？"), messages);
			assertFalse(shell.isDisposed());

			//0.08 万元即 800 元；保存后关闭
			messages.clear();
			// The value 0.08 in 万元, times 10000, is stored as 800.
			ScreenDriver.editCell(table, 1, 1, "0.08");
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "保存");
			assertEquals(List.of("保存成功！"), messages);
			assertTrue(shell.isDisposed());
			// compareTo returns zero for equal values whatever their scale, so 800 and 800.00 both
			// pass where equals would not.
			assertEquals(0, new BigDecimal("800").compareTo(supplierService.findById("TFD-01-S1").getTenderFee()));
		} finally {
			parent.dispose();
		}
	}
}
