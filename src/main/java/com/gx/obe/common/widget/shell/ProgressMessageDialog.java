/*
 * Shows a message, a progress bar and, when progress is known, a percentage while a background
 * task runs, then handles the end of the task. The public setters can be called from any thread
 * and before the window exists. Each posts a runnable through runInUI that stores the value in a
 * field and, once the widgets are built, redraws them; createDialogArea then applies whatever was
 * stored. finish marks the end, after which afterFinish closes at once, counts down and closes, or
 * shows the close button, depending on autoClose and countDownTime.
 */
package com.gx.obe.common.widget.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.UiThreadUtils;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 耗时任务的进度窗口：后台线程用 showMessage 报告当前在做什么，用 setProgress 报告进度，
 * 结束时调用 finish（通知 LoadingAdatper）。这些方法可在任何线程中调用，也可在窗口打开前调用。
 * 结束后：自动关闭的窗口立即关闭；设了倒计时的窗口倒数后关闭；其余的留给用户关闭。
 */
public class ProgressMessageDialog extends EDialog {

	private final boolean autoClose;
	private final int maximum;
	private final LoadingAdatper loadingAdatper;

	/** 以下状态只在界面线程中读写 */
	private String message = "正在处理，请稍候...";
	private int progress;
	private boolean finished;
	private boolean success;
	private int countDownTime;
	private boolean operateVisible = true;

	private Label messageLabel;
	private ProgressBar progressBar;
	private Label percentLabel;
	private Composite operateComposite;

	/**
	 * @param parentShell 父窗口
	 * @param autoClose 任务结束后是否自动关闭
	 * @param maximum 进度的最大值；不大于 0 时不显示具体进度（滚动的进度条）
	 * @param loadingAdatper 任务结束时的通知，可为 null
	 */
	public ProgressMessageDialog(Shell parentShell, boolean autoClose, int maximum, LoadingAdatper loadingAdatper) {
		super(parentShell);
		this.autoClose = autoClose;
		this.maximum = maximum;
		this.loadingAdatper = loadingAdatper;
		setTitle("请稍候");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.marginWidth = 20;
		gl_container.marginHeight = 15;
		gl_container.verticalSpacing = 10;
		container.setLayout(gl_container);

		messageLabel = new Label(container, SWT.WRAP);
		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_messageLabel.widthHint = 360;
		// 留出两行，消息较长时折行显示
		gd_messageLabel.heightHint = 40;
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		messageLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		progressBar = new ProgressBar(container, maximum > 0 ? SWT.HORIZONTAL | SWT.SMOOTH : SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.heightHint = 8;
		progressBar.setLayoutData(gd_progressBar);
		if (maximum > 0) {
			progressBar.setMaximum(maximum);
		}

		percentLabel = new Label(container, SWT.RIGHT);
		GridData gd_percentLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_percentLabel.widthHint = 40;
		percentLabel.setLayoutData(gd_percentLabel);
		percentLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		if (maximum <= 0) {
			WidgetUtils.setControlVisible(percentLabel, false);
		}

		operateComposite = new Composite(container, SWT.NONE);
		operateComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		GridLayout gl_operateComposite = new GridLayout(1, false);
		gl_operateComposite.marginWidth = 0;
		gl_operateComposite.marginHeight = 0;
		operateComposite.setLayout(gl_operateComposite);

		EButton closeBtn = new EButton(operateComposite, SWT.NONE);
		GridData gd_closeBtn = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeBtn.widthHint = 90;
		closeBtn.setLayoutData(gd_closeBtn);
		closeBtn.setText("关闭");
		closeBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});
		// Applies any visibility set by setOperateVisible before the window was built.
		WidgetUtils.setControlVisible(operateComposite, operateVisible);

		refreshView();
		// Covers the case where finish ran before the window opened; afterFinish needs the
		// widgets, which now exist.
		if (finished) {
			afterFinish();
		}
		return container;
	}

	@Override
	protected Point getInitialSize() {
		return getShell().computeSize(420, SWT.DEFAULT, true);
	}

	/** 当前在做什么 */
	public void showMessage(final String message) {
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				// Null is shown as empty text.
				ProgressMessageDialog.this.message = message == null ? "" : message;
				refreshView();
			}
		});
	}

	/** 当前进度（0 到最大值） */
	public void setProgress(final int progress) {
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				ProgressMessageDialog.this.progress = progress;
				refreshView();
			}
		});
	}

	/** 结束后倒数几秒再关闭（0 为不倒数） */
	public void setCountDownTime(final int countDownTime) {
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				// The value is read when afterFinish runs, so it affects the ending only if it is
				// set before finish's runnable runs.
				ProgressMessageDialog.this.countDownTime = countDownTime;
			}
		});
	}

	/** 是否显示底部的关闭按钮 */
	public void setOperateVisible(final boolean visible) {
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				operateVisible = visible;
				if (operateComposite != null && !operateComposite.isDisposed()) {
					WidgetUtils.setControlVisible(operateComposite, visible);
					// Lays out the whole shell again so that hiding or showing the button row
					// resizes the content.
					getShell().layout(true, true);
				}
			}
		});
	}

	/**
	 * 任务结束：先在调用的线程中通知 LoadingAdatper，再更新窗口
	 * @param success 是否成功
	 */
	public void finish(final boolean success) {
		if (loadingAdatper != null) {
			// The adapter is called on the thread that called finish, before the window is
			// updated, so it may run before the dialog shows the result.
			loadingAdatper.finish(success);
		}
		UiThreadUtils.runInUI(new Runnable() {
			@Override
			public void run() {
				finished = true;
				ProgressMessageDialog.this.success = success;
				if (success && maximum > 0) {
					// On success the bar is filled even if the task never reported the last step.
					progress = maximum;
				}
				message = success ? "处理完成！" : "处理失败！";
				refreshView();
				// Before the window is built, only the state is stored, and createDialogArea calls
				// afterFinish later.
				if (messageLabel != null && !messageLabel.isDisposed()) {
					afterFinish();
				}
			}
		});
	}

	private void refreshView() {
		if (messageLabel == null || messageLabel.isDisposed()) {
			return;
		}
		messageLabel.setText(message);
		if (finished) {
			// The color is green on success and red on failure, and it is applied only after
			// finish.
			messageLabel.setForeground(success ? SWTResourceManager.getColor(72, 152, 21) : ColorConstants.FONT_RED_COLOR);
		}
		if (maximum > 0) {
			// Clamps the progress to 0..maximum and then truncates the percentage. With maximum
			// 200, progress 67 shows 33% and progress 250 shows 100%.
			int value = Math.max(0, Math.min(progress, maximum));
			progressBar.setSelection(value);
			percentLabel.setText(value * 100 / maximum + "%");
		}
	}

	/** 结束后：关闭、倒数后关闭或留给用户关闭（此时总显示关闭按钮） */
	private void afterFinish() {
		final Display display = getShell().getDisplay();
		if (maximum <= 0) {
			// An indeterminate bar keeps moving, so it is hidden once the task ends.
			WidgetUtils.setControlVisible(progressBar, false);
		}
		// A countdown takes precedence over autoClose; autoClose without a countdown closes with
		// no delay.
		if (autoClose && countDownTime <= 0) {
			// 窗口可能还在创建中，等事件循环中再关
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					closeDialog();
				}
			});
			return;
		}
		if (countDownTime > 0) {
			// The first tick runs at once. With countDownTime 3, the label shows 3, 2 and 1 one
			// second apart, and the window closes on the fourth tick, about three seconds after
			// finish. A countdown also applies when autoClose is false.
			display.timerExec(0, new Runnable() {
				private int remain = countDownTime;

				@Override
				public void run() {
					// Stops the timer chain once the window is gone, for example after the user
					// closed it.
					if (messageLabel.isDisposed()) {
						return;
					}
					if (remain <= 0) {
						closeDialog();
						return;
					}
					messageLabel.setText(message + " " + remain + " 秒后自动关闭");
					remain--;
					display.timerExec(1000, this);
				}
			});
			return;
		}
		// Neither closing path applies here, so the close button is shown regardless of
		// setOperateVisible, leaving the user a way out.
		WidgetUtils.setControlVisible(operateComposite, true);
		getShell().layout(true, true);
	}

	private void closeDialog() {
		Shell shell = getShell();
		// The shell may already be disposed by the user or by an earlier close, so close runs only
		// on a live shell.
		if (shell != null && !shell.isDisposed()) {
			close();
		}
	}
}
