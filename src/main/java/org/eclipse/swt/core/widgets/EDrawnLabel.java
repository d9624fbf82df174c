/*
 * Base class for self-drawn CLabel subclasses. The constructor removes CLabel's own paint
 * listeners and sends painting to the abstract paint(GC), and MouseEnter/MouseExit set a hover
 * flag that subclasses read through isHovering. Subclasses place image and text with the static
 * helpers contentSize, imageLocation, textLocation and align, together with lines and textSize,
 * and use drawnImage and disabledForeground for the grayed look. A gray copy of the current image
 * is cached, rebuilt when the source image changes, and disposed with the widget. setBackground
 * records whether an explicit color exists, so fillBackground knows whether to paint the parent's
 * color underneath.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 自绘标签（ELabel、ELink、ImageButton）的共同部分：去掉 CLabel 自带的绘制，由子类的 paint 自绘；记下鼠标是否悬停；
 * 未启用时变灰（文字为灰色、图片转为灰度），同 SWT 收不到用户的鼠标事件。
 * 另有绘制时共用的计算：父容器背景铺底、图文合起来的大小、按对齐方式放置、文字分行。
 * 样式 SWT.WRAP 时文字按宽度折行。
 */
public abstract class EDrawnLabel extends CLabel {

	/** 未启用时的文字颜色 */
	private static final int[] DISABLED_RGB = { 170, 170, 170 };

	protected final boolean wrap;
	private boolean hover;
	private boolean hasBackground;
	private Image grayImage;
	private Image grayImageSource;

	protected EDrawnLabel(Composite parent, int style) {
		super(parent, style);
		wrap = (style & SWT.WRAP) != 0;
		// 去掉 CLabel 自带的绘制，改为自绘
		for (Listener listener : getListeners(SWT.Paint)) {
			removeListener(SWT.Paint, listener);
		}
		addListener(SWT.Paint, e -> paint(e.gc));
		// Hover only changes appearance, so each transition just asks for a repaint; isHovering
		// also requires the widget to be enabled.
		addListener(SWT.MouseEnter, e -> {
			hover = true;
			redraw();
		});
		addListener(SWT.MouseExit, e -> {
			hover = false;
			redraw();
		});
		// Only the cached gray copy belongs to this widget and is freed here; the source image
		// passed to drawnImage is never disposed.
		addListener(SWT.Dispose, e -> disposeGrayImage());
	}

	/** 绘制整个控件 */
	protected abstract void paint(GC gc);

	/** 启用且鼠标悬停在控件上 */
	protected boolean isHovering() {
		return getEnabled() && hover;
	}

	/** 要画的图片：启用时为原图，未启用时为它的灰度图 */
	protected Image drawnImage(Image image) {
		if (getEnabled()) {
			return image;
		}
		// The cache is keyed by object identity: a different Image object, for example after
		// setImage, rebuilds the gray copy, while repeated repaints with the same image reuse it.
		// The callers shown check imageBounds().x > 0 first, so image is non-null here.
		if (grayImage == null || grayImageSource != image) {
			disposeGrayImage();
			grayImage = new Image(getDisplay(), image, SWT.IMAGE_GRAY);
			grayImageSource = image;
		}
		return grayImage;
	}

	private void disposeGrayImage() {
		if (grayImage != null) {
			grayImage.dispose();
			grayImage = null;
		}
	}

	/** 未启用时的文字颜色 */
	protected static Color disabledForeground() {
		return SWTResourceManager.getColor(DISABLED_RGB[0], DISABLED_RGB[1], DISABLED_RGB[2]);
	}

	/** 是否设置了背景色（setBackground） */
	protected boolean hasBackground() {
		return hasBackground;
	}

	/** 没有设置背景色时，用父容器的背景铺底 */
	protected void fillBackground(GC gc, Rectangle area) {
		if (!hasBackground) {
			fillParentBackground(this, gc, area);
		}
	}

	/**
	 * 控件没有继承到祖先的背景（没有祖先设置 backgroundMode）时，先用父容器的背景色铺底，
	 * 使未自绘的部分（圆角、留白）与父容器一致
	 */
	static void fillParentBackground(Control control, GC gc, Rectangle area) {
		Composite parent = control.getParent();
		// Walks up from the parent to the first Shell; if any ancestor on the way has a
		// backgroundMode other than INHERIT_NONE, the control already shows an inherited
		// background and nothing is painted.
		for (Composite p = parent; p != null; p = p.getParent()) {
			if (p.getBackgroundMode() != SWT.INHERIT_NONE) {
				return;
			}
			if (p instanceof Shell) {
				break;
			}
		}
		// The immediate parent's color is used, not the color of a further ancestor.
		gc.setBackground(parent.getBackground());
		gc.fillRectangle(area);
	}

	/** 图片的原大小；没有图片时为 0 */
	protected Point imageBounds() {
		Image image = getImage();
		// A disposed image is treated as absent, so measuring never touches a disposed resource.
		if (image == null || image.isDisposed()) {
			return new Point(0, 0);
		}
		return new Point(image.getBounds().width, image.getBounds().height);
	}

	/** 图片与文字之间的间距：两者都有时为 gap，否则为 0 */
	protected static int gapBetween(Point image, Point text, int gap) {
		// For example, an image 16 wide with no text gives 0, so a lone image or lone text is not
		// shifted by the gap.
		return image.x > 0 && text.x > 0 ? gap : 0;
	}

	/** 图片与文字合起来的大小：vertical 时图片在上、文字在下，否则图片在左、文字在右 */
	protected static Point contentSize(Point image, Point text, int gap, boolean vertical) {
		int g = gapBetween(image, text, gap);
		if (vertical) {
			// Example with image 16x16, text 40x14 and gap 4: vertical gives 40x34, horizontal
			// gives 60x16.
			return new Point(Math.max(image.x, text.x), image.y + g + text.y);
		}
		return new Point(image.x + g + text.x, Math.max(image.y, text.y));
	}

	/** 图文内容（左上角为 x、y）中图片的位置：竖排时在上方、水平居中，横排时在左侧、垂直居中 */
	protected static Point imageLocation(int x, int y, Point image, Point text, int gap, boolean vertical) {
		Point content = contentSize(image, text, gap, vertical);
		// Continuing that example at (0,0): horizontally the image sits at (0,0) and the text at
		// (20,1); vertically the image is at (12,0).
		return vertical ? new Point(x + (content.x - image.x) / 2, y) : new Point(x, y + (content.y - image.y) / 2);
	}

	/** 图文内容（左上角为 x、y）中文字的位置：竖排时在图片下方，横排时在图片右侧、垂直居中 */
	protected static Point textLocation(int x, int y, Point image, Point text, int gap, boolean vertical) {
		Point content = contentSize(image, text, gap, vertical);
		int g = gapBetween(image, text, gap);
		return vertical ? new Point(x, y + image.y + g) : new Point(x + image.x + g, y + (content.y - text.y) / 2);
	}

	/** 在 [start, end) 内按对齐方式（SWT.LEFT / SWT.TOP、SWT.CENTER，其余靠后）放置长度为 size 的内容，返回起点 */
	protected static int align(int alignment, int start, int end, int size) {
		// Example with start 10, end 110, size 40: LEFT or TOP gives 10, CENTER gives 40, and any
		// other value (RIGHT, BOTTOM) gives 70. Content larger than the range starts before start.
		if (alignment == SWT.LEFT || alignment == SWT.TOP) {
			return start;
		}
		if (alignment == SWT.CENTER) {
			return start + (end - start - size) / 2;
		}
		return end - size;
	}

	/** 按换行符分行；SWT.WRAP 时再按可用宽度折行 */
	protected List<String> lines(GC gc, int width) {
		List<String> lines = new ArrayList<String>();
		String text = getText();
		if (text == null || text.length() == 0) {
			return lines;
		}
		// A limit of -1 keeps trailing empty strings, so "a\n" yields "a" and "", and the trailing
		// blank line counts toward the height.
		for (String paragraph : text.split("\r\n|\r|\n", -1)) {
			// A paragraph stays whole when wrapping is off, the width is unknown (<= 0) or it
			// already fits.
			if (!wrap || width <= 0 || gc.textExtent(paragraph).x <= width) {
				lines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < paragraph.length(); i++) {
				char c = paragraph.charAt(i);
				// Greedy wrap, one character at a time: a character starts a new line only if the
				// current line is non-empty, so a single character wider than width still gets its
				// own line. A space that causes the break is dropped so the next line does not
				// start with it. Every step re-measures the whole line.
				if (line.length() > 0 && gc.textExtent(line.toString() + c).x > width) {
					lines.add(line.toString());
					line.setLength(0);
					if (c == ' ') {
						continue;
					}
				}
				line.append(c);
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/** 各行文字合起来的大小 */
	protected static Point textSize(GC gc, List<String> lines) {
		int w = 0;
		for (String line : lines) {
			w = Math.max(w, gc.textExtent(line).x);
		}
		// Height is line count times font height, for example 3 lines at height 17 give 51; an
		// empty list gives 0x0.
		return new Point(w, lines.isEmpty() ? 0 : lines.size() * gc.getFontMetrics().getHeight());
	}

	@Override
	public void setBackground(Color color) {
		// Passing null makes fillBackground paint the parent's color again.
		hasBackground = color != null;
		super.setBackground(color);
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		// paint reads getForeground on every pass, so a repaint is needed to show the new color.
		redraw();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// 同 SWT：未启用的控件收不到用户的鼠标事件，程序发出的事件（notifyListeners）照常交给监听器
		super.setEnabled(enabled);
		// drawnImage and disabledForeground check getEnabled at paint time, so the repaint
		// switches between normal and grayed drawing.
		redraw();
	}
}
