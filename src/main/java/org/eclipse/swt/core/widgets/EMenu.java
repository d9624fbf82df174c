/*
 * Popup menu built on EPopup: the shell's background shows through the 1-pixel margins around a
 * white content composite, and items and separators stack inside that composite. Each item's
 * action is also stored in actions, in step with the inherited items list, so that with
 * autoClickOnlyOneItem a single item runs without the shell being shown. The position at open and
 * at close is remembered, so getLocation still answers after the shell is disposed. Closing
 * disposes the shell, so a menu can be shown only once.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 弹出菜单：无边框的小窗口，逐项显示图标和文字，点一项即关闭菜单并执行该项；
 * 点到菜单外（窗口失去焦点）时关闭。open 不阻塞。
 */
public class EMenu extends EPopup {

	/** 菜单项点击监听 */
	public interface ClickListener {
		void click();
	}

	private final Composite content;
	private final List<Runnable> actions = new ArrayList<Runnable>();
	private boolean autoClickOnlyOneItem;
	private Point location = new Point(0, 0);

	/**
	 * @param parent 菜单所属的控件，菜单窗口建在它的窗口之上
	 */
	public EMenu(Composite parent) {
		// The menu shell is a child of the owner control's shell; the color passed to EPopup is
		// the default item text color.
		super(new Shell(parent.getShell(), SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL), SWTResourceManager.getColor(51, 51, 51));
		GridLayout shellLayout = new GridLayout(1, false);
		shellLayout.marginWidth = 1;
		shellLayout.marginHeight = 1;
		shell.setLayout(shellLayout);
		// 窗口底色即 1 像素边框
		shell.setBackground(SWTResourceManager.getColor(200, 208, 218));
		content = new Composite(shell, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		content.setBackground(SWTResourceManager.getColor(255, 255, 255));
		// INHERIT_DEFAULT lets items show the white background and makes fillParentBackground skip
		// painting under them.
		content.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 3;
		layout.verticalSpacing = 0;
		content.setLayout(layout);
	}

	/**
	 * 加一项
	 * @param text 文字
	 * @param image 图标，可为 null
	 * @param enabled 是否可点
	 * @param listener 点击后执行
	 */
	public void addMenuItem(String text, Image image, boolean enabled, final ClickListener listener) {
		addItem(text, image, enabled, () -> {
			if (listener != null) {
				listener.click();
			}
		});
	}

	/**
	 * 以链接为菜单项：文字、图标、是否可用取自链接，点击时触发链接的鼠标抬起事件
	 */
	public void addMenuItem(final ELink link) {
		// Text, image and enabled state are copied now; later changes to the link do not update
		// the item.
		addItem(link.getText(), link.getImage(), link.getEnabled(), () -> {
			if (!link.isDisposed()) {
				// Sends a synthetic left-button MouseUp to the link's listeners; nothing happens
				// if the link was disposed before the click.
				Event event = new Event();
				event.button = 1;
				link.notifyListeners(SWT.MouseUp, event);
			}
		});
	}

	/** 加一条分隔线 */
	public void addSeparator() {
		ESepator sep = new ESepator(content, SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A 7-pixel row with the line drawn through its middle.
		data.heightHint = 7;
		sep.setLayoutData(data);
	}

	private void addItem(String text, Image image, boolean enabled, final Runnable action) {
		addItem(content, text, image, enabled, SWTResourceManager.getColor(60, 138, 226), action);
		// Stays index-aligned with items, because the shared addItem appends to items at the same
		// moment; open pairs items.get(0) with actions.get(0).
		actions.add(action);
	}

	/** 在鼠标位置打开 */
	public void open() {
		open(shell.getDisplay().getCursorLocation());
	}

	/** 在控件下方打开 */
	public void open(Control control) {
		open(control.toDisplay(0, control.getSize().y));
	}

	private void open(Point at) {
		// With one item and auto-click on, an enabled item is run through click, which closes
		// first, and a disabled one just closes; either way the shell is disposed without being
		// shown.
		if (!shell.isDisposed() && autoClickOnlyOneItem && items.size() == 1) {
			if (items.get(0).getEnabled()) {
				click(actions.get(0));
			} else {
				close();
			}
			return;
		}
		Point opened = openAt(at);
		if (opened != null) {
			location = opened;
		}
	}

	@Override
	protected void close() {
		if (!shell.isDisposed()) {
			// Saves the final position before the shell is disposed.
			location = shell.getLocation();
		}
		super.close();
	}

	/** 菜单窗口的位置（屏幕坐标） */
	public Point getLocation() {
		// Returns a copy so callers cannot change the stored point.
		return shell.isDisposed() ? new Point(location.x, location.y) : shell.getLocation();
	}

	public void setLocation(Point point) {
		location = point;
		// After the shell is disposed this only updates the remembered point.
		if (!shell.isDisposed()) {
			shell.setLocation(point);
		}
	}

	/** 只有一项时打开菜单即直接执行该项，不显示菜单 */
	public void setAutoClickOnlyOneItem(boolean autoClickOnlyOneItem) {
		this.autoClickOnlyOneItem = autoClickOnlyOneItem;
	}

	/** 菜单项字体（对已加和之后加的项都有效） */
	public void setFont(Font font) {
		// Stored for items added later and applied to the ones already added.
		this.font = font;
		for (ImageButton item : items) {
			item.setFont(font);
		}
	}

	/** 菜单项文字颜色（对已加和之后加的项都有效） */
	public void setForeground(Color foreground) {
		this.foreground = foreground;
		for (ImageButton item : items) {
			item.setForeground(foreground);
		}
	}
}
