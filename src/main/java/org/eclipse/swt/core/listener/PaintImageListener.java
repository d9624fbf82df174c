/*
 * On the first paint it creates a label holding the image in the control's parent, stacks it above
 * the control and places it at the control's right edge. Further paints do nothing while that
 * label lives. Listeners on the control move, show, hide and dispose the label along with the
 * control. Mouse presses on the label are passed to the control with translated coordinates.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * 在控件右侧显示一个小图标（如日期输入框里的日历图标）：加到控件的 PaintListener 中，
 * 图标靠右、上下居中。输入框由系统自己绘制，画在它上面的会被盖住，所以图标放在盖在输入框右端的一个小标签上
 * （不参与布局，随输入框移动、显示、隐藏和释放）；点图标等于点输入框
 */
public class PaintImageListener implements PaintListener {

	/** 图标与控件右边的距离 */
	private static final int RIGHT_MARGIN = 4;

	private final Image image;
	private Label imageLabel;

	/**
	 * @param image 要显示的图标
	 */
	public PaintImageListener(Image image) {
		this.image = image;
	}

	@Override
	public void paintControl(PaintEvent e) {
		// One label per listener instance; a new one is created on a later paint only after the
		// label has been disposed.
		if (image == null || image.isDisposed() || (imageLabel != null && !imageLabel.isDisposed())) {
			return;
		}
		createImageLabel((Control) e.widget);
	}

	private void createImageLabel(final Control control) {
		final Label label = new Label(control.getParent(), SWT.NONE);
		imageLabel = label;
		label.setImage(image);
		label.setBackground(control.getBackground());
		label.setCursor(control.getCursor());
		// Excluding the label keeps it from taking its own cell in a GridLayout or RowLayout;
		// other layouts get no layout data.
		if (control.getParent().getLayout() instanceof GridLayout) {
			GridData data = new GridData();
			data.exclude = true;
			label.setLayoutData(data);
		} else if (control.getParent().getLayout() instanceof RowLayout) {
			RowData data = new RowData();
			data.exclude = true;
			label.setLayoutData(data);
		}
		label.moveAbove(control);
		place(control, label);

		Listener follow = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (label.isDisposed()) {
					return;
				}
				if (event.type == SWT.Dispose) {
					label.dispose();
				} else {
					// Show always shows the label and Hide always hides it; Move and Resize follow
					// the control's current visibility.
					label.setVisible(event.type == SWT.Show || (event.type != SWT.Hide && control.getVisible()));
					place(control, label);
				}
			}
		};
		control.addListener(SWT.Move, follow);
		control.addListener(SWT.Resize, follow);
		control.addListener(SWT.Show, follow);
		control.addListener(SWT.Hide, follow);
		control.addListener(SWT.Dispose, follow);

		// 点图标等于点输入框
		Listener click = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (control.isDisposed()) {
					return;
				}
				Rectangle bounds = label.getBounds();
				Rectangle controlBounds = control.getBounds();
				Event forward = new Event();
				forward.button = event.button;
				forward.stateMask = event.stateMask;
				// Label-local coordinates become control-local: with the label at x=200, the
				// control at x=100 and a click at 5, the control sees 5 + 200 - 100 = 105.
				forward.x = event.x + bounds.x - controlBounds.x;
				forward.y = event.y + bounds.y - controlBounds.y;
				control.notifyListeners(event.type, forward);
			}
		};
		label.addListener(SWT.MouseDown, click);
		label.addListener(SWT.MouseUp, click);
	}

	/** 放到控件右端、上下居中 */
	private void place(Control control, Label label) {
		Rectangle bounds = control.getBounds();
		Rectangle size = image.getBounds();
		// Example: a control at x=100 with width 120 and a 16-pixel icon gives x = 100 + 120 - 16
		// - 4 = 200; height 24 gives y offset (24 - 16) / 2 = 4. Math.max keeps the icon's left
		// and top inside the control when the control is smaller than the icon.
		int x = bounds.x + bounds.width - size.width - RIGHT_MARGIN;
		int y = bounds.y + (bounds.height - size.height) / 2;
		label.setBounds(Math.max(bounds.x, x), Math.max(bounds.y, y), size.width, size.height);
	}
}
