/*
 * Sets up an ImageButton with the image above the text inside a filled surround whose colour
 * changes when active. Whenever the image or the margin around it changes, updateArc sets the arc
 * to the surround's side length, which makes the rounded frame a circle.
 */
package com.gx.obe.common.widget.button;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 圆形图标按钮：图片在上、文字在下，图片外是一个皮肤色的圆（圆与图片的距离用 setSurroundMargin 设）
 */
public class RoundButton extends ImageButton {

	private int surroundMargin;

	public RoundButton(Composite parent, int style) {
		super(parent, style | SWT.BOTTOM | SWT.CENTER);
		setForeground(SWTResourceManager.getColor(80, 80, 80));
		setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
		setActiveSurroundColor(SWTResourceManager.getColor(255, 153, 0));
		setFillSurround(true);
		setGAP(8);
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		updateArc();
	}

	@Override
	public void setSurroundMargin(int margin) {
		super.setSurroundMargin(margin);
		// The margin is kept here because updateArc needs it to compute the arc.
		this.surroundMargin = margin;
		updateArc();
	}

	/** 图片外框的圆角直径等于外框的边长，外框即为圆 */
	private void updateArc() {
		Image image = getImage();
		if (image == null || image.isDisposed()) {
			return;
		}
		Rectangle bounds = image.getBounds();
		// Example: a 32x24 image with margin 4 gives an arc of 24+8=32.
		setArcWidth(Math.min(bounds.width, bounds.height) + surroundMargin * 2);
	}
}
