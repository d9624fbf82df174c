package org.eclipse.swt.core.widgets;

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
 * 链接：图片和（或）文字，鼠标悬停时文字变为活动颜色并加下划线，手形光标。
 * 未启用时变灰，调用方加的鼠标监听器收不到事件。
 */
public class ELink extends CLabel {

	/** 图片与文字的间距 */
	private static final int GAP = 3;

	private Color activeColor = SWTResourceManager.getColor(255, 153, 0);
	private boolean showSubLine = true;
	private boolean enabled = true;
	private boolean hover;
	private boolean hasBackground;
	private Image grayImage;
	private Image grayImageSource;

	public ELink(Composite parent, int style) {
		super(parent, style);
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
		super.setForeground(SWTResourceManager.getColor(60, 138, 226));
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		if (!hasBackground) {
			ImageButton.fillParentBackground(this, gc, area);
		}
		gc.setFont(getFont());
		Image image = getImage();
		Point imageSize = image != null && !image.isDisposed() ? new Point(image.getBounds().width, image.getBounds().height)
				: new Point(0, 0);
		String text = getText() == null ? "" : getText();
		Point textSize = text.length() > 0 ? gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB) : new Point(0, 0);
		int gap = imageSize.x > 0 && textSize.x > 0 ? GAP : 0;
		int width = imageSize.x + gap + textSize.x;
		int x = area.x + getLeftMargin();
		int innerW = area.width - getLeftMargin() - getRightMargin();
		if (getAlignment() == SWT.CENTER) {
			x += (innerW - width) / 2;
		} else if (getAlignment() == SWT.RIGHT) {
			x += innerW - width;
		}
		int innerH = area.height - getTopMargin() - getBottomMargin();
		if (imageSize.x > 0) {
			Image drawn = enabled ? image : grayImage(image);
			gc.drawImage(drawn, x, area.y + getTopMargin() + (innerH - imageSize.y) / 2);
		}
		if (textSize.x > 0) {
			boolean active = enabled && hover;
			Color color = !enabled ? SWTResourceManager.getColor(170, 170, 170)
					: active && activeColor != null ? activeColor : getForeground();
			int tx = x + imageSize.x + gap;
			int ty = area.y + getTopMargin() + (innerH - textSize.y) / 2;
			gc.setForeground(color);
			gc.drawText(text, tx, ty, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
			if (active && showSubLine) {
				int ly = ty + textSize.y - 1;
				gc.drawLine(tx, ly, tx + textSize.x, ly);
			}
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		GC gc = new GC(this);
		gc.setFont(getFont());
		String text = getText() == null ? "" : getText();
		Point textSize = text.length() > 0 ? gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB) : new Point(0, 0);
		gc.dispose();
		Image image = getImage();
		Point imageSize = image != null && !image.isDisposed() ? new Point(image.getBounds().width, image.getBounds().height)
				: new Point(0, 0);
		int gap = imageSize.x > 0 && textSize.x > 0 ? GAP : 0;
		int w = imageSize.x + gap + textSize.x + getLeftMargin() + getRightMargin();
		int h = Math.max(imageSize.y, textSize.y) + getTopMargin() + getBottomMargin();
		return new Point(wHint == SWT.DEFAULT ? w : wHint, hHint == SWT.DEFAULT ? h : hHint);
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

	/** 悬停时的文字颜色 */
	public void setActiveColor(Color activeColor) {
		checkWidget();
		this.activeColor = activeColor;
		redraw();
	}

	/** 悬停时是否给文字加下划线 */
	public void setShowSubLine(boolean showSubLine) {
		checkWidget();
		this.showSubLine = showSubLine;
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
