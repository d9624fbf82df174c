/*
 * Shows a date in a Text and opens a borderless calendar popup under it, returning as soon as the
 * popup is open. getDates reads the starting value from the date argument, then the Date stored on
 * the Text, then the parsed text, and otherwise uses now. It builds a calendar, adds a time picker
 * when the pattern needs one, and adds clear and confirm buttons. The confirm Runnable is shared
 * by the OK button and the calendar's default selection. It rounds the pick through the format,
 * checks the optional min and max bounds, disposes the popup, and writes both the Date and its
 * text back to the Text. Escape, or a deactivation that is not followed by reactivation, closes
 * the popup without changing anything.
 */
package org.eclipse.swt.core.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.swtdesigner.SWTResourceManager;

/**
 * 日期输入框：日期按格式显示在 Text 中，所选的 Date 放在 text.getData("date")。
 * getDates 在输入框下方弹出日历（格式含时、分时还可选时间），点“确定”或双击日期即填入输入框，
 * “清空”清除日期，Esc 或点到别处关闭。弹出后立即返回，不等用户选择。
 */
public class CalendarUtil {

	/** 所选日期在输入框 getData 中的键 */
	private static final String DATE_KEY = "date";

	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 在输入框中显示日期（date 为 null 时清空）
	 * @param format 日期格式，为 null 时为 yyyy-MM-dd HH:mm:ss
	 */
	public static void setDate(Text text, Date date, String format) {
		// The Date is stored as well as the text, and getTextDate reads this stored value first
		// the next time the popup opens.
		text.setData(DATE_KEY, date);
		text.setText(date == null ? "" : new SimpleDateFormat(getFormat(format)).format(date));
	}

	/**
	 * 弹出日历，初始为输入框中的日期
	 * @param format 日期格式，为 null 时为 yyyy-MM-dd HH:mm:ss
	 */
	public static void getDates(Text text, String format) {
		getDates(text, null, null, null, format);
	}

	/**
	 * 弹出日历
	 * @param date 初始日期，为 null 时取输入框中的日期，也没有时为现在
	 * @param minDate 不能早于的时间，可为 null
	 * @param maxDate 不能晚于的时间，可为 null
	 * @param format 日期格式，为 null 时为 yyyy-MM-dd HH:mm:ss；不含时、分（H、h、m）时只选日期
	 */
	public static void getDates(final Text text, Date date, final Date minDate, final Date maxDate, String format) {
		if (text == null || text.isDisposed()) {
			return;
		}
		// One formatter is built per popup, and the confirm Runnable captures it, so checking,
		// rounding, error messages and output all use the same pattern.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(getFormat(format));
		Calendar initial = Calendar.getInstance();
		Date current = date != null ? date : getTextDate(text, dateFormat);
		if (current != null) {
			initial.setTime(current);
		}
		// Only H, h or lowercase m turns on the time picker, because uppercase M is the month. For
		// example, "yyyy-MM-dd" gives false and "yyyy-MM-dd HH:mm" gives true.
		boolean withTime = dateFormat.toPattern().matches(".*[Hhm].*");

		final Shell shell = new Shell(text.getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		GridLayout shellLayout = new GridLayout(1, false);
		shellLayout.marginWidth = 1;
		shellLayout.marginHeight = 1;
		shell.setLayout(shellLayout);
		// 窗口底色即 1 像素边框
		shell.setBackground(SWTResourceManager.getColor(160, 175, 195));

		Composite content = new Composite(shell, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		content.setBackground(SWTResourceManager.getColor(255, 255, 255));
		// INHERIT_DEFAULT lets the child widgets show the white content background, while the grey
		// shell background stays visible only in the 1-pixel shell margin.
		content.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// There are two columns: the calendar and the button row each span both, and the time
		// label and time picker share one row.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		content.setLayout(layout);

		final DateTime calendar = new DateTime(content, SWT.CALENDAR);
		calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		calendar.setDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));

		DateTime time = null;
		if (withTime) {
			Label timeLabel = new Label(content, SWT.NONE);
			timeLabel.setText("时间：");
			// MEDIUM shows seconds when the pattern has a lowercase s; otherwise SHORT shows hours
			// and minutes.
			time = new DateTime(content, SWT.TIME | (dateFormat.toPattern().contains("s") ? SWT.MEDIUM : SWT.SHORT));
			time.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
			time.setTime(initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), initial.get(Calendar.SECOND));
		}
		// The picker is copied into a final local so that the anonymous Runnable and the lambdas
		// can capture it.
		final DateTime timePicker = time;

		Composite operate = new Composite(content, SWT.NONE);
		operate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		GridLayout operateLayout = new GridLayout(2, true);
		operateLayout.marginWidth = 0;
		operateLayout.marginHeight = 0;
		operate.setLayout(operateLayout);

		final Runnable confirm = new Runnable() {
			@Override
			public void run() {
				Calendar selected = Calendar.getInstance();
				// clear() zeroes every field, including milliseconds, so with no time picker the
				// value is midnight of the chosen day.
				selected.clear();
				selected.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
				if (timePicker != null) {
					selected.set(Calendar.HOUR_OF_DAY, timePicker.getHours());
					selected.set(Calendar.MINUTE, timePicker.getMinutes());
					selected.set(Calendar.SECOND, timePicker.getSeconds());
				}
				// 存的日期与显示的一致（格式中没有的部分按格式取）
				Date value = selected.getTime();
				try {
					// Formatting and then parsing drops whatever the pattern lacks. With
					// "yyyy-MM-dd HH:mm", 14:30:45 is stored as 14:30:00. If parsing fails, the
					// unrounded value is kept.
					value = dateFormat.parse(dateFormat.format(value));
				} catch (ParseException e) {
				}
				// The bounds are compared against the rounded value. On failure the method returns
				// before dispose, so the popup stays open for another choice.
				if (minDate != null && value.before(minDate)) {
					MessageDialog.openShortMessage("所选时间不能早于" + dateFormat.format(minDate) + "！");
					return;
				}
				if (maxDate != null && value.after(maxDate)) {
					MessageDialog.openShortMessage("所选时间不能晚于" + dateFormat.format(maxDate) + "！");
					return;
				}
				shell.dispose();
				// The Text may have been disposed while the popup was open, so it is checked
				// before writing.
				if (!text.isDisposed()) {
					text.setData(DATE_KEY, value);
					text.setText(dateFormat.format(value));
				}
			}
		};
		EButton clearButton = createButton(operate, "清空");
		clearButton.addListener(SWT.MouseUp, e -> {
			shell.dispose();
			if (!text.isDisposed()) {
				// The date is null, so the format argument is unused; this clears both the stored
				// Date and the text.
				setDate(text, null, null);
			}
		});
		EButton okButton = createButton(operate, "确定");
		okButton.addListener(SWT.MouseUp, e -> confirm.run());
		calendar.addListener(SWT.DefaultSelection, e -> confirm.run());

		// Setting doit to false cancels SWT's own Escape traversal, so only this popup is closed.
		Listener escape = e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE) {
				e.doit = false;
				shell.dispose();
			}
		};
		shell.addListener(SWT.Traverse, escape);
		// The listener is added to each focusable child too, because Traverse goes to the control
		// that has focus, not to the shell.
		calendar.addListener(SWT.Traverse, escape);
		if (timePicker != null) {
			timePicker.addListener(SWT.Traverse, escape);
		}
		// The check runs later through asyncExec, so a deactivation that is quickly followed by
		// the popup becoming active again does not close it.
		shell.addListener(SWT.Deactivate, e -> shell.getDisplay().asyncExec(() -> {
			if (!shell.isDisposed() && shell.getDisplay().getActiveShell() != shell) {
				shell.dispose();
			}
		}));

		// pack must come first so that getSize returns the real popup size used for placement.
		shell.pack();
		// This is the Text's bottom-left corner in display coordinates, so the popup opens just
		// under the field.
		Point at = text.toDisplay(0, text.getSize().y);
		shell.setLocation(SwtUtils.getFittingPoint(at, shell.getSize()));
		shell.open();
	}

	private static EButton createButton(Composite parent, String text) {
		EButton button = new EButton(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// Together with the equal-width columns of the button row, the fixed width hint gives both
		// buttons the same width.
		data.widthHint = 60;
		button.setLayoutData(data);
		button.setText(text);
		return button;
	}

	/** 输入框中的日期：先取 getData("date")，没有时按格式解析文字，都没有时为 null */
	private static Date getTextDate(Text text, SimpleDateFormat dateFormat) {
		Object data = text.getData(DATE_KEY);
		// A stored Date takes precedence over the visible text, even if the text was edited by
		// hand after it was stored.
		if (data instanceof Date) {
			return (Date) data;
		}
		try {
			// Blank or unparseable text gives null, and getDates then starts from the current
			// time.
			return text.getText().trim().length() == 0 ? null : dateFormat.parse(text.getText().trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String getFormat(String format) {
		// A null or empty pattern falls back to the default, so SimpleDateFormat never receives an
		// empty pattern.
		return format == null || format.length() == 0 ? DEFAULT_FORMAT : format;
	}
}
