/*
 * Tests the date popup that CalendarUtil attaches to a text field. getDates opens a shell owned by
 * the field's shell, holding one DateTime for a date-only format or two for a format with hours
 * and minutes; popup finds it as the owner's child shell that holds a DateTime. Pressing the
 * confirm button writes the formatted date into the text and the Date into the field's date data,
 * a lower bound turns an earlier choice away with a short message, and the clear button empties
 * both. UiEvents supplies the control search, button clicks by label and the collected short
 * messages.
 */
package org.eclipse.swt.core.calendar;

import static com.gx.obe.UiEvents.click;
import static com.gx.obe.UiEvents.find;
import static com.gx.obe.UiEvents.takeShortMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.layout.FillLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 日期输入框：ProjectRuleComposite 的评标时间（不能早于开标时间，格式 yyyy-MM-dd HH:mm:00）
 * 与 SupplierEvaluationResultComposite 的日期（只选日期）
 */
public class CalendarUtilTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 弹出的日历窗口 */
	private static Shell popup(Shell owner) {
		for (Shell shell : owner.getShells()) {
			// Disposed shells are skipped, so a popup that was closed earlier is never picked up
			// again.
			if (!shell.isDisposed() && !find(shell, DateTime.class).isEmpty()) {
				return shell;
			}
		}
		return null;
	}

	@Test
	void evaluationTimeNotBeforeOpeningTime() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			Text text = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
			shell.open();
			Date opening = format.parse("2030-05-06 09:00:00");
			// setDate writes the value with its seconds in the text and keeps the Date under the
			// key date, which is read back on the next call.
			CalendarUtil.setDate(text, format.parse("2030-05-06 09:15:27"), null);
			assertEquals("2030-05-06 09:15:27", text.getText());

			// The opening time is the lower bound; the format fixes the seconds at 00 when a
			// choice is written.
			CalendarUtil.getDates(text, (Date) text.getData("date"), opening, null, "yyyy-MM-dd HH:mm:00");
			Shell calendarShell = popup(shell);
			assertNotNull(calendarShell, "弹出日历");
			List<DateTime> pickers = find(calendarShell, DateTime.class);
			// A format with hours and minutes gives two pickers, date first and time second.
			assertEquals(2, pickers.size(), "格式有时、分：日期和时间");
			DateTime calendar = pickers.get(0);
			DateTime time = pickers.get(1);
			assertEquals(2030, calendar.getYear());
			// DateTime months are zero-based, so 4 is May.
			assertEquals(4, calendar.getMonth());
			assertEquals(6, calendar.getDay());

			// 08:30 is before the 09:00 opening, so confirming shows the message, keeps the popup
			// open and leaves the text unchanged.
			time.setTime(8, 30, 0);
			click(calendarShell, "确定");
			assertEquals(List.of("所选时间不能早于2030-05-06 09:00:00！"), takeShortMessages());
			assertFalse(calendarShell.isDisposed(), "早于开标时间：不填入，日历还在");
			assertEquals("2030-05-06 09:15:27", text.getText());

			// May 7 at 14:45 is accepted, and the format writes the seconds as 00.
			calendar.setDate(2030, 4, 7);
			time.setTime(14, 45, 0);
			click(calendarShell, "确定");
			assertTrue(calendarShell.isDisposed());
			assertEquals("2030-05-07 14:45:00", text.getText());
			assertEquals(format.parse("2030-05-07 14:45:00"), text.getData("date"));

			CalendarUtil.getDates(text, (Date) text.getData("date"), opening, null, "yyyy-MM-dd HH:mm:00");
			// Clearing empties the text and removes the date data.
			click(popup(shell), "清空");
			assertEquals("", text.getText());
			assertNull(text.getData("date"));
		} finally {
			// Remaining messages are taken even when an assertion fails, so none are left for
			// later tests.
			takeShortMessages();
			shell.dispose();
		}
	}

	@Test
	void dateOnlyFromTheTextOfTheField() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			Text text = new Text(shell, SWT.NONE);
			text.setEditable(false);
			text.setText("2021-03-15 00:00:00");
			shell.open();

			// This form takes the starting date from the text already in the field, 15 March.
			CalendarUtil.getDates(text, "yyyy-MM-dd 00:00:00");
			Shell calendarShell = popup(shell);
			List<DateTime> pickers = find(calendarShell, DateTime.class);
			assertEquals(1, pickers.size(), "只选日期");
			assertEquals(15, pickers.get(0).getDay(), "初始为输入框中的日期");
			// Month 2 is March; a DefaultSelection on the picker, as a double click sends, accepts
			// the date without the confirm button.
			pickers.get(0).setDate(2021, 2, 20);
			pickers.get(0).notifyListeners(SWT.DefaultSelection, new Event());
			assertTrue(calendarShell.isDisposed(), "双击日期即选定");
			assertEquals("2021-03-20 00:00:00", text.getText());
		} finally {
			shell.dispose();
		}
	}
}
