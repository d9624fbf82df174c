/*
 * Checks PaintImageListener once the Text has painted. It must place a sibling Label showing the
 * image over the Text's right end. That Label must follow the Text's visibility, mouse-up handling
 * and disposal. The test finds the Label by scanning the shell's children for one holding the same
 * Image instance.
 */
package org.eclipse.swt.core.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标时间输入框右端的日历图标（ProjectRuleComposite）：输入框由系统绘制，图标放在盖住输入框右端的小标签上，
 * 点图标与点输入框一样弹出日历
 */
public class PaintImageListenerTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Runs the event loop until the deadline, sleeping 10 ms whenever no event is waiting. It
	 * keeps pumping while idle so late paint events still arrive.
	 */
	private static void pump(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag rather than losing it; the loop still runs to
					// the deadline.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Test
	void iconOverTheRightEndAndClickGoesToTheText() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		Image image = new Image(display, 16, 16);
		try {
			GC gc = new GC(image);
			gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
			gc.fillRectangle(0, 0, 16, 16);
			gc.dispose();
			shell.setLayout(new GridLayout(2, false));
			new Label(shell, SWT.NONE).setText("评标时间：");
			final Text text = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
			GridData data = new GridData();
			data.widthHint = 175;
			text.setLayoutData(data);
			text.addPaintListener(new PaintImageListener(image));
			// A one-element array lets the anonymous listener count mouse-ups, since captured
			// locals must be effectively final.
			final int[] clicks = new int[1];
			text.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					clicks[0]++;
				}
			});
			shell.pack();
			shell.open();
			// The icon Label appears only after the Text paints, so events must be pumped before
			// the search below.
			pump(500);

			Label icon = null;
			for (Control control : shell.getChildren()) {
				if (control instanceof Label && ((Label) control).getImage() == image) {
					icon = (Label) control;
				}
			}
			assertNotNull(icon, "输入框绘制后有图标");
			Rectangle textBounds = text.getBounds();
			Rectangle iconBounds = icon.getBounds();
			// The top-left pixel and the bottom-right pixel (x+width-1, y+height-1) must both fall
			// inside the Text; Rectangle.contains treats the right and bottom edges as outside.
			assertTrue(textBounds.contains(iconBounds.x, iconBounds.y)
					&& textBounds.contains(iconBounds.x + iconBounds.width - 1, iconBounds.y + iconBounds.height - 1), "图标在输入框内");
			assertTrue(iconBounds.x > textBounds.x + textBounds.width / 2, "靠右");
			// SWT lists children topmost first, so index 1, just before the Text, means the icon
			// is drawn above it.
			assertSame(shell.getChildren()[1], icon, "图标在输入框之上");
			assertTrue(((GridData) icon.getLayoutData()).exclude, "不占布局的位置");

			text.setVisible(false);
			assertFalse(icon.getVisible(), "随输入框隐藏");
			text.setVisible(true);
			assertTrue(icon.getVisible(), "随输入框再显示");

			// A bare MouseUp on the icon must reach the Text's own mouse listener and be counted
			// there.
			icon.notifyListeners(SWT.MouseUp, new Event());
			assertEquals(1, clicks[0], "点图标等于点输入框");

			text.dispose();
			assertTrue(icon.isDisposed(), "随输入框释放");
		} finally {
			shell.dispose();
			image.dispose();
		}
	}
}
