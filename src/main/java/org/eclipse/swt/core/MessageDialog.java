/*
 * Wraps JFace's MessageDialog: every confirm, error, information and warning call ends in open(),
 * which builds a modal dialog with Chinese titles and buttons and returns the index of the button
 * pressed. Calls from a non-UI thread run on the UI thread through syncExec and wait for the
 * answer. openShortMessage shows a borderless tip that disposes itself after 2.5 seconds or on a
 * click, and returns at once.
 */
package org.eclipse.swt.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 消息框：确认、错误、提示、警告（模态，中文按钮），以及自动消失的短消息。
 * 在非 UI 线程调用时自动转到 UI 线程执行。
 */
public class MessageDialog {

	private static final String TITLE_TIPS = "温馨提示";
	private static final String TITLE_WARNING = "警告";
	private static final String TITLE_ERROR = "错误";
	private static final String BUTTON_OK = "确定";
	private static final String BUTTON_CANCEL = "取消";

	/** 短消息显示时长（毫秒） */
	private static final int SHORT_MESSAGE_TIME = 2500;

	/**
	 * 确认框，点“确定”返回 true
	 */
	public static boolean openConfirm(Shell parent, String message) {
		return openConfirm(parent, TITLE_TIPS, message);
	}

	/**
	 * 确认框，点“确定”返回 true
	 */
	public static boolean openConfirm(Shell parent, String title, String message) {
		// Index 0 is the first button, OK, so only OK confirms; Cancel or closing the window gives
		// false.
		return open(parent, org.eclipse.jface.dialogs.MessageDialog.QUESTION, title, message,
				new String[] { BUTTON_OK, BUTTON_CANCEL }) == 0;
	}

	/**
	 * 确认框，按钮文字由调用方给出，点第一个按钮返回 true
	 */
	public static boolean openConfirm(Shell parent, String title, String message, String... buttons) {
		// A call without buttons resolves to the three-argument overload; this branch handles an
		// explicitly empty or null array.
		if (buttons == null || buttons.length == 0) {
			buttons = new String[] { BUTTON_OK, BUTTON_CANCEL };
		}
		return open(parent, org.eclipse.jface.dialogs.MessageDialog.QUESTION, title, message, buttons) == 0;
	}

	public static void openError(Shell parent, String message) {
		openError(parent, TITLE_ERROR, message);
	}

	public static void openError(Shell parent, String title, String message) {
		open(parent, org.eclipse.jface.dialogs.MessageDialog.ERROR, title, message, new String[] { BUTTON_OK });
	}

	public static void openInformation(Shell parent, String message) {
		openInformation(parent, TITLE_TIPS, message);
	}

	public static void openInformation(Shell parent, String title, String message) {
		open(parent, org.eclipse.jface.dialogs.MessageDialog.INFORMATION, title, message, new String[] { BUTTON_OK });
	}

	public static void openWarning(Shell parent, String message) {
		openWarning(parent, TITLE_WARNING, message);
	}

	public static void openWarning(Shell parent, String title, String message) {
		open(parent, org.eclipse.jface.dialogs.MessageDialog.WARNING, title, message, new String[] { BUTTON_OK });
	}

	/**
	 * 短消息：在当前窗口中央显示一个小提示框，几秒后自动消失（点击也会关闭），不阻塞调用方
	 */
	public static void openShortMessage(final String message) {
		final Display display = Display.getDefault();
		if (Display.getCurrent() == null) {
			// From a non-UI thread the tip is queued with asyncExec, so the caller never waits.
			display.asyncExec(() -> openShortMessage(message));
			return;
		}
		Shell parent = display.getActiveShell();
		int style = SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS;
		final Shell tip = new Shell(display, style);// 不作活动窗口的子窗口：发起提示的对话框随即关闭时，提示仍显示到时
		FillLayout layout = new FillLayout();
		layout.marginWidth = 24;
		layout.marginHeight = 14;
		tip.setLayout(layout);
		tip.setBackground(SWTResourceManager.getColor(50, 60, 75));
		tip.setAlpha(235);
		Label label = new Label(tip, SWT.CENTER | SWT.WRAP);
		label.setBackground(tip.getBackground());
		label.setForeground(SWTResourceManager.getColor(255, 255, 255));
		label.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		label.setText(message == null ? "" : message);
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// A wide message is limited to 480 pixels; the wrapping label then makes the tip taller
		// instead.
		if (size.x > 480) {
			size = tip.computeSize(480, SWT.DEFAULT);
		}
		Rectangle area = parent != null && parent.isVisible() ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
		// Centres the tip: an area 1000 wide at x 0 with a tip 300 wide puts the tip at x 350.
		tip.setBounds(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2, size.x, size.y);
		label.addListener(SWT.MouseDown, e -> tip.dispose());
		tip.setVisible(true);
		// A click may already have disposed the tip before the timer fires, hence the check.
		display.timerExec(SHORT_MESSAGE_TIME, () -> {
			if (!tip.isDisposed()) {
				tip.dispose();
			}
		});
	}

	/**
	 * 打开模态消息框，返回所点按钮的序号（关闭窗口时为 -1）
	 */
	private static int open(final Shell parent, final int kind, final String title, final String message,
			final String[] buttons) {
		if (Display.getCurrent() == null) {
			final int[] result = new int[] { -1 };
			// Runs open again on the UI thread, where getCurrent is set, and copies its index out
			// through the array.
			Display.getDefault().syncExec(() -> result[0] = open(parent, kind, title, message, buttons));
			return result[0];
		}
		// A disposed parent is replaced by null, so the dialog opens without a parent.
		Shell shell = parent != null && !parent.isDisposed() ? parent : null;
		org.eclipse.jface.dialogs.MessageDialog dialog = new org.eclipse.jface.dialogs.MessageDialog(shell,
				title == null ? TITLE_TIPS : title, null, message == null ? "" : message, kind, 0, buttons);
		return dialog.open();
	}
}
