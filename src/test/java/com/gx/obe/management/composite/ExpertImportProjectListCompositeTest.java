/*
 * Verifies that the project list used for multi-project expert import shows only projects that
 * have experts and leaves out the current one. It also checks that selections are reported through
 * a callback. Four projects are created and three get an expert. The current project reaches the
 * composite through the parent's "tenderProjectEntity" data, set before construction. Each grid
 * row is read as column 0 and column 1 joined by "|", so row order and text are checked together.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.tender.TenderProjectEntity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 多项目专家抽取的项目列表：有专家的项目及其标段（不含当前标段），选中的项目交给回调
 */
public class ExpertImportProjectListCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void listsTheOtherProjectsWithExpertsAndHandsOverTheSelectedOne() {
		// PL-01 is the current project and must not be listed even though it has an expert. PL-03
		// has no expert and must not be listed either.
		TenderProjectEntity current = ExpertData.newProject("PL-01", null);
		ExpertData.newProject("PL-02", null);
		ExpertData.newProject("PL-03", null);
		ExpertData.newProject("PL-04", null);
		ExpertData.addExpert("PL-01", "pl01a", "莫志平", "mozhiping", 6, "1");
		ExpertData.addExpert("PL-02", "pl02a", "覃丽华", "qinlihua", 2, "0");
		ExpertData.addExpert("PL-04", "pl04a", "黄振宇", "huangzhenyu", 4, "0");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite parent = new Composite(shell, SWT.NONE);
			parent.setData("tenderProjectEntity", current);
			ExpertImportProjectListComposite composite = new ExpertImportProjectListComposite(parent, SWT.NONE);
			Grid grid = ScreenDriver.find(composite, Grid.class).get(0);
			List<String> rows = new ArrayList<String>();
			for (GridItem item : grid.getItems()) {
				rows.add(item.getText(0) + "|" + item.getText(1));
			}
			//PL-03 没有专家；当前项目不列出
			assertEquals(List.of("PL-02|南宁市第一人民医院医疗设备采购（PL-02）", "PL-04|南宁市第一人民医院医疗设备采购（PL-04）"), rows);

			//设回调时交出已选中的第一个，之后交出点中的
			List<String> selected = new ArrayList<String>();
			// Setting the callback is expected to report the already-selected first row (PL-02) at
			// once, so one entry exists before any click.
			composite.setCallBack(new CallBack() {
				@Override
				public void callBackObject(Object object) {
					selected.add(((TenderProjectEntity) object).getId());
				}
			});
			// Clicking row index 1 then reports PL-04, which gives the two-entry list below.
			ScreenDriver.clickRow(grid, 1, 1);
			assertEquals(List.of("PL-02", "PL-04"), selected);
		} finally {
			shell.dispose();
		}
	}
}
