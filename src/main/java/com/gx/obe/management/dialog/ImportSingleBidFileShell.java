/*
 * A borderless popup holding one upload button: releasing the mouse on it closes the popup and
 * then runs the given callback. open() sizes the shell to the button and starts a CloseShellThread
 * handed the stored rectangle before showing it.
 */
package com.gx.obe.management.dialog;

import com.swtdesigner.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.CloseShellThread;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * 单独导入其他文件的弹出界面
 */
public class ImportSingleBidFileShell extends Shell {
	private Rectangle rectangle;
	private CallBack callBack;
	
	/**
	 * The rectangle must be non-null, because open() reads its height.
	 */
	public ImportSingleBidFileShell(Shell shell, Rectangle rectangle, final CallBack callBack) {
		super(shell, SWT.NO_TRIM | SWT.MIN);
		this.callBack = callBack;
		this.rectangle = rectangle;
		setLayout(new FillLayout(SWT.HORIZONTAL));
		EButton button = new EButton(this, SWT.NONE);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// With a null callback, clicks do nothing and the popup stays open.
				if (callBack != null) {
					// Closing first means the popup is already gone when the callback runs.
					getShell().close();
					callBack.callBack();
				}
			}
		});
		button.setText("单独导入其他文件");
		button.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/upload.png"));
		createContents();
	}

	/**
	 * 打开
	 */
	@Override
	public void open() {
		// pack() replaces the 172x39 size set in createContents with the button's preferred size.
		pack();
		// 关闭时处理线程
		CloseShellThread closeShellThread = new CloseShellThread(this, rectangle.height - 20);
		closeShellThread.addContainsRectangle(rectangle);
		closeShellThread.start();
		super.open();
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		setText("SWT Application");
		setSize(172, 39);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
