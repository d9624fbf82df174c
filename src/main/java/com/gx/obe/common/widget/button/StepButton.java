/*
 * Sets up an ImageButton as a step node, with the image above wrapping text, a filled surround
 * that takes the selection colour when active, and a small sub-text font and surround colour for
 * its corner marker.
 */
package com.gx.obe.common.widget.button;

import com.gx.obe.ColorConstants;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.widgets.Composite;

/**
 * 评标步骤的节点：上面是步骤类型的图标（带外框），下面是步骤名称（自动换行），
 * 右上角的角标是步骤的状态（未开始、进行中、已完成、已退回），选中的节点外框为深色
 */
public class StepButton extends ImageButton {

	public StepButton(Composite parent, int style) {
		// The WRAP style lets long step names break over several lines.
		super(parent, style | SWT.BOTTOM | SWT.CENTER | SWT.WRAP);
		setForeground(ColorConstants.FONT_BLACK_COLOR);
		setSelectionForeground(ColorConstants.SKIN_SELECTION_BG);
		setSurroundColor(ColorConstants.SKIN_BG);
		setActiveSurroundColor(ColorConstants.SKIN_SELECTION_BG);
		setFillSurround(true);
		setTopMargin(14);
		setSubTextFont(SWTResourceManager.getFont("微软雅黑", 8, SWT.NORMAL));
		setSubTextSurroundColor(ColorConstants.SKIN_BG);
	}
}
