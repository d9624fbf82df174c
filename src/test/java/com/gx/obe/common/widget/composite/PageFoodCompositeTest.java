/*
 * Seeds one project, P1, with twelve packages numbered ZB-001-01 to ZB-001-12, and drives
 * PageFoodComposite with a page size of 5. The page listener records the requested page number,
 * queries that page and hands it back through refreshPages, so the label text and button states
 * follow the page held in shown. Buttons are CLabel children found by their text and clicked with
 * a synthetic mouse-up; disabled buttons are expected not to notify the listener.
 */
package com.gx.obe.common.widget.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderProjectVo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 分页栏：翻页按钮通知页码，由调用方查询该页后刷新分页栏（同 SubPackageListComposite 的标段列表）
 */
public class PageFoodCompositeTest {

	private static final int PAGE_SIZE = 5;

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		TenderProjectService service = new TenderProjectService();
		TenderProjectEntity project = new TenderProjectEntity();
		project.setId("P1");
		project.setTenderNo("ZB-001");
		project.setTenderName("办公楼改造工程");
		project.setIsPack("01");
		project.setUserId("admin");
		service.saveOrUpdate(project);
		// Twelve packages at five per page give three pages of 5, 5 and 2 rows, so the last page
		// holds ZB-001-11 and ZB-001-12.
		for (int i = 1; i <= 12; i++) {
			TenderProjectEntity pack = new TenderProjectEntity();
			pack.setId("P1-" + i);
			pack.setParentId("P1");
			pack.setTenderNo(String.format("ZB-001-%02d", i));
			pack.setTenderName("第" + i + "标段");
			pack.setIsPack("00");
			service.saveOrUpdate(pack);
		}
	}

	private Shell shell;
	private PageFoodComposite pager;
	/** 收到的翻页通知：页码 */
	private final List<Integer> changedPages = new ArrayList<Integer>();
	/** 当前显示的一页 */
	private Page<TenderProjectVo> shown;

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
		pager = new PageFoodComposite(shell, SWT.NONE);
		final TenderProjectService service = new TenderProjectService();
		// The listener calls refreshPages itself, because the asserted labels and button states
		// only follow a page that the caller hands back.
		pager.addPageListener(new PageFoodComposite.PageListener() {
			@Override
			public void changed(int pageNo, int pageSize) {
				changedPages.add(pageNo);
				shown = service.getTenderPackPageList("P1", null, null, pageNo, pageSize);
				pager.refreshPages(shown);
			}
		});
		// The first page is loaded and shown directly, without going through the listener, so
		// changedPages starts empty.
		shown = service.getTenderPackPageList("P1", null, null, 1, PAGE_SIZE);
		pager.refreshPages(shown);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private CLabel button(String text) {
		for (Control control : pager.getChildren()) {
			if (control instanceof CLabel && text.equals(((CLabel) control).getText())) {
				return (CLabel) control;
			}
		}
		throw new AssertionError("没有按钮：" + text);
	}

	private void click(String text) {
		button(text).notifyListeners(SWT.MouseUp, new Event());
	}

	/**
	 * Joins the pager's Label texts with |, so index 1 after splitting is the page label, for
	 * example 第 2/3 页.
	 */
	private String pageText() {
		List<String> texts = new ArrayList<String>();
		for (Control control : pager.getChildren()) {
			if (control instanceof Label) {
				texts.add(((Label) control).getText());
			}
		}
		return String.join("|", texts);
	}

	private void assertEnabled(boolean first, boolean previous, boolean next, boolean last) {
		assertEquals(first, button("首页").getEnabled());
		assertEquals(previous, button("上一页").getEnabled());
		assertEquals(next, button("下一页").getEnabled());
		assertEquals(last, button("末页").getEnabled());
	}

	@Test
	void pagesThroughThePackagesOfAProject() {
		assertEquals("共 12 条记录，每页 5 条|第 1/3 页", pageText());
		assertEnabled(false, false, true, true);

		//第一页时首页、上一页不可用，点了也不翻页
		click("上一页");
		click("首页");
		assertTrue(changedPages.isEmpty());

		click("下一页");
		assertEquals(List.of(2), changedPages);
		// Page 2 starts at package (2 − 1) × 5 + 1 = 6, which is ZB-001-06.
		assertEquals("ZB-001-06", shown.getRecords().get(0).getTenderNo());
		assertEquals("共 12 条记录，每页 5 条|第 2/3 页", pageText());
		assertEnabled(true, true, true, true);

		click("末页");
		assertEquals(List.of(2, 3), changedPages);
		assertEquals(2, shown.getRecords().size());
		assertEquals("第 3/3 页", pageText().split("\\|")[1]);
		assertEnabled(true, true, false, false);

		//最后一页时下一页、末页不可用
		click("下一页");
		click("末页");
		assertEquals(List.of(2, 3), changedPages);

		click("上一页");
		click("首页");
		// 上一页 on page 3 asks for page 2 and 首页 then asks for page 1, so the list grows in click
		// order.
		assertEquals(List.of(2, 3, 2, 1), changedPages);
		assertEquals("ZB-001-01", shown.getRecords().get(0).getTenderNo());
		assertEnabled(false, false, true, true);
	}

	@Test
	void noDataDisablesAllButtons() {
		// A null page is accepted and shown as 0 records and page 0 of 0, while the page size in
		// the text stays 5.
		pager.refreshPages(null);
		assertEquals("共 0 条记录，每页 5 条|第 0/0 页", pageText());
		assertEnabled(false, false, false, false);

		//一页就能放下时也不能翻页
		pager.refreshPages(new TenderProjectService().getTenderPackPageList("P1", null, null, 1, 20));
		// With a page size of 20 all twelve rows fit on one page, so 1/1 leaves every button
		// disabled and clicking 下一页 requests nothing.
		assertEquals("共 12 条记录，每页 20 条|第 1/1 页", pageText());
		assertEnabled(false, false, false, false);
		click("下一页");
		assertFalse(changedPages.contains(2));
	}
}
