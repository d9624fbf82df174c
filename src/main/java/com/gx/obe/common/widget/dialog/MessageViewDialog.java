/*
 * Collects progress messages from a background task and shows them line by line in a read-only
 * styled text box, with success and failure lines colored. Every report, whether from the CallBack
 * handed out by getCallBack() or from showMessage, goes through runInUI. It is appended to two
 * parallel lists, and also to the text box once that exists. createDialogArea replays those lists,
 * so reports made before the window opened still appear, and the finished flag likewise lets an
 * early after() switch the status once the window is built.
 */
package com.gx.obe.common.widget.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.common.widget.utils.UiThreadUtils;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 后台任务的消息窗口：把 getCallBack() 交给后台线程，线程中报告的消息逐行显示出来
 * （callBackString 普通消息；callBack(true, 消息) 前加 √ 绿色；callBack(false, 消息) 前加 × 红色），
 * 线程调用 after() 表示任务结束。线程可在窗口打开前就开始报告，消息不会丢失。
 */
public class MessageViewDialog extends EDialog {

	private static final Color SUCCESS_COLOR = SWTResourceManager.getColor(72, 152, 21);
	private static final Color FAIL_COLOR = SWTResourceManager.getColor(230, 40, 40);

	/** 已收到的消息（只在界面线程中读写） */
	private final List<String> messageList = new ArrayList<String>();
	/**
	 * Holds the color of each message at the same index as messageList; null means the default
	 * foreground.
	 */
	private final List<Color> colorList = new ArrayList<Color>();
	private boolean finished;

	private StyledText messageText;
	private ProgressBar progressBar;
	private Label statusLabel;

	/**
	 * @param parentShell 父窗口
	 * @param style 附加的窗口样式，SWT.DEFAULT 为默认（模态）
	 */
	public MessageViewDialog(Shell parentShell, int style) {
		super(parentShell);
		// SWT.DEFAULT means no extra style, so only other values are OR'ed into the default shell
		// style.
		if (style != SWT.DEFAULT) {
			setShellStyle(getShellStyle() | style);
		}
		setTitle("消息");
		setCallBack(new CallBack() {
			@Override
			public void callBackString(String message) {
				addMessage(message, null);
			}

			@Override
			public void callBack(boolean flag, Object object) {
				String message = object == null ? "" : String.valueOf(object);
				// A null object becomes an empty message and leaves just the prefix; for example,
				// callBack(false, null) shows "× " in red.
				addMessage((flag ? "√ " : "× ") + message, flag ? SUCCESS_COLOR : FAIL_COLOR);
			}

			@Override
			public void after() {
				finish();
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container);

		Composite messageComposite = new Composite(container, SWT.NONE);
		messageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_messageComposite = new GridLayout(1, false);
		gl_messageComposite.marginWidth = 15;
		gl_messageComposite.marginHeight = 12;
		messageComposite.setLayout(gl_messageComposite);

		messageText = new StyledText(messageComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		messageText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		messageText.setForeground(ColorConstants.FONT_BLACK_COLOR);
		messageText.setMargins(6, 4, 6, 4);

		progressBar = new ProgressBar(messageComposite, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.heightHint = 6;
		progressBar.setLayoutData(gd_progressBar);

		statusLabel = DialogLayoutUtils.createTipsBar(container, 2, 8, "正在处理，请稍候...");

		ColorConstants.setSkinColors(createOperateButton(statusLabel.getParent(), "关闭", 90, () -> getShell().close()));

		// 窗口打开前收到的消息
		for (int i = 0; i < messageList.size(); i++) {
			appendText(messageList.get(i), colorList.get(i));
		}
		if (finished) {
			showFinished();
		}
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(560, 380);
	}

	/**
	 * 显示一条消息（可在任何线程中调用，窗口关闭后调用不起作用）
	 */
	public void showMessage(String message) {
		addMessage(message, null);
	}

	/** 在界面线程中记下并显示一条消息 */
	private void addMessage(final String message, final Color color) {
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				// Both lists are appended in the same runnable, so index i always pairs one
				// message with its color.
				messageList.add(message == null ? "" : message);
				colorList.add(color);
				// Before the window is built, or after it is disposed, the message is only kept in
				// the lists.
				if (messageText != null && !messageText.isDisposed()) {
					appendText(message == null ? "" : message, color);
				}
			}
		});
	}

	/** 任务结束 */
	private void finish() {
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				finished = true;
				// When the window is not built yet, only the finished flag is set, and
				// createDialogArea shows the end state later.
				if (statusLabel != null && !statusLabel.isDisposed()) {
					showFinished();
				}
			}
		});
	}

	private void appendText(String message, Color color) {
		// Every line after the first gets a leading newline. With 10 characters already present
		// and the message "√ ok", the text is "\n√ ok", start is 10, and the colored range covers
		// characters 10 to 14.
		String text = messageText.getCharCount() == 0 ? message : "\n" + message;
		int start = messageText.getCharCount();
		messageText.append(text);
		if (color != null) {
			messageText.setStyleRange(new StyleRange(start, text.length(), color, null));
		}
		// Scrolls so that the last line stays in view as messages arrive.
		messageText.setTopIndex(messageText.getLineCount() - 1);
	}

	private void showFinished() {
		statusLabel.setText("处理结束");
		WidgetUtils.setControlVisible(progressBar, false);
		// Lays the message area out again after the progress bar is hidden.
		progressBar.getParent().layout();
	}
}
