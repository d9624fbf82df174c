/*
 * Checks that TextHintListener sets the search box's message and that the hint is really drawn. It
 * copies screen pixels from inside each Text and counts the dark ones. An empty Text without the
 * listener serves as the zero baseline.
 */
package org.eclipse.swt.core.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 查询框的提示文字（TenderProjectListComposite 的项目查询框）
 */
public class TextHintListenerTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/** 输入框内部（不含边框）屏幕上的深色像素数 */
	private static int inkPixels(Text text) {
		Display display = text.getDisplay();
		Rectangle area = text.getClientArea();
		Point location = text.toDisplay(area.x, area.y);
		// The image is 8 pixels smaller each way and copying starts 4 pixels in. This leaves a
		// 4-pixel margin on every side, keeping the border out of the count.
		Image image = new Image(display, area.width - 8, area.height - 8);
		GC gc = new GC(display);
		gc.copyArea(image, location.x + 4, location.y + 4);
		gc.dispose();
		ImageData data = image.getImageData();
		int count = 0;
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// A pixel counts as ink when its red channel is below 200, so white background and
				// light colours are not counted.
				if (data.palette.getRGB(data.getPixel(x, y)).red < 200) {
					count++;
				}
			}
		}
		image.dispose();
		return count;
	}

	@Test
	void emptySearchBoxShowsTheHint() {
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new GridLayout(1, false));
			Button focus = new Button(shell, SWT.PUSH);
			focus.setText("查询");
			Text searchText = new Text(shell, SWT.BORDER);
			searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			searchText.addPaintListener(new TextHintListener("请输入项目名称或编号"));
			Text plainText = new Text(shell, SWT.BORDER);
			plainText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			shell.setSize(400, 160);
			shell.open();
			// Focus goes to the button so neither empty Text has focus while the screen is
			// sampled.
			focus.setFocus();
			UiEvents.pump(800);

			assertEquals("请输入项目名称或编号", searchText.getMessage());
			//为空时框中有提示文字，没有提示的空框中什么也没有
			assertTrue(inkPixels(searchText) > 20, "提示文字没有显示");
			assertEquals(0, inkPixels(plainText));
		} finally {
			shell.dispose();
		}
	}
}
