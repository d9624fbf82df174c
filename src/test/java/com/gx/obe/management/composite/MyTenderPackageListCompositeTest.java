/*
 * Checks the "my packages" list, which splits packages into pages by window height and passes a
 * package to a callback when its enter button is clicked. Three packages of parent project P are
 * created out of id order, and only P2 gets a supplier. So P2 shows a bidder count while the
 * others show "无". The page size depends on fonts and control heights, so the tests read
 * MyTenderPackageListComposite.PAGE_SIZE after opening instead of fixing a number.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 会审室的“我的标包”：按窗口高度分页列出标包（带投标人数），点“进入”选中标包 */
public class MyTenderPackageListCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		// The packages are created as P3, P1, P2, but the list is expected in P1, P2, P3 order.
		for (String id : new String[] { "P3", "P1", "P2" }) {
			ExpertData.newProject(id, "P");
		}
		Supplier supplier = new Supplier();
		supplier.setTenderId("P2");
		new SupplierService().saveOrUpdate(supplier);
	}

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	/**
	 * Collects every package passed to the callback, in the order entered.
	 */
	private final List<TenderProjectEntity> selected = new ArrayList<TenderProjectEntity>();

	/** 在 height 高的窗口中打开，等第一页显示；返回各标包：编号 投标人数 */
	private List<String> open(int height) {
		driver.shell().setLayout(new FillLayout());
		driver.shell().setSize(900, height);
		// The list is built on a shell with a fixed height. selected::add is the callback, so an
		// entered package is appended to selected.
		new MyTenderPackageListComposite(driver.shell(), ExpertData.newProject("P", null), selected::add, SWT.NONE);
		driver.shell().layout(true, true);
		// Items appear only after UI events are processed, so events are pumped until the first
		// page shows, for up to five seconds.
		UiEvents.pumpUntil(() -> !items().isEmpty(), 5000);
		return items();
	}

	private List<String> items() {
		List<String> items = new ArrayList<String>();
		for (MyTenderPackageItemComposite item : UiEvents.find(driver.shell(), MyTenderPackageItemComposite.class)) {
			List<Label> labels = UiEvents.find(item, Label.class);
			// Label index 1 holds the package number and the second-to-last label holds the bidder
			// count, giving entries such as "[P1] 无".
			items.add(labels.get(1).getText() + " " + labels.get(labels.size() - 2).getText());
		}
		return items;
	}

	/** 每页的标包数由窗口高度算出（随机器的字体与控件高度而不同），按列表定下的页大小检查分页 */
	@Test
	void pagesThePackagesAndEntersOne() {
		List<String> all = List.of("[P1] 无", "[P2] 1" + Messages.SupplierCouns, "[P3] 无");
		List<String> firstPage = open(190);
		int pageSize = MyTenderPackageListComposite.PAGE_SIZE;
		// With three packages, the page size must be 1 or 2, otherwise there is no second page to
		// test.
		assertTrue(pageSize > 0 && pageSize < all.size(), "每页" + pageSize + "个");
		assertEquals(all.subList(0, pageSize), firstPage);
		ScreenDriver.click(driver.shell(), "下一页");
		// The second page is the next slice of the expected list: [P3] for a page size of 2, or
		// [P2] for a size of 1.
		List<String> secondPage = all.subList(pageSize, Math.min(2 * pageSize, all.size()));
		UiEvents.pumpUntil(() -> items().equals(secondPage), 5000);
		assertEquals(secondPage, items());
		ScreenDriver.click(UiEvents.find(driver.shell(), MyTenderPackageItemComposite.class).get(0), Messages.Enter);
		// The first item of the second page is package "P" + (pageSize + 1), for example P3 when
		// the page size is 2. Its parent must be P.
		assertEquals("P" + (pageSize + 1), selected.get(0).getId());
		assertEquals("P", selected.get(0).getParentId());
	}

	/** 接连刷新两次（其间不处理界面事件）：只显示第一页，没有重复的标包 */
	@Test
	void twoRefreshesInARowShowOnePage() {
		open(190);
		int pageSize = MyTenderPackageListComposite.PAGE_SIZE;
		Control shown = UiEvents.find(driver.shell(), MyTenderPackageItemComposite.class).get(0);
		MyTenderPackageListComposite list = UiEvents.find(driver.shell(), MyTenderPackageListComposite.class).get(0);
		// Two refreshes are issued with no event processing between them.
		list.refresh(null);
		list.refresh(null);
		// The wait ends only when the item shown before the refreshes is disposed and a new page
		// has appeared.
		UiEvents.pumpUntil(() -> shown.isDisposed() && !items().isEmpty(), 5000);
		//先发出的查询也不再追加
		UiEvents.pumpUntil(() -> items().size() > pageSize, 1000);
		assertEquals(List.of("[P1] 无", "[P2] 1" + Messages.SupplierCouns, "[P3] 无").subList(0, pageSize), items());
	}
}
