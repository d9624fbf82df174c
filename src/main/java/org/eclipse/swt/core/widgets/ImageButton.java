/*
 * Paints a self-drawn button on top of the label base. Each paint draws, in order, the parent
 * background, the fill color and image, the border, the image box with its surround, the text
 * lines, the side image and the badge. Colors come from the normal, hover and selected sets
 * through pick. Most setters only store a field and call redraw, so every visual change shows on
 * the next paint. computeSize repeats paint's size arithmetic (image box, margins, side image
 * width, text wrap width) to report a preferred size. The style bits read in the constructor fix
 * the layout direction, the border and the toggle behaviour for the widget's whole life.
 */
package org.eclipse.swt.core.widgets;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

import com.swtdesigner.SWTResourceManager;

/**
 * 自绘的图文按钮。
 * <p>
 * 样式：SWT.LEFT / SWT.CENTER / SWT.RIGHT 内容对齐；SWT.BOTTOM 图片在上、文字在下；
 * SWT.WRAP 文字自动换行；SWT.TOGGLE 点击时切换选中状态；SWT.BORDER 画边框。
 * </p>
 * <p>
 * 三种状态：常态、悬停（active）、选中（selection）。选中状态未设颜色时沿用悬停的颜色，悬停未设时沿用常态。
 * 未启用（setEnabled(false)）时文字和图片变灰，不响应悬停，同 SWT 收不到用户的鼠标事件。
 * </p>
 */
public class ImageButton extends EDrawnLabel {

	/** 角标底色 */
	private static final int[] BADGE_RGB = { 235, 65, 55 };

	/**
	 * Set from SWT.BOTTOM: the image box sits above the text, and every text line is centred on
	 * the content width instead of following the alignment.
	 */
	private final boolean vertical;
	/**
	 * Set from SWT.BORDER; when borderColor is null this makes paint use a fixed default line
	 * color for the normal state.
	 */
	private final boolean border;

	// 常态
	private Color bgColor;
	/**
	 * Stretched over the offset area. Only normal and hover images exist; pick is given null for
	 * the selected one, so a selected button shows the hover image when one is set.
	 */
	private Image bgImage;
	private Color borderColor;
	// 悬停
	private Color activeBgColor;
	private Image activeBgImage;
	private Color activeForeground;
	private Color activeBorderColor;
	// 选中
	private boolean selection;
	private Color selectionBgColor;
	private Color selectionForeground;
	private Color selectionBorderColor;
	// 图片外框
	private Color surroundColor;
	private Color activeSurroundColor;
	/**
	 * Counted only when the image size is non-zero and added on both sides, so a margin of 4
	 * around a 16x16 image gives a 24x24 box.
	 */
	private int surroundMargin;
	private int surroundAlpha = 255;
	private boolean fillSurround;
	// 外观
	private int arcWidth;
	/**
	 * Applied to the image only when the button is neither hovered nor selected; the surround uses
	 * surroundAlpha instead.
	 */
	private int alpha = 255;
	private String imageText;
	/**
	 * A negative value means the image's own width. setImage(Image) resets it to -1 and the
	 * three-argument setImage sets it.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Used both between the image box and the text and as extra space beside the side image in
	 * subImageWidth.
	 */
	private int gap = 5;
	/**
	 * Read only by computeSize, and a width hint there replaces it.
	 */
	private int minWidth;
	/**
	 * Narrows the painted area from the left; computeSize adds it to the preferred width as well.
	 */
	private int leftOffset;
	private int rightOffset;
	private boolean topBorderVisible = true;
	private boolean leftBorderVisible = true;
	// 角标文字
	private String subText;
	private Font subTextFont;
	private int subTextHorAlign = SWT.RIGHT;
	private int subTextVerAlign = SWT.TOP;
	/**
	 * Used as the inset from both the left and the right edge when placing the badge.
	 */
	private int subTextRightMargin;
	/**
	 * Used as the inset from both the top and the bottom edge when placing the badge.
	 */
	private int subTextTopMargin;
	private int subTextSurroundAlpha = 255;
	private Color subTextSurroundColor;
	// 角标图片
	private Image subImage;
	private int subImageHorAlign = SWT.RIGHT;
	private int subImageVerAlign = SWT.CENTER;
	private int subImageRightMargin;

	public ImageButton(Composite parent, int style) {
		super(parent, style);
		vertical = (style & SWT.BOTTOM) != 0;
		border = (style & SWT.BORDER) != 0;
		if ((style & SWT.TOGGLE) != 0) {
			// Fires on every mouse-up, whatever the button or release point, and flips the state
			// through setSelection, which redraws but sends no event.
			addListener(SWT.MouseUp, e -> setSelection(!selection));
		}
	}

	// ---------------------------------------------------------------- 绘制

	@Override
	protected void paint(GC gc) {
		Rectangle client = getClientArea();
		// Background, border and content use this area, while the parent background covers the
		// whole client area; e.g. client width 120 with leftOffset 10 and rightOffset 5 gives an
		// area starting at x+10 with width 105.
		Rectangle area = new Rectangle(client.x + leftOffset, client.y, client.width - leftOffset - rightOffset, client.height);
		// When the offsets use up the whole width, nothing is painted at all, not even the parent
		// background.
		if (area.width <= 0 || area.height <= 0) {
			return;
		}
		// Drawn first so that rounded corners and the offset strips show the parent instead of
		// stale pixels.
		fillParentBackground(this, gc, client);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		// 背景
		Color fill = pick(bgColor, activeBgColor, selectionBgColor);
		if (fill != null) {
			gc.setBackground(fill);
			if (arcWidth > 0) {
				gc.fillRoundRectangle(area.x, area.y, area.width, area.height, arcWidth, arcWidth);
			} else {
				gc.fillRectangle(area);
			}
		}
		Image background = pick(bgImage, activeBgImage, null);
		if (background != null && !background.isDisposed()) {
			Rectangle b = background.getBounds();
			gc.drawImage(background, 0, 0, b.width, b.height, area.x, area.y, area.width, area.height);
		}
		// 边框
		Color line = pick(border && borderColor == null ? SWTResourceManager.getColor(210, 218, 228) : borderColor,
				activeBorderColor, selectionBorderColor);
		if (line != null) {
			gc.setForeground(line);
			drawBorder(gc, area);
		}
		// 内容：图片（含外框）和文字
		gc.setFont(getFont());
		Point image = imageSize(gc);
		int sm = image.x > 0 ? surroundMargin : 0;
		Point box = new Point(image.x > 0 ? image.x + sm * 2 : 0, image.y > 0 ? image.y + sm * 2 : 0);
		// The side image's width plus its margin and gap is taken out of the inner width, so
		// content is laid out in the room left beside it.
		int subW = subImageWidth();
		int innerW = area.width - getLeftMargin() - getRightMargin() - subW;
		int innerH = area.height - getTopMargin() - getBottomMargin();
		// Horizontal layout passes the width left after the image box and gap; vertical layout
		// passes the full inner width because the text sits under the image.
		List<String> lines = lines(gc, vertical ? innerW : innerW - box.x - gap);
		Point text = textSize(gc, lines);
		Point content = contentSize(box, text, gap, vertical);
		int cw = content.x;
		int x = align(getAlignment(), area.x + getLeftMargin(), area.x + getLeftMargin() + innerW, cw);
		// Centres the content vertically; e.g. innerH 40 and a content height of 24 put y 8 pixels
		// below the top margin.
		int y = area.y + getTopMargin() + (innerH - content.y) / 2;
		Point boxAt = imageLocation(x, y, box, text, gap, vertical);
		int bx = boxAt.x;
		int by = boxAt.y;
		Point textAt = textLocation(x, y, box, text, gap, vertical);
		int tx = textAt.x;
		int ty = textAt.y;
		boolean active = selection || isHovering();
		// Hover and selection share one active surround color; without it the normal surround
		// color is kept.
		Color surround = active && activeSurroundColor != null ? activeSurroundColor : surroundColor;
		if (surround != null && box.x > 0) {
			// A button without an arc still rounds the surround with a fixed 6-pixel corner.
			int arc = arcWidth > 0 ? arcWidth : 6;
			gc.setAlpha(surroundAlpha);
			if (fillSurround) {
				gc.setBackground(surround);
				gc.fillRoundRectangle(bx, by, box.x, box.y, arc, arc);
			} else {
				gc.setForeground(surround);
				// The outline is one pixel smaller so its right and bottom lines stay inside the
				// box.
				gc.drawRoundRectangle(bx, by, box.x - 1, box.y - 1, arc, arc);
			}
			gc.setAlpha(255);
		}
		Color fg = getEnabled() ? pick(getForeground(), activeForeground, selectionForeground) : disabledForeground();
		Image img = getImage();
		if (img != null && !img.isDisposed()) {
			Image drawn = drawnImage(img);
			Rectangle b = drawn.getBounds();
			gc.setAlpha(active ? 255 : alpha);
			// The image is scaled to image.x by image.y, which stretches it when setImage(image,
			// width, height) gave another size, and is inset by the surround margin.
			gc.drawImage(drawn, 0, 0, b.width, b.height, bx + sm, by + sm, image.x, image.y);
			gc.setAlpha(255);
		} else if (image.x > 0 && imageText != null) {
			// 没有图片时在图片位置显示替代文字
			gc.setForeground(fg);
			gc.drawText(imageText, bx + sm, by + sm, true);
		}
		// 文字：竖排时每行居中，横排时按对齐方式
		gc.setForeground(fg);
		int lineHeight = gc.getFontMetrics().getHeight();
		for (int i = 0; i < lines.size(); i++) {
			String s = lines.get(i);
			int lx = tx;
			int lw = gc.textExtent(s).x;
			if (vertical) {
				// In vertical layout each line is centred on the content width; e.g. cw 60 and a
				// 40-pixel line give lx = x + 10.
				lx = x + (cw - lw) / 2;
			} else if (getAlignment() == SWT.CENTER) {
				// Horizontal centring happens inside the text block width, not the whole inner
				// width, so lines of different lengths centre on each other.
				lx = tx + (text.x - lw) / 2;
			} else if (getAlignment() == SWT.RIGHT) {
				lx = tx + text.x - lw;
			}
			gc.drawText(s, lx, ty + i * lineHeight, true);
		}
		paintSubImage(gc, area);
		// 角标可伸入左右留白（offset）处
		paintSubText(gc, client);
	}

	/**
	 * With an arc, the full rounded outline is always drawn and the top and left flags are
	 * ignored. With square corners, the right and bottom edges are always drawn. The -1 keeps the
	 * last pixel row and column inside the area.
	 */
	private void drawBorder(GC gc, Rectangle area) {
		if (arcWidth > 0) {
			gc.drawRoundRectangle(area.x, area.y, area.width - 1, area.height - 1, arcWidth, arcWidth);
			return;
		}
		int x2 = area.x + area.width - 1;
		int y2 = area.y + area.height - 1;
		if (topBorderVisible) {
			gc.drawLine(area.x, area.y, x2, area.y);
		}
		if (leftBorderVisible) {
			gc.drawLine(area.x, area.y, area.x, y2);
		}
		gc.drawLine(x2, area.y, x2, y2);
		gc.drawLine(area.x, y2, x2, y2);
	}

	private void paintSubImage(GC gc, Rectangle area) {
		if (subImage == null || subImage.isDisposed()) {
			return;
		}
		Rectangle b = subImage.getBounds();
		// Placed within the span from the left margin to the area's right edge minus
		// subImageRightMargin, and vertically within the top and bottom margins, using the side
		// image's own size.
		int x = align(subImageHorAlign, area.x + getLeftMargin(), area.x + area.width - subImageRightMargin, b.width);
		int y = align(subImageVerAlign, area.y + getTopMargin(), area.y + area.height - getBottomMargin(), b.height);
		gc.drawImage(subImage, x, y);
	}

	/** 角标：小圆角底色上的白色文字（如任务数） */
	private void paintSubText(GC gc, Rectangle area) {
		if (subText == null || subText.length() == 0) {
			return;
		}
		gc.setFont(subTextFont != null ? subTextFont : getFont());
		Point e = gc.textExtent(subText);
		// The badge is the text height plus 2, and the text width plus 10 but never narrower than
		// it is tall; e.g. a 7x15 digit gives h 17 and w 17. With the corner arc equal to h, the
		// ends are fully round.
		int h = e.y + 2;
		int w = Math.max(h, e.x + 10);
		int x = align(subTextHorAlign, area.x + subTextRightMargin, area.x + area.width - subTextRightMargin, w);
		int y = align(subTextVerAlign, area.y + subTextTopMargin, area.y + area.height - subTextTopMargin, h);
		gc.setAlpha(subTextSurroundAlpha);
		// A null badge color falls back to the constant BADGE_RGB color; the alpha applies only to
		// this fill, not to the white text.
		gc.setBackground(subTextSurroundColor != null ? subTextSurroundColor
				: SWTResourceManager.getColor(BADGE_RGB[0], BADGE_RGB[1], BADGE_RGB[2]));
		gc.fillRoundRectangle(x, y, w, h, h, h);
		gc.setAlpha(255);
		gc.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Centred horizontally, and moved down 1 pixel to match the 2 pixels added to the height.
		gc.drawText(subText, x + (w - e.x) / 2, y + 1, true);
	}

	/** 按当前状态取值：选中 → 悬停 → 常态 */
	private <T> T pick(T normal, T active, T selected) {
		// The selected value wins only when selected and non-null. Otherwise the hover value is
		// used when hovering or selected and non-null, else the normal value, which may be null
		// and then means nothing is drawn. E.g. a selected button with no selection color but a
		// hover color gets the hover color.
		if (selection && selected != null) {
			return selected;
		}
		if ((selection || isHovering()) && active != null) {
			return active;
		}
		return normal;
	}

	/** 图片显示大小；没有图片时为替代文字的大小或 0 */
	private Point imageSize(GC gc) {
		// Override sizes apply only to a real, undisposed image. Otherwise a non-empty imageText
		// reserves its text extent, so the box still takes room.
		Image img = getImage();
		if (img != null && !img.isDisposed()) {
			Rectangle b = img.getBounds();
			return new Point(imageWidth >= 0 ? imageWidth : b.width, imageHeight >= 0 ? imageHeight : b.height);
		}
		if (imageText != null && imageText.length() > 0) {
			return gc.textExtent(imageText);
		}
		return new Point(0, 0);
	}

	/**
	 * Zero without a usable side image; otherwise its width plus subImageRightMargin plus gap,
	 * which paint and computeSize both take out of or add to the width.
	 */
	private int subImageWidth() {
		return subImage != null && !subImage.isDisposed() ? subImage.getBounds().width + subImageRightMargin + gap : 0;
	}

	/**
	 * Mirrors paint's layout to get the preferred size. With a width hint, the text is wrapped to
	 * the hint minus the fixed widths; SWT.DEFAULT passes -1. Hints replace the computed values
	 * outright after minWidth is applied, so minWidth only affects the default width.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point image = imageSize(gc);
		int sm = image.x > 0 ? surroundMargin : 0;
		Point box = new Point(image.x > 0 ? image.x + sm * 2 : 0, image.y > 0 ? image.y + sm * 2 : 0);
		int extraW = leftOffset + rightOffset + getLeftMargin() + getRightMargin() + subImageWidth();
		int textWidth = wHint == SWT.DEFAULT ? -1 : wHint - extraW - (vertical ? 0 : box.x + gap);
		Point text = textSize(gc, lines(gc, textWidth));
		// The GC is needed only for text and replacement-text measurement and is disposed before
		// the remaining pure arithmetic.
		gc.dispose();
		Point content = contentSize(box, text, gap, vertical);
		int w = content.x + extraW;
		int h = content.y + getTopMargin() + getBottomMargin();
		if (subImage != null && !subImage.isDisposed()) {
			// Keeps the height large enough for the side image plus the top and bottom margins
			// even when the text is shorter.
			h = Math.max(h, subImage.getBounds().height + getTopMargin() + getBottomMargin());
		}
		// 只有背景图的按钮，以背景图的大小为准
		if (bgImage != null && !bgImage.isDisposed() && image.x == 0 && text.x == 0) {
			// The background image's width gets the offsets added, but its height is taken without
			// margins.
			Rectangle b = bgImage.getBounds();
			w = Math.max(w, b.width + leftOffset + rightOffset);
			h = Math.max(h, b.height);
		}
		w = Math.max(w, minWidth);
		if (wHint != SWT.DEFAULT) {
			w = wHint;
		}
		if (hHint != SWT.DEFAULT) {
			h = hHint;
		}
		return new Point(w, h);
	}

	// ---------------------------------------------------------------- 选中

	public boolean getSelection() {
		checkWidget();
		return selection;
	}

	/**
	 * Sends no selection event; the toggle listener and callers both come through here.
	 */
	public void setSelection(boolean selection) {
		checkWidget();
		this.selection = selection;
		redraw();
	}

	// ---------------------------------------------------------------- 常态

	/** 按钮底色（圆角时只填圆角矩形，四角露出父容器背景） */
	@Override
	public void setBackground(Color color) {
		// Does not call super.setBackground, so the color lives only in bgColor, which paint fills
		// inside the offsets and arc.
		checkWidget();
		this.bgColor = color;
		redraw();
	}

	/** 同 setBackground */
	public void setBackgroundColor(Color color) {
		setBackground(color);
	}

	/** 背景图，拉伸铺满按钮 */
	@Override
	public void setBackgroundImage(Image image) {
		// Also kept only in bgImage and never passed to the superclass.
		checkWidget();
		this.bgImage = image;
		redraw();
	}

	public void setBorderColor(Color color) {
		checkWidget();
		this.borderColor = color;
		redraw();
	}

	@Override
	public void setImage(Image image) {
		// Resetting before super.setImage makes any later plain setImage go back to the image's
		// natural size.
		imageWidth = -1;
		imageHeight = -1;
		super.setImage(image);
		redraw();
	}

	/** 图片按指定大小绘制 */
	public void setImage(Image image, int width, int height) {
		// The sizes are stored after setImage, which would reset them. Its redraw only queues a
		// paint, so that paint sees the new sizes.
		setImage(image);
		imageWidth = width;
		imageHeight = height;
	}

	/** 图片的替代文字：没有图片时显示在图片的位置 */
	public void setImageText(String imageText) {
		checkWidget();
		this.imageText = imageText;
		redraw();
	}

	/** 常态下图片的透明度（0-255），悬停或选中时不透明 */
	public void setAlpha(int alpha) {
		checkWidget();
		this.alpha = alpha;
		redraw();
	}

	/** 圆角直径，0 为直角 */
	public void setArcWidth(int arcWidth) {
		checkWidget();
		this.arcWidth = arcWidth;
		redraw();
	}

	/** 图片与文字的间距 */
	public void setGAP(int gap) {
		// Also changes the space reserved beside the side image, not only the image-to-text
		// spacing.
		checkWidget();
		this.gap = gap;
		redraw();
	}

	/** 最小宽度 */
	public void setMinWidth(int minWidth) {
		// Only computeSize reads it, so it takes effect when the parent next lays the button out.
		checkWidget();
		this.minWidth = minWidth;
		redraw();
	}

	/** 左侧留白：背景和边框从该处开始画，留白露出父容器背景 */
	public void setLeftOffset(int leftOffset) {
		checkWidget();
		this.leftOffset = leftOffset;
		redraw();
	}

	/** 右侧留白：背景和边框画到该处为止 */
	public void setRightOffset(int rightOffset) {
		checkWidget();
		this.rightOffset = rightOffset;
		redraw();
	}

	/** 直角边框时是否画上边线 */
	public void setTopBorderVisible(boolean visible) {
		checkWidget();
		this.topBorderVisible = visible;
		redraw();
	}

	/** 直角边框时是否画左边线 */
	public void setLeftBorderVisible(boolean visible) {
		checkWidget();
		this.leftBorderVisible = visible;
		redraw();
	}

	// ---------------------------------------------------------------- 悬停

	/** 悬停时的底色 */
	public void setActiveBgColor(Color color) {
		checkWidget();
		this.activeBgColor = color;
		redraw();
	}

	/** 同 setActiveBgColor */
	public void setActiveBackgroundColor(Color color) {
		setActiveBgColor(color);
	}

	/** 悬停时的背景图 */
	public void setActiveBgImage(Image image) {
		checkWidget();
		this.activeBgImage = image;
		redraw();
	}

	/** 悬停时的文字颜色 */
	public void setActiveForeground(Color color) {
		checkWidget();
		this.activeForeground = color;
		redraw();
	}

	/** 悬停时的边框颜色 */
	public void setActiveBorderColor(Color color) {
		checkWidget();
		this.activeBorderColor = color;
		redraw();
	}

	// ---------------------------------------------------------------- 选中

	public void setSelectionBgColor(Color color) {
		checkWidget();
		this.selectionBgColor = color;
		redraw();
	}

	public void setSelectionForeground(Color color) {
		checkWidget();
		this.selectionForeground = color;
		redraw();
	}

	public void setSelectionBorderColor(Color color) {
		checkWidget();
		this.selectionBorderColor = color;
		redraw();
	}

	// ---------------------------------------------------------------- 图片外框

	/** 图片外框颜色 */
	public void setSurroundColor(Color color) {
		checkWidget();
		this.surroundColor = color;
		redraw();
	}

	/** 悬停或选中时的图片外框颜色 */
	public void setActiveSurroundColor(Color color) {
		checkWidget();
		this.activeSurroundColor = color;
		redraw();
	}

	/** 图片与外框之间的距离 */
	public void setSurroundMargin(int margin) {
		checkWidget();
		this.surroundMargin = margin;
		redraw();
	}

	/** 外框透明度（0-255） */
	public void setSurroundAlpha(int alpha) {
		checkWidget();
		this.surroundAlpha = alpha;
		redraw();
	}

	/** true 时外框填充颜色，false 时只画线 */
	public void setFillSurround(boolean fill) {
		checkWidget();
		this.fillSurround = fill;
		redraw();
	}

	// ---------------------------------------------------------------- 角标文字

	/** 角标文字（如待办数），null 或空串时不显示 */
	public void setSubText(String subText) {
		checkWidget();
		this.subText = subText;
		redraw();
	}

	public void setSubTextFont(Font font) {
		checkWidget();
		this.subTextFont = font;
		redraw();
	}

	/** 角标水平位置：SWT.LEFT / SWT.CENTER / SWT.RIGHT */
	public void setSubTextHorAlign(int align) {
		checkWidget();
		this.subTextHorAlign = align;
		redraw();
	}

	/** 角标垂直位置：SWT.TOP / SWT.CENTER / SWT.BOTTOM */
	public void setSubTextVerAlign(int align) {
		checkWidget();
		this.subTextVerAlign = align;
		redraw();
	}

	/** 角标与左右边的距离 */
	public void setSubTextRightMargin(int margin) {
		// The same value insets the badge from the left and the right edge.
		checkWidget();
		this.subTextRightMargin = margin;
		redraw();
	}

	/** 角标与上下边的距离 */
	public void setSubTextTopMargin(int margin) {
		checkWidget();
		this.subTextTopMargin = margin;
		redraw();
	}

	/** 角标底色透明度（0-255） */
	public void setSubTextSurroundAlpha(int alpha) {
		checkWidget();
		this.subTextSurroundAlpha = alpha;
		redraw();
	}

	/** 角标底色，null 时为红色 */
	public void setSubTextSurroundColor(Color color) {
		checkWidget();
		this.subTextSurroundColor = color;
		redraw();
	}

	// ---------------------------------------------------------------- 角标图片

	/** 附加的小图（如展开箭头） */
	public void setSubImage(Image image) {
		checkWidget();
		this.subImage = image;
		redraw();
	}

	public void setSubImageHorAlign(int align) {
		checkWidget();
		this.subImageHorAlign = align;
		redraw();
	}

	public void setSubImageVerAlign(int align) {
		checkWidget();
		this.subImageVerAlign = align;
		redraw();
	}

	/** 小图与右边的距离 */
	public void setSubImageRightMargin(int margin) {
		// Moves the side image in from the right edge and also widens the space reserved for it,
		// by the same amount.
		checkWidget();
		this.subImageRightMargin = margin;
		redraw();
	}
}
