/*
 * Exercises GridUtils' check-column helpers on a Nebula Grid whose single SWT.CHECK column is
 * rebuilt for each test. It covers checking and unchecking the whole tree, recomputing parents
 * from children, inverting, and collecting checked items or their setData values by key. The cases
 * separate rows that cannot be checked, rows with a hidden check box, and grayed, partly checked
 * parents, which the helpers treat differently.
 */
package org.eclipse.swt.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 表格勾选列：FixedFactorEvaluationStepDialog 的指标树（全选、按子行重算父行、取真正勾选的指标），
 * “复制到其他标段”对话框的全选、反选、取勾选值（不取不可点选的行），上传结果时取附件（勾选框隐藏的也取）
 */
public class GridUtilsTest {

	private Shell shell;
	private Grid grid;

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
		grid = new Grid(shell, SWT.BORDER);
		// This is column 0, the index every GridUtils call below passes.
		new GridColumn(grid, SWT.CHECK);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** 指标行：子指标不可点选、显示为灰色，随父指标勾选 */
	private static GridItem factor(GridItem parent, String factor, boolean child) {
		GridItem item = new GridItem(parent, SWT.NONE);
		item.setData("evaluationFactor", factor);
		if (child) {
			// Child factors are grayed and not checkable; refreshGridCheckedStatus must leave them
			// grayed.
			item.setGrayed(0, true);
			item.setCheckable(0, false);
		}
		return item;
	}

	@Test
	void factorTreeCheckAllAndRefresh() {
		GridItem top = new GridItem(grid, SWT.NONE);
		GridItem tech = factor(top, "技术", false);
		factor(tech, "技术-方案", true);
		factor(tech, "技术-进度", true);
		GridItem business = factor(top, "商务", false);

		GridUtils.checkAll(grid, 0, true);
		assertTrue(top.getChecked(0));
		assertFalse(top.getGrayed(0));
		List<String> factors = GridUtils.getRealCheckedValues(grid, 0, "evaluationFactor");
		// Values come depth-first: each parent before its children, then the next sibling.
		assertEquals(List.of("技术", "技术-方案", "技术-进度", "商务"), factors, "不可点选的子指标随父指标勾选");

		// 编辑已有步骤：只勾选了“商务”
		GridUtils.checkAll(grid, 0, false);
		assertEquals(List.of(), GridUtils.getRealCheckedValues(grid, 0, "evaluationFactor"));
		business.setChecked(0, true);
		GridUtils.refreshGridCheckedStatus(grid, 0);
		assertTrue(top.getChecked(0));
		// Only business, one of top's two children, is checked, so top becomes checked and grayed.
		assertTrue(top.getGrayed(0), "只勾选了一部分：父行为灰色");
		assertEquals(List.of("商务"), GridUtils.getRealCheckedValues(grid, 0, "evaluationFactor"));
		// The checked but grayed top row is left out, so only business is returned.
		assertEquals(List.of(business), GridUtils.getRealCheckedItems(grid, 0), "部分勾选的父行不算真正勾选");
		assertTrue(tech.getItems()[0].getGrayed(0), "不可点选的子行保持灰色");
	}

	@Test
	void flatListSelectInvertAndValues() {
		GridItem[] items = new GridItem[4];
		for (int i = 0; i < items.length; i++) {
			items[i] = new GridItem(grid, SWT.NONE);
			items[i].setData("TENDER_ID", "T" + i);
		}
		// 已复制完成：勾选框隐藏
		items[1].setCheckVisible(0, false);
		// 分值不同：不可点选（点行时仍可能被勾上）
		items[2].setCheckable(0, false);

		GridUtils.checkAll(grid, 0, true);
		// T1, whose check box is hidden, is not returned after checkAll.
		assertEquals(List.of("T0", "T3"), GridUtils.getCheckedValues(grid, 0, "TENDER_ID", true));
		items[2].setChecked(0, true);
		// With true, a row that is not checkable is left out even when checked; with false, T2
		// appears.
		assertEquals(List.of("T0", "T3"), GridUtils.getCheckedValues(grid, 0, "TENDER_ID", true), "不取不可点选的行");
		assertEquals(List.of("T0", "T2", "T3"), GridUtils.getCheckedValues(grid, 0, "TENDER_ID", false));

		items[3].setChecked(0, false);
		// Inversion flips only T0 and T3; T2 stays checked and T1 stays unchecked.
		GridUtils.checkAllBack(grid, 0);
		assertFalse(items[0].getChecked(0));
		assertTrue(items[3].getChecked(0));
		assertTrue(items[2].getChecked(0), "反选不改不可点选的行");
		assertFalse(items[1].getChecked(0), "反选不改隐藏勾选框的行");
	}

	@Test
	void attachmentsWithHiddenCheckBoxAreStillChecked() {
		GridItem report = new GridItem(grid, SWT.NONE);
		report.setData("file", "报告.pdf");
		report.setChecked(0, true);
		GridItem attachment = new GridItem(grid, SWT.NONE);
		attachment.setData("file", "附件.zip");
		attachment.setChecked(0, true);
		attachment.setCheckVisible(0, false);
		GridItem unchecked = new GridItem(grid, SWT.NONE);
		unchecked.setData("file", "草稿.doc");

		// A checked row is returned even when its check box is hidden, in row order, and unchecked
		// rows are skipped.
		assertEquals(List.of("报告.pdf", "附件.zip"), GridUtils.getRealCheckedValues(grid, 0, "file"));
	}
}
