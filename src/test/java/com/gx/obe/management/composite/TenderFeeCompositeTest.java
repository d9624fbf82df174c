/*
 * Checks the tender fee page end to end. Three suppliers of project TF-01 are stored with fees
 * 500, none and 300, the page is opened inside a throwaway shell, and its KTable is edited and
 * saved. The service is then queried for the stored values. Every supplier gets the same bid bond,
 * so the test can show that saving changes only the fee.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;

import de.kupzog.ktable.KTable;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 项目菜单“标书费”：在表格中填写各投标人的标书费（元）并保存
 */
public class TenderFeeCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final SupplierService supplierService = new SupplierService();

	/**
	 * Persists the supplier at once; a null tenderFee leaves the fee null rather than zero, and
	 * the table shows that as an empty cell.
	 */
	private Supplier newSupplier(String tenderId, String id, String name, String tenderFee) {
		Supplier supplier = new Supplier();
		supplier.setId(id);
		supplier.setTenderId(tenderId);
		supplier.setSupplierName(name);
		supplier.setTenderFee(tenderFee == null ? null : new BigDecimal(tenderFee));
		supplier.setBidBond(new BigDecimal("20000"));
		supplierService.saveOrUpdate(supplier);
		return supplier;
	}

	@Test
	void entersAndSavesEachBiddersTenderFee() {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setId("TF-01");
		tenderProject.setTenderName("污水处理厂设备采购");
		tenderProject.setTenderType("02");
		new TenderProjectService().saveOrUpdate(tenderProject);
		newSupplier("TF-01", "TF-01-S1", "广西博世科环保科技股份有限公司", "500");
		newSupplier("TF-01", "TF-01-S2", "广西绿城水务设备有限公司", null);
		newSupplier("TF-01", "TF-01-S3", "南宁市碧溪环保工程有限公司", "300");

		// The shell is only a parent for the page, and finally disposes it even when an assertion
		// fails.
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadTenderFeeAction", "TF-01");
			KTable table = ScreenDriver.find(page, KTable.class).get(0);
			// Cells are addressed as (column, row), and row 0 is the header, so data rows start at
			// 1.
			assertEquals("标书费(元)", ScreenDriver.cell(table, 2, 0));
			//按名称排列
			assertEquals("南宁市碧溪环保工程有限公司", ScreenDriver.cell(table, 1, 1));
			// Stored fees are shown with two decimals, so 300 appears as "300.00".
			assertEquals("300.00", ScreenDriver.cell(table, 2, 1));
			assertEquals("500.00", ScreenDriver.cell(table, 2, 2));
			assertEquals("", ScreenDriver.cell(table, 2, 3));

			//填广西绿城（千分位逗号不计），清空南宁碧溪
			ScreenDriver.editCell(table, 2, 3, "1,200");
			// A cleared cell is saved as null, not zero, as the check on TF-01-S3 shows.
			ScreenDriver.editCell(table, 2, 1, "");
			ScreenDriver.click(page, "保存");
			assertEquals(List.of("保存成功！"), ScreenDriver.takeShortMessages());

			// compareTo is used because BigDecimal.equals also compares scale, and a stored 500
			// may come back as 500.00.
			assertEquals(0, new BigDecimal("500").compareTo(supplierService.findById("TF-01-S1").getTenderFee()));
			assertEquals(0, new BigDecimal("1200").compareTo(supplierService.findById("TF-01-S2").getTenderFee()));
			assertNull(supplierService.findById("TF-01-S3").getTenderFee());
			//只保存标书费
			assertEquals(0, new BigDecimal("20000").compareTo(supplierService.findById("TF-01-S2").getBidBond()));
			// The entered "1,200" comes back reformatted as "1200.00", without the separator.
			assertEquals("1200.00", ScreenDriver.cell(table, 2, 3));
		} finally {
			shell.dispose();
		}
	}
}
