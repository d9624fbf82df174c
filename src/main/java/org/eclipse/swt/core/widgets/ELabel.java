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
import org.eclipse.swt.widgets.Listener;

import com.swtdesigner.SWTResourceManager;

/**
 * 标签：图片和文字，可设边距；设置了活动颜色时，鼠标悬停以该颜色（按透明度、可渐变）填充背景。
 * 样式 SWT.BOTTOM 图片在上、文字在下；SWT.WRAP 文字按宽度换行。
 * 未启用时变灰，调用方加的鼠标监听器收不到事件。
 */
public class ELabel extends CLabel {

	/** 图片与文字的间距 */
	private static final int GAP = 4;

	private final boolean vertical;
	private final boolean wrap;
	private Color activeColor;
	/** 悬停填充的不透明度，百分比 0-100 */
	private int alpha = 100;
	private boolean fillGradient = true;
	private boolean enabled = true;
	private boolean hover;
	private boolean hasBackground;
	private Image grayImage;
	private Image grayImageSource;

	public ELabel(Composite parent, int style) {
		super(parent, style);
		vertical = (style & SWT.BOTTOM) != 0;
		wrap = (style & SWT.WRAP) != 0;
		// 去掉 CLabel 自带的绘制，改为自绘
		for (Listener listener : getListeners(SWT.Paint)) {
			removeListener(SWT.Paint, listener);
		}
		addListener(SWT.Paint, e -> paint(e.gc));
		// 未启用时拦截鼠标事件（先于调用方的监听器执行）
		Listener guard = e -> {
			if (!enabled) {
				e.type = SWT.None;
			}
		};
		addListener(SWT.MouseDown, guard);
		addListener(SWT.MouseUp, guard);
		addListener(SWT.MouseDoubleClick, guard);
		addListener(SWT.MouseEnter, e -> {
			hover = true;
			redraw();
		});
		addListener(SWT.MouseExit, e -> {
			hover = false;
			redraw();
		});
		addListener(SWT.Dispose, e -> disposeGrayImage());
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		if (!hasBackground) {
			ImageButton.fillParentBackground(this, gc, area);
		}
		if (enabled && hover && activeColor != null) {
			gc.setAlpha(alpha * 255 / 100);
			if (fillGradient) {
				// 自上而下由活动颜色渐变到背景色
				gc.setForeground(activeColor);
				gc.setBackground(hasBackground ? getBackground() : getParent().getBackground());
				gc.fillGradientRectangle(area.x, area.y, area.width, area.height, true);
			} else {
				gc.setBackground(activeColor);
				gc.fillRectangle(area);
			}
			gc.setAlpha(255);
		}
		gc.setFont(getFont());
		Point imageSize = imageSize();
		int innerW = area.width - getLeftMargin() - getRightMargin();
		int innerH = area.height - getTopMargin() - getBottomMargin();
		List<String> lines = lines(gc, vertical ? innerW : innerW - imageSize.x - GAP);
		Point textSize = textSize(gc, lines);
		int gap = imageSize.x > 0 && textSize.x > 0 ? GAP : 0;
		int cw = vertical ? Math.max(imageSize.x, textSize.x) : imageSize.x + gap + textSize.x;
		int ch = vertical ? imageSize.y + gap + textSize.y : Math.max(imageSize.y, textSize.y);
		int x = area.x + getLeftMargin();
		if (getAlignment() == SWT.CENTER || vertical) {
			x += (innerW - cw) / 2;
		} else if (getAlignment() == SWT.RIGHT) {
			x += innerW - cw;
		}
		int y = area.y + getTopMargin() + (innerH - ch) / 2;
		Image image = getImage();
		if (imageSize.x > 0) {
			Image drawn = enabled ? image : grayImage(image);
			gc.drawImage(drawn, vertical ? x + (cw - imageSize.x) / 2 : x, vertical ? y : y + (ch - imageSize.y) / 2);
		}
		gc.setForeground(enabled ? getForeground() : SWTResourceManager.getColor(170, 170, 170));
		int lineHeight = gc.getFontMetrics().getHeight();
		int tx = vertical ? x : x + imageSize.x + gap;
		int ty = vertical ? y + imageSize.y + gap : y + (ch - textSize.y) / 2;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			int lx = vertical ? x + (cw - gc.textExtent(line).x) / 2 : tx;
			gc.drawText(line, lx, ty + i * lineHeight, true);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		Point imageSize = imageSize();
		GC gc = new GC(this);
		gc.setFont(getFont());
		int extraW = getLeftMargin() + getRightMargin();
		int textWidth = wHint == SWT.DEFAULT ? -1 : wHint - extraW - (vertical ? 0 : imageSize.x + GAP);
		Point textSize = textSize(gc, lines(gc, textWidth));
		gc.dispose();
		int gap = imageSize.x > 0 && textSize.x > 0 ? GAP : 0;
		int w = (vertical ? Math.max(imageSize.x, textSize.x) : imageSize.x + gap + textSize.x) + extraW;
		int h = (vertical ? imageSize.y + gap + textSize.y : Math.max(imageSize.y, textSize.y)) + getTopMargin()
				+ getBottomMargin();
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
	}

	private Point imageSize() {
		Image image = getImage();
		if (image == null || image.isDisposed()) {
			return new Point(0, 0);
		}
		return new Point(image.getBounds().width, image.getBounds().height);
	}

	/** 按换行符分行；SWT.WRAP 时再按宽度折行 */
	private List<String> lines(GC gc, int width) {
		List<String> lines = new ArrayList<String>();
		String text = getText();
		if (text == null || text.length() == 0) {
			return lines;
		}
		for (String paragraph : text.split("\r\n|\r|\n", -1)) {
			if (!wrap || width <= 0 || gc.textExtent(paragraph).x <= width) {
				lines.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < paragraph.length(); i++) {
				char c = paragraph.charAt(i);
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

	private static Point textSize(GC gc, List<String> lines) {
		int w = 0;
		for (String line : lines) {
			w = Math.max(w, gc.textExtent(line).x);
		}
		return new Point(w, lines.isEmpty() ? 0 : lines.size() * gc.getFontMetrics().getHeight());
	}

	private Image grayImage(Image image) {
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

	/** 悬停时的填充颜色，null 时悬停无变化 */
	public void setActiveColor(Color activeColor) {
		checkWidget();
		this.activeColor = activeColor;
		redraw();
	}

	/** 悬停填充的不透明度，百分比 0-100 */
	public void setAlpha(int alpha) {
		checkWidget();
		this.alpha = Math.max(0, Math.min(100, alpha));
		redraw();
	}

	/** true（默认）时悬停填充自上而下渐变，false 时为纯色 */
	public void setFillGradient(boolean fillGradient) {
		checkWidget();
		this.fillGradient = fillGradient;
		redraw();
	}

	@Override
	public void setBackground(Color color) {
		hasBackground = color != null;
		super.setBackground(color);
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		redraw();
	}

	@Override
	public void setEnabled(boolean enabled) {
		checkWidget();
		this.enabled = enabled;
		redraw();
	}

	@Override
	public boolean getEnabled() {
		checkWidget();
		return enabled;
	}
}
