/*
 * Shows a modal wait window with a message and an indeterminate progress bar while the caller's
 * background task runs. close sets a closed flag, and open checks it. If the task finished and
 * closed the dialog before open was reached, open returns CANCEL straight away, so the caller does
 * not block on a window nobody will close.
 */
package com.gx.obe.common.widget.dialog;

import com.gx.obe.ColorConstants;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 等待窗口：显示一句话和滚动的进度条（模态）。调用方先启动后台任务，再 open（阻塞到关闭）；
 * 任务结束时在界面线程中 close。任务在 open 之前就已 close 时，open 直接返回
 */
public class ProgressDialog extends EDialog {

	private final String message;
	private boolean closed;

	/**
	 * @param message 正在做什么
	 */
	public ProgressDialog(Shell parentShell, String message) {
		super(parentShell);
		// A null message is shown as empty text.
		this.message = message == null ? "" : message;
		setTitle("请稍候");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 20;
		gl_container.marginHeight = 20;
		gl_container.verticalSpacing = 12;
		container.setLayout(gl_container);

		Label messageLabel = new Label(container, SWT.WRAP);
		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_messageLabel.widthHint = 320;
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		messageLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		messageLabel.setText(message);

		ProgressBar progressBar = new ProgressBar(container, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.heightHint = 8;
		progressBar.setLayoutData(gd_progressBar);
		return container;
	}

	@Override
	protected Point getInitialSize() {
		// The width is fixed at 360 and the height is computed from the content, so a long wrapped
		// message makes the window taller.
		return getShell().computeSize(360, SWT.DEFAULT, true);
	}

	@Override
	public int open() {
		if (closed) {
			return CANCEL;
		}
		return super.open();
	}

	@Override
	public boolean close() {
		// The flag is recorded first so that a later open sees it, whatever super.close returns.
		closed = true;
		return super.close();
	}
}
