/*
 * Drives a KTable inside a real SWT shell the way the program's pages set it up, with
 * CommonKtableCModel callbacks for content, renderers, editors, alignment and edit results. Each
 * test gets a fresh 800×300 shell and table from open, and close disposes the shell, so editor
 * controls created as children of the table never carry over between tests. Mouse and traverse
 * input is sent directly with notifyListeners, and an open editor is found as the table's only
 * child control. Table methods such as getCellRect, getContentAt, isFixedCell and the click helper
 * take column first and row second, while the model callbacks receive row first and column second.
 */
package de.kupzog.ktable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.kupzog.ktable.editors.KTableCellEditorButton;
import de.kupzog.ktable.editors.KTableCellEditorGCombo;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.ButtonCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.FixedWrapCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;
import de.kupzog.ktable.renderers.TextWrapCellRenderer;

/**
 * KTable 替身：按程序各界面（标书费、保证金、视频配置、评审视频）的用法建表、读内容、编辑、选中、点按钮
 */
class KTableTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private Shell shell;
	private KTable table;

	@BeforeEach
	void open() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(800, 300);
		table = new KTable(shell, 1073940224);
		// The shell is opened and laid out before any test runs, so the client area and cell
		// rectangles have real sizes.
		shell.open();
		shell.layout();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** 供应商及其标书费（代替 Supplier，只要名称与费用） */
	static class Fee {
		String name;
		/**
		 * A null fee means none was entered; the content callback shows it as an empty cell.
		 */
		BigDecimal fee;

		Fee(String name, BigDecimal fee) {
			this.name = name;
			this.fee = fee;
		}
	}

	/** 标书费页面的做法：1 行表头、无固定列、每个供应商 1 行、4 列，第 3 列（序号 2）用文本框单击编辑 */
	private CommonKtableCModel tenderFeeModel(List<Fee> fees, List<String> calls) {
		// The row count given is content rows only; the model adds the single header row, so three
		// suppliers give 4 rows.
		final CommonKtableCModel model = new CommonKtableCModel(table, 1, 0, fees.size(), 4);
		model.setContentRowHeight(30);
		model.setColumnWidth(0, 50);
		model.setColumnMaxWidth(0, 50);
		model.setColumnMinWidth(1, 200);
		model.setColumnMinWidth(2, 200);
		table.setAutoComputerSurplusWidth(false);
		model.setCellContentRender((row, col) -> {
			if (row < model.getFixedRowCount()) {
				return col == 0 ? "序号" : col == 1 ? "供应商名称" : col == 2 ? "标书费(元)" : "";
			}
			// Content rows are offset by the fixed row count, so table row 1 maps to list index 0.
			Fee fee = fees.get(row - model.getFixedRowCount());
			if (col == 0) {
				// With one header row, the table row number is also the 1-based position of the
				// supplier.
				return row + "";
			}
			if (col == 1) {
				return fee.name;
			}
			if (col == 2 && fee.fee != null) {
				// setScale(2) without a rounding mode pads to two decimals, so 500 becomes 500.00
				// and 88 becomes 88.00; a value with more than two decimals would throw
				// ArithmeticException.
				return fee.fee.setScale(2).toPlainString();
			}
			return "";
		});
		// model.isFixedCell takes column first, unlike the row-first arguments of the lambda.
		model.setCellRender((row, col) -> model.isFixedCell(col, row) ? new FixedCellRenderer() : col == 2 ? new TextCellRenderer() : null);
		final KTableCellEditorText text = new KTableCellEditorText();
		// One editor instance serves every editable cell; single-click editing opens it on the
		// first click.
		text.setSingleClickEdit(true);
		// Only the fee column of content rows has an editor; every other cell returns null, so
		// clicking it opens no control.
		model.setCellEditorRender((row, col) -> row >= model.getFixedRowCount() && col == 2 ? text : null);
		model.setCellEditContentRender((row, col, result) -> {
			calls.add(row + "," + col + ":" + result);
			// The result arrives as an Object; for the text editor it is the typed String, which
			// is parsed into the fee and then read back through the content callback.
			fees.get(row - model.getFixedRowCount()).fee = new BigDecimal((String) result);
			model.setChanged(true);
		});
		model.setCellAlignmentRender((row, col) -> row < model.getFixedRowCount() || col == 0 ? 55 : col == 1 ? 49 : 52);
		table.setModel(model);
		return model;
	}

	private List<Fee> fees() {
		// A new list on each call, so edits in one test never show up in another; the middle
		// supplier has no fee.
		return new ArrayList<Fee>(Arrays.asList(new Fee("甲公司", new BigDecimal("500")), new Fee("乙公司", null), new Fee("丙公司", new BigDecimal("700"))));
	}

	/** 标书费页面：行列数含表头，内容由回调给出；列宽按设定并把多出的宽度给最后一列 */
	@Test
	void tenderFeeModelGivesCellsAndColumnWidths() {
		CommonKtableCModel model = tenderFeeModel(fees(), new ArrayList<String>());

		assertEquals(4, model.getRowCount());
		assertEquals(4, model.getColumnCount());
		// Column 2, row 0: the header of the fee column.
		assertEquals("标书费(元)", model.getContentAt(2, 0));
		assertEquals("乙公司", model.getContentAt(1, 2));
		assertEquals("700.00", model.getContentAt(2, 3));
		assertEquals("", model.getContentAt(2, 2));
		// Column 1 of row 0 is the header, so it is fixed; column 0 of row 1 is not, because the
		// model has no fixed columns.
		assertTrue(table.isFixedCell(1, 0));
		assertFalse(table.isFixedCell(0, 1));
		// Column 2, row 1 is a content cell outside columns 0 and 1, so the last branch of the
		// alignment callback applies.
		assertEquals(52, model.getCellAlignment(2, 1));

		int width = table.getClientArea().width;
		// Column 0 is held at 50 by equal width and maximum, columns 1 and 2 sit at their 200
		// minimum, and the last column stretches to the right edge of the client area.
		assertEquals(50, table.getCellRect(0, 1).width);
		assertEquals(200, table.getCellRect(1, 1).width);
		assertEquals(200, table.getCellRect(2, 1).width);
		Rectangle last = table.getCellRect(3, 1);
		assertEquals(width, last.x + last.width);
		assertEquals(30, table.getCellRect(2, 1).height);
	}

	/** 单击标书费单元格打开文本框（内容为单元格文字），回车后输入的文字交给编辑回调，表格关闭文本框 */
	@Test
	void textEditorCommitsOnEnterAndTellsCallback() {
		List<Fee> fees = fees();
		List<String> calls = new ArrayList<String>();
		CommonKtableCModel model = tenderFeeModel(fees, calls);

		// Column 2, row 1 is the first supplier's fee; the editor opens holding the displayed
		// 500.00.
		click(2, 1);
		Text text = onlyChild(Text.class);
		assertEquals("500.00", text.getText());
		text.setText("88");
		// The traverse helper fails unless the editor consumed the key by clearing doit.
		traverse(text, SWT.TRAVERSE_RETURN);

		// The callback reported row 1, column 2 and the text 88; the cell now shows 88.00 because
		// content is read again from the updated list.
		assertEquals(Arrays.asList("1,2:88"), calls);
		assertEquals(new BigDecimal("88"), fees.get(0).fee);
		assertTrue(model.isChanged());
		assertTrue(text.isDisposed());
		assertEquals("88.00", model.getContentAt(2, 1));
	}

	/** 保存前 closeCellEditor 交回正在编辑的值；Esc 放弃；值没改过时不通知；不可编辑的格不开文本框 */
	@Test
	void closeCellEditorSavesEscapeDiscardsUnchangedIsNotReported() {
		List<String> calls = new ArrayList<String>();
		tenderFeeModel(fees(), calls);

		click(2, 2);
		onlyChild(Text.class).setText("120");
		// closeCellEditor commits the text typed in row 2 as if Return had been pressed.
		table.closeCellEditor();
		assertEquals(Arrays.asList("2,2:120"), calls);

		click(2, 3);
		Text text = onlyChild(Text.class);
		text.setText("999");
		// Escape disposes the editor without calling the edit callback.
		traverse(text, SWT.TRAVERSE_ESCAPE);
		assertTrue(text.isDisposed());

		click(2, 1);
		// Return on untouched text, which still equals 500.00, reports nothing.
		traverse(onlyChild(Text.class), SWT.TRAVERSE_RETURN);

		click(1, 1);
		// Column 1 has no editor, so no child control is created and the call list still holds one
		// entry.
		assertEquals(0, table.getChildren().length);
		assertEquals(Arrays.asList("2,2:120"), calls);
	}

	/** 视频配置的做法：通道列用下拉框，打开时选中与内容相同的项，选了一项即交回该项的值 */
	@Test
	void comboEditorGivesValueOfChosenItem() {
		// Each entry is a colon-separated record whose fields fill columns 1 to 6; the last field
		// is a zero-based channel index.
		final List<String> videos = new ArrayList<String>(Arrays.asList("大厅:10.0.0.1:554:admin:pw:0", "会议室:10.0.0.2:554:admin:pw:2"));
		// One fixed row, one fixed column and six data columns give 7 columns.
		final CommonKtableCModel model = new CommonKtableCModel(table, 1, 1, videos.size(), 6);
		final String[] title = { "序号", "名称", "IP", "端口", "账号", "密码", "通道" };
		model.setCellContentRender((row, col) -> {
			if (table.isFixedCell(col, row)) {
				return row == 0 ? title[col] : row + "";
			}
			String[] info = videos.get(row - model.getFixedRowCount()).split(":");
			// A field index is the column minus the fixed column count, so column 1 reads field 0.
			String value = info[col - model.getFixedColumnCount()];
			// The channel column shows the index plus one, so a stored 2 is shown as the third
			// channel.
			return col == model.getColumnCount() - 1 ? "通道" + (Integer.parseInt(value) + 1) : value;
		});
		KTableCellEditorGCombo combo = new KTableCellEditorGCombo();
		combo.setSingleClickEdit(true);
		for (int i = 0; i < 10; i++) {
			// Labels run from 1 to 10 while values run from 0 to 9; the editor hands back the
			// value, not the label.
			combo.addItem("通道" + (i + 1), i);
		}
		KTableCellEditorText text = new KTableCellEditorText();
		text.setTextLimit(20);
		text.setSingleClickEdit(true);
		model.setCellEditorRender((row, col) -> table.isFixedCell(col, row) ? null : col == model.getColumnCount() - 1 ? combo : text);
		List<Object> results = new ArrayList<Object>();
		model.setCellEditContentRender((row, col, content) -> {
			results.add(content);
			String[] info = videos.get(row - model.getFixedRowCount()).split(":");
			// For the combo the content is the Integer value, so toString writes 4 back into the
			// record.
			info[col - model.getFixedColumnCount()] = content.toString();
			videos.set(row - model.getFixedRowCount(), String.join(":", info));
		});
		table.setModel(model);

		assertEquals(7, model.getColumnCount());
		// Column 6, row 2 is the channel of the second record; the combo opens with the item whose
		// label matches the cell text.
		click(6, 2);
		CCombo comboControl = onlyChild(CCombo.class);
		assertEquals(10, comboControl.getItemCount());
		assertEquals("通道3", comboControl.getText());
		comboControl.select(4);
		// SWT's select does not send a Selection event, so the listener is notified by hand; item
		// 4 has value 4.
		comboControl.notifyListeners(SWT.Selection, new Event());

		assertEquals(Arrays.asList((Object) 4), results);
		assertEquals("会议室:10.0.0.2:554:admin:pw:4", videos.get(1));
		assertTrue(comboControl.isDisposed());
		assertEquals("通道5", model.getContentAt(6, 2));

		click(2, 1);
		Text ip = onlyChild(Text.class);
		assertEquals(20, ip.getTextLimit());
	}

	/**
	 * 视频配置的选中与增删：点内容格选中行并通知，点表头只通知；右键给出单元格区域；
	 * 加行后选中新行，删最后一行后 setSelection 限在已有的行内
	 */
	@Test
	void selectionListenerRightClickAndRowsAddedOrRemoved() {
		final List<String> rows = new ArrayList<String>(Arrays.asList("一", "二", "三"));
		final CommonKtableCModel model = new CommonKtableCModel(table, 1, 1, rows.size(), 1);
		// One fixed row, one fixed number column and one name column; content rows map to list
		// index row minus one.
		model.setCellContentRender((row, col) -> row == 0 ? "名称" : col == 0 ? row + "" : rows.get(row - 1));
		table.setModel(model);
		List<String> calls = new ArrayList<String>();
		table.addCellSelectionListener(new KTableCellSelectionListener() {
			public void cellSelected(int col, int row, int statemask) {
				calls.add("选中" + col + "," + row);
			}

			public void fixedCellSelected(int col, int row, int statemask) {
				calls.add("表头" + col + "," + row);
			}
		});
		List<Rectangle> rects = new ArrayList<Rectangle>();
		table.addCellMouseRightListener(new KTableCellMouseRightListener() {
			public void cellMouseRightClick(int col, int row, Rectangle rectangle) {
				calls.add("右键" + col + "," + row);
				rects.add(rectangle);
			}

			public void mouseRightClick(Rectangle rectangle) {
				calls.add("右键空白");
			}
		});
		// Until a content cell is clicked, no row is current and getCurRow is -1.
		assertEquals(-1, table.getCurRow());

		click(1, 2);
		assertEquals(2, table.getCurRow());
		// Clicking the header row or the fixed number column only calls fixedCellSelected and
		// leaves the current row at 2.
		click(1, 0);
		click(0, 3);
		assertEquals(2, table.getCurRow());
		Rectangle cell = table.getCellRect(1, 3);
		// Button 3 is the right button; inside a cell the listener gets that cell and its
		// rectangle, and near the bottom of the client area, below every row, it gets the
		// blank-area call.
		mouse(SWT.MouseDown, 3, cell.x + 5, cell.y + 5);
		mouse(SWT.MouseDown, 3, 5, table.getClientArea().height - 5);
		assertEquals(Arrays.asList("选中1,2", "表头1,0", "表头0,3", "右键1,3", "右键空白"), calls);
		assertEquals(cell, rects.get(0));

		// The current row is 2, so the new name goes to list index 2, which is table row 3, just
		// below it; that row is then selected.
		rows.add(table.getCurRow(), "新");
		// addNewRow raises the row count from 4 to 5, and content for the new row comes from the
		// list.
		model.addNewRow();
		table.setSelection(1, 3, true);
		assertEquals(5, model.getRowCount());
		assertEquals("新", model.getContentAt(1, 3));

		table.setSelection(1, 4, true);
		// After row 4 is selected, list index 3 is removed, delRow leaves rows 0 to 3, and
		// selecting the old current row 4 again gives row 3.
		rows.remove(table.getCurRow() - 1);
		model.delRow();
		table.setSelection(1, table.getCurRow(), true);
		assertEquals(3, table.getCurRow());
	}

	/** 行很多时 setSelection(…, true) 滚动到能看见所选的行，表头不随之滚动 */
	@Test
	void setSelectionScrollsRowIntoViewUnderFixedHeader() {
		// 100 rows of 30 pixels are far taller than the 300-pixel shell, so row 80 starts out of
		// view.
		final CommonKtableCModel model = new CommonKtableCModel(table, 1, 0, 100, 2);
		model.setContentRowHeight(30);
		model.setCellContentRender((row, col) -> row == 0 ? "表头" : "第" + row + "行");
		table.setModel(model);

		table.setSelection(1, 80, true);

		Rectangle area = table.getClientArea();
		Rectangle cell = table.getCellRect(1, 80);
		// Row 80 must lie fully below the header and inside the client area, while the header
		// stays at y 0.
		assertTrue(cell.y >= table.getCellRect(1, 0).height && cell.y + cell.height <= area.height, cell + " 不在 " + area);
		assertEquals(0, table.getCellRect(1, 0).y);
		// A click at the scrolled position lands on row 80, so hit testing follows the scroll
		// offset.
		click(1, 80);
		assertEquals(80, table.getCurRow());
	}

	/** 评审视频的做法：按钮单元格单击即执行动作（给出行、列），不放编辑控件；自动换行的单元格按内容加高行 */
	@Test
	void buttonCellRunsActionAndWrapCellGrowsRow() {
		final String longName = "第一次评审会议全程录像（上午场，含开标、唱标与资格审查环节，以及专家组的现场复核与讨论）.mp4";
		final CommonKtableCModel model = new CommonKtableCModel(table, 1, 0, 2, 3);
		model.setContentRowHeight(30);
		model.setColumnWidth(1, 150);
		model.setColumnMaxWidth(1, 150);
		// Column 0 returns the row as an Integer, so content does not have to be a String.
		model.setCellContentRender((row, col) -> row == 0 ? "标题" : col == 1 ? (row == 1 ? longName : "短.mp4") : col == 2 ? "下载" : row);
		final ButtonCellRenderer button = new ButtonCellRenderer();
		final TextWrapCellRenderer wrap = new TextWrapCellRenderer();
		model.setCellRender((row, col) -> model.isFixedCell(col, row) ? new FixedWrapCellRenderer() : col == 2 ? button : wrap);
		List<String> actions = new ArrayList<String>();
		model.setCellEditorRender((row, col) -> row >= model.getFixedRowCount() && col == 2
				? new KTableCellEditorButton(table, (r, c) -> actions.add(r + "," + c)) : null);
		table.setModel(model);

		// Column 2, row 2 is the second row's button; the action runs at once and no control stays
		// on the table.
		click(2, 2);
		assertEquals(Arrays.asList("2,2"), actions);
		assertEquals(0, table.getChildren().length);

		// Column 1 is held at 150 pixels, so the long name wraps and its row grows past 30, while
		// the short name keeps row 2 at 30.
		assertEquals(150, table.getCellRect(1, 1).width);
		assertTrue(table.getCellRect(1, 1).height > 30);
		assertEquals(30, table.getCellRect(1, 2).height);
	}

	/** 编辑器不是单击编辑时，单击只选中，双击才打开 */
	@Test
	void editorWithoutSingleClickOpensOnDoubleClick() {
		final CommonKtableCModel model = new CommonKtableCModel(table, 1, 0, 1, 1);
		model.setCellContentRender((row, col) -> row == 0 ? "名称" : "甲");
		final KTableCellEditorText text = new KTableCellEditorText();
		// The editor has no single-click setting, so it waits for a double click.
		model.setCellEditorRender((row, col) -> text);
		table.setModel(model);

		click(0, 1);
		assertNull(firstChild());
		Rectangle cell = table.getCellRect(0, 1);
		// A double click inside the cell opens the text editor with the cell content.
		mouse(SWT.MouseDoubleClick, 1, cell.x + 5, cell.y + 5);
		assertEquals("甲", onlyChild(Text.class).getText());
	}

	// ======================== 操作 ========================

	/** 左键在单元格中间按下、抬起 */
	private void click(int col, int row) {
		Rectangle cell = table.getCellRect(col, row);
		// The point is the cell's centre, so it stays inside the cell whatever its size.
		int x = cell.x + cell.width / 2;
		int y = cell.y + cell.height / 2;
		mouse(SWT.MouseDown, 1, x, y);
		mouse(SWT.MouseUp, 1, x, y);
	}

	private void mouse(int type, int button, int x, int y) {
		Event event = new Event();
		event.button = button;
		event.x = x;
		event.y = y;
		// notifyListeners calls the table's listeners at once, without the OS event queue, so
		// results can be checked on the next line.
		table.notifyListeners(type, event);
	}

	private void traverse(Control control, int detail) {
		Event event = new Event();
		event.detail = detail;
		event.doit = true;
		control.notifyListeners(SWT.Traverse, event);
		// A cleared doit shows that the control's listener handled the key itself.
		assertFalse(event.doit);
	}

	private Control firstChild() {
		Control[] children = table.getChildren();
		return children.length == 0 ? null : children[0];
	}

	/** 表格上唯一的编辑控件 */
	private <T extends Control> T onlyChild(Class<T> type) {
		Control[] children = table.getChildren();
		// Fails unless exactly one child, the open editor, is on the table.
		assertEquals(1, children.length);
		return type.cast(children[0]);
	}
}
