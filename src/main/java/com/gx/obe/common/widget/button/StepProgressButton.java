/*
 * Sets up an ImageButton as a rounded block with white text whose background colour stands for a
 * step state. The four shared colour constants are there for callers to pass to setBackground.
 */
package com.gx.obe.common.widget.button;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * 评标步骤的进度块：白字的圆角色块，底色表示步骤的状态（已完成、进行中、未开始、已退回）
 */
public class StepProgressButton extends ImageButton {

	/** 已完成 */
	public static final Color COMPLATE_COLOR = SWTResourceManager.getColor(72, 152, 21);
	/** 进行中 */
	public static final Color IN_PROGRESS_COLOR = SWTResourceManager.getColor(60, 138, 226);
	/** 未开始 */
	public static final Color NO_START_COLOR = SWTResourceManager.getColor(180, 186, 194);
	/** 已退回（重新授权） */
	public static final Color RE_AUTHORIZATION_COLOR = SWTResourceManager.getColor(255, 153, 0);

	public StepProgressButton(Composite parent, int style) {
		super(parent, style | SWT.CENTER);
		setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// The block starts in the not-started colour until a caller sets another state colour.
		setBackground(NO_START_COLOR);
		setArcWidth(6);
		setMargins(8, 4, 8, 4);
	}
}
