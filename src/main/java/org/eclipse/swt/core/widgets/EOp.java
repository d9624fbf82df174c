package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 操作面板（“更多操作”）：无边框的小窗口，逐项显示图标和文字，点一项即关闭面板并执行该项；
 * 点到面板外时关闭。底色、透明度可设；setForeground 设之后所加各项的文字颜色。open 不阻塞
 */
public class EOp {

	/** 操作项点击监听 */
	public interface ClickListener {
		void click();
	}

	private final Shell shell;
	private final List<ImageButton> items = new ArrayList<ImageButton>();
	private Color foreground = SWTResourceManager.getColor(255, 255, 255);

	/**
	 * @param parent 面板所属的窗口
	 */
	public EOp(Shell parent) {
		shell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 4;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);
		shell.setBackground(SWTResourceManager.getColor(60, 138, 226));
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.addListener(SWT.Deactivate, e -> close());
	}

	/**
	 * 加一项
	 * @param text 文字
	 * @param image 图标，可为 null
	 * @param enabled 是否可点
	 * @param listener 点击后执行
	 */
	public void addOpItem(String text, Image image, boolean enabled, final ClickListener listener) {
		ImageButton item = new ImageButton(shell, SWT.LEFT);
		item.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		item.setText(text == null ? "" : text);
		item.setImage(image);
		item.setMargins(12, 6, 24, 6);
		item.setGAP(8);
		item.setMinWidth(120);
		item.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		item.setForeground(foreground);
		item.setActiveBgColor(SWTResourceManager.getColor(255, 153, 0));
		item.setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
		item.setEnabled(enabled);
		item.addListener(SWT.MouseUp, e -> {
			close();
			if (listener != null) {
				listener.click();
			}
		});
		items.add(item);
	}

	/** 之后所加各项的文字颜色 */
	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	/** 面板底色 */
	public void setBackground(Color background) {
		if (!shell.isDisposed()) {
			shell.setBackground(background);
		}
	}

	/** 面板透明度（0-255） */
	public void setAlpha(int alpha) {
		if (!shell.isDisposed()) {
			shell.setAlpha(alpha);
		}
	}

	/** 在控件下方打开 */
	public void open(Control control) {
		if (shell.isDisposed()) {
			return;
		}
		if (items.isEmpty()) {
			close();
			return;
		}
		shell.pack();
		shell.setLocation(SwtUtils.getFittingPoint(control.toDisplay(0, control.getSize().y), shell.getSize()));
		shell.open();
	}

	private void close() {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}
}
