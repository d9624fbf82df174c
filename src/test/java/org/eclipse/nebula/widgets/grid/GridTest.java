/*
 * Exercises Grid, GridItem and GridColumn in a real 500×400 shell made for each test, the way the
 * program's list and tree pages use them: row selection with GridSelectionListener, check-box
 * trees with GridCheckedListener, item order across nested items, and disposal. Clicks are built
 * from getCellLayout and getCellBounds and sent to the grid as a single MouseDown, so each
 * expected reaction has to happen on mouse down. The static helpers click, clickCheck and
 * mouseDown are also used by TenderProjectTreeGridTest in the same package. Each test lays out the
 * shell after creating items and before clicking, so cell bounds are real.
 */
package org.eclipse.nebula.widgets.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.listener.GridCheckedListener;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 表格替身：按程序各界面的用法点选行、点勾选框、增删行
 */
class GridTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private Shell shell;

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(500, 400);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** 工作人员、监督人员、专家列表的做法：左键点行选中并通知，右键点行弹菜单；删除选中行后选中下一行并重排序号 */
	@Test
	void clickSelectsRowAndTellsSelectionListener() {
		Grid grid = new Grid(shell, SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setHeaderVisible(true);
		new GridColumn(grid, SWT.CENTER).setText("序号");
		new GridColumn(grid, SWT.CENTER).setText("姓名");
		grid.setItemHeight(30);
		// 40 rows of 30 pixels do not fit in the shell, which makes the later scroll to the last
		// row necessary.
		for (int i = 1; i <= 40; i++) {
			GridItem item = new GridItem(grid, SWT.NONE);
			item.setText(0, String.valueOf(i));
			item.setText(1, "人员" + i);
			item.setData("worker", "W" + i);
		}
		List<String> calls = new ArrayList<String>();
		// The selection listener is added as an SWT.Selection listener, and left and right mouse
		// downs reach separate methods.
		grid.addListener(SWT.Selection, new GridSelectionListener() {
			@Override
			public void leftMouseButtonDown(GridItem item) {
				calls.add("左:" + item.getData("worker"));
			}

			@Override
			public void rightMouseButtonDown(GridItem item) {
				calls.add("右:" + item.getData("worker"));
			}
		});
		shell.layout();

		click(grid, grid.getItem(2), 1, 1);
		// Index 2 with the left button gives W3 and index 3 with the right button gives W4; the
		// right click also selects row 3.
		click(grid, grid.getItem(3), 1, 3);
		assertEquals(List.of("左:W3", "右:W4"), calls);
		assertEquals(3, grid.getSelectionIndex());
		assertEquals("W4", grid.getSelection()[0].getData("worker"));

		// 删除选中的行
		int selectIndex = grid.getSelectionIndex();
		// Disposing the selected item clears the selection and leaves 39 rows; selecting the old
		// index 3 again now gives W5, the row after it.
		grid.getSelection()[0].dispose();
		assertEquals(0, grid.getSelectionCount());
		assertEquals(39, grid.getItemCount());
		grid.setSelection(selectIndex);
		assertEquals("W5", grid.getSelection()[0].getData("worker"));

		// 选中最后一行时滚动到它，点得到
		grid.setSelection(grid.getItemCount() - 1);
		calls.clear();
		click(grid, grid.getItem(grid.getItemCount() - 1), 1, 1);
		assertEquals(List.of("左:W40"), calls);

		grid.setSelection(-1);
		assertEquals(-1, grid.getSelectionIndex());
	}

	/** 评标步骤选指标的做法：勾选一个指标，它的子指标随之勾选，顶层按子项显示部分选中；不可点选的勾选框点了只选中行 */
	@Test
	void checkBoxClickChecksTreeAndTellsListeners() {
		Grid grid = new Grid(shell, SWT.H_SCROLL | SWT.V_SCROLL);
		GridColumn column = new GridColumn(grid, SWT.CHECK);
		column.setWidth(300);
		column.setTree(true);
		GridItem top = new GridItem(grid, SWT.NONE);
		top.setText("评分因素");
		top.setExpanded(true);
		GridItem factor1 = new GridItem(top, SWT.NONE);
		factor1.setText(0, "技术");
		// The child is grayed and cannot be checked by clicking, which lets the test tell cascaded
		// checks apart from direct ones.
		GridItem child1 = new GridItem(factor1, SWT.NONE);
		child1.setText(0, "技术一");
		child1.setGrayed(0, true);
		child1.setCheckable(0, false);
		factor1.setExpanded(true);
		GridItem factor2 = new GridItem(top, SWT.NONE);
		factor2.setText(0, "商务");
		// With false, only clicks on a check box change checks; with true, as in the next test, a
		// row click toggles the check too.
		grid.addListener(SWT.Selection, new GridCheckedListener(false));
		List<Object> checkedItems = new ArrayList<Object>();
		grid.addListener(SWT.Selection, e -> {
			// Only selection events with detail CHECK are kept, so checkedItems shows which item a
			// check-box click reported.
			if (e.detail == SWT.CHECK) {
				checkedItems.add(e.item);
			}
		});
		List<GridItem> selected = new ArrayList<GridItem>();
		grid.addListener(SWT.Selection, new GridSelectionListener() {
			@Override
			public void leftMouseButtonDown(GridItem item) {
				selected.add(item);
			}
		});
		shell.layout();

		// Checking factor1 also checks its child, which keeps its gray; top becomes checked and
		// grayed because factor2 is still unchecked; one CHECK event names factor1 and no row is
		// selected.
		clickCheck(grid, factor1);
		assertTrue(factor1.getChecked(0));
		assertTrue(child1.getChecked(0));
		assertTrue(child1.getGrayed(0), "不可点选的子指标保留灰色");
		assertTrue(top.getChecked(0));
		assertTrue(top.getGrayed(0), "只勾选了一部分");
		assertEquals(List.of(factor1), checkedItems);
		assertTrue(selected.isEmpty(), "点勾选框不选中行");
		assertEquals(0, grid.getSelectionCount());

		// A click on a box that cannot be checked reaches leftMouseButtonDown as a row click
		// instead.
		clickCheck(grid, child1);
		assertTrue(child1.getChecked(0));
		assertEquals(List.of(child1), selected);

		// Clicking the grayed top checks the whole tree and clears the gray; a second click
		// unchecks every item.
		clickCheck(grid, top);
		assertTrue(factor2.getChecked(0), "点部分选中的顶层为全部勾选");
		assertTrue(top.getChecked(0));
		assertFalse(top.getGrayed(0));
		clickCheck(grid, top);
		assertFalse(factor1.getChecked(0));
		assertFalse(child1.getChecked(0));
		assertFalse(factor2.getChecked(0));

		// 点行（不是勾选框）不改勾选
		click(grid, factor2, 0, 1);
		assertFalse(factor2.getChecked(0));
	}

	/** 导入专家的做法：点行也切换勾选，已存在的专家不显示勾选框、点了不勾选；直接点勾选框只切换一次 */
	@Test
	void rowClickTogglesCheckWithClickRowListener() {
		Grid grid = new Grid(shell, SWT.V_SCROLL);
		grid.setAutoWidth(true);
		new GridColumn(grid, SWT.CHECK).setWidth(150);
		grid.addListener(SWT.Selection, new GridCheckedListener(true));
		GridItem expert = new GridItem(grid, SWT.NONE);
		expert.setText(0, "李四");
		GridItem existing = new GridItem(grid, SWT.NONE);
		existing.setText(0, "[已存在]王五");
		existing.setCheckVisible(0, false);
		shell.layout();

		// Each row click toggles the check, so two clicks return it to unchecked.
		click(grid, expert, 0, 1);
		assertTrue(expert.getChecked(0));
		click(grid, expert, 0, 1);
		assertFalse(expert.getChecked(0));
		// A direct click on the check box toggles it only once, from unchecked to checked.
		clickCheck(grid, expert);
		assertTrue(expert.getChecked(0));
		// The hidden check box does not get checked even by a row click.
		click(grid, existing, 0, 1);
		assertFalse(existing.getChecked(0));
	}

	/** 子行加在父行的最后一个后代之后：按所有行的序号跳过一个指标的子项就到下一个顶层指标（指标上移、下移的做法） */
	@Test
	void itemTextDataAndOrderPerColumn() {
		Grid grid = new Grid(shell, SWT.V_SCROLL);
		new GridColumn(grid, SWT.NONE);
		new GridColumn(grid, SWT.NONE);
		GridItem a = new GridItem(grid, SWT.NONE);
		a.setText("甲");
		a.setText(1, "一");
		a.setData("evaluationFactor", "A");
		GridItem a1 = new GridItem(a, SWT.NONE);
		// b is a top-level item made before a2, yet it stays after all of a's descendants in the
		// flat list.
		GridItem b = new GridItem(grid, SWT.NONE);
		GridItem a2 = new GridItem(a, SWT.NONE);
		GridItem a2x = new GridItem(a2, SWT.NONE);

		assertEquals("甲", a.getText(0));
		assertEquals("甲", a.getText());
		assertEquals("一", a.getText(1));
		assertEquals("", b.getText(1));
		assertEquals("A", a.getData("evaluationFactor"));
		// The flat order puts a child after its parent's last descendant, so skipping a's three
		// descendants from index 0 leads to b at index 4.
		assertArrayEquals(new GridItem[] { a, a1, a2, a2x, b }, grid.getItems());
		assertEquals(4, grid.indexOf(b));
		// indexOf on an item counts only its direct children, so a2 is 1.
		assertEquals(1, a.indexOf(a2));
		assertSame(a, a2x.getParentItem().getParentItem());
		assertNull(a.getParentItem());
		// Out-of-range indexes throw IllegalArgumentException: the grid has items 0 to 4 and a has
		// two children.
		assertThrows(IllegalArgumentException.class, () -> grid.getItem(5));
		assertThrows(IllegalArgumentException.class, () -> a.getItem(2));

		// Disposing a1 removes it from a's children and from the flat list, so b moves to index 3.
		a1.dispose();
		assertArrayEquals(new GridItem[] { a2 }, a.getItems());
		assertEquals(3, grid.indexOf(b));
	}

	/** 重新加载列表：removeAll 后原来的行都已释放（程序按 isDisposed 判断），表格照常可用；表格释放时行也释放 */
	@Test
	void removeAllDisposesRowsAndGridStaysUsable() {
		Grid grid = new Grid(shell, SWT.V_SCROLL);
		new GridColumn(grid, SWT.NONE);
		GridItem old = new GridItem(grid, SWT.NONE);
		GridItem oldChild = new GridItem(old, SWT.NONE);
		// A selection is made first to show that removeAll resets it to -1.
		grid.setSelection(0);

		grid.removeAll();
		assertTrue(old.isDisposed());
		assertTrue(oldChild.isDisposed());
		assertEquals(0, grid.getItemCount());
		assertEquals(-1, grid.getSelectionIndex());

		// The emptied grid accepts new items and selection as before.
		GridItem room = new GridItem(grid, SWT.NONE);
		room.setText(0, "第一评标室");
		grid.select(0);
		assertSame(room, grid.getSelection()[0]);

		// Disposing the grid also disposes the items it still holds.
		grid.dispose();
		assertTrue(room.isDisposed());
	}

	/** 在一行的第 column 列上点鼠标 */
	static void click(Grid grid, GridItem item, int column, int button) {
		Grid.CellLayout layout = grid.getCellLayout(item, column);
		Rectangle cell = grid.getCellBounds(item, column);
		// textX plus 2 is just inside where the cell text starts, past any toggle or check box, at
		// the vertical middle of the cell.
		mouseDown(grid, layout.textX + 2, cell.y + cell.height / 2, button);
	}

	/** 点一行的勾选框（第一列） */
	static void clickCheck(Grid grid, GridItem item) {
		Rectangle check = grid.getCellLayout(item, 0).check;
		// The centre of the check rectangle that the cell layout reports for column 0.
		mouseDown(grid, check.x + check.width / 2, check.y + check.height / 2, 1);
	}

	static void mouseDown(Grid grid, int x, int y, int button) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = button;
		// Only a MouseDown is sent, with no MouseUp.
		grid.notifyListeners(SWT.MouseDown, event);
	}
}
