/*
 * Modal window with no native frame, opened over a parent window. A blue title bar with a close
 * button can drag the window, and a white content area is filled by the caller through
 * getParentComposite. The title shows the tender number and name, and the window covers the
 * central 80% of the parent.
 */
package com.gx.obe.common.shell;

import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 会审室中打开的窗口：蓝色标题栏写项目（标段）名称，右上角关闭，下面是调用方放入内容的容器（getParentComposite）。
 * 窗口盖住会审室的大部分，居中
 */
public class MeetingRoomOpenShell extends Shell {

	private Composite parentComposite;

	public MeetingRoomOpenShell(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		// NO_TRIM removes the native title bar, so the title bar, close button and dragging below
		// are built by hand; APPLICATION_MODAL blocks input to the other windows while this one is
		// open.
		super(parentShell, SWT.NO_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout(1, false);
		// The 1-pixel margin lets the blue shell background show around the children as a border.
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		setBackground(SWTResourceManager.getColor(60, 138, 226));

		Composite titleBar = new Composite(this, SWT.NONE);
		titleBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleBar.setBackground(SWTResourceManager.getColor(60, 138, 226));
		// INHERIT_DEFAULT lets the label and close button show the blue bar behind them.
		titleBar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout gl_titleBar = new GridLayout(2, false);
		gl_titleBar.marginWidth = 0;
		gl_titleBar.marginLeft = 10;
		gl_titleBar.marginHeight = 0;
		titleBar.setLayout(gl_titleBar);

		Label titleLabel = new Label(titleBar, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleLabel.setForeground(SWTResourceManager.getColor(255, 255, 255));
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		if (tenderProjectEntity != null) {
			// With number "T01" and name "X" the label reads "[T01]X"; a null number leaves just
			// the name. The shell text gets only the name. A null entity leaves both empty.
			String tenderNo = tenderProjectEntity.getTenderNo() == null ? "" : "[" + tenderProjectEntity.getTenderNo() + "]";
			titleLabel.setText(tenderNo + tenderProjectEntity.getTenderName());
			setText(tenderProjectEntity.getTenderName());
		}

		ELabel closeButton = new ELabel(titleBar, SWT.CENTER);
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		gd_closeButton.widthHint = 40;
		gd_closeButton.heightHint = 32;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		closeButton.setForeground(SWTResourceManager.getColor(255, 255, 255));
		closeButton.setText("×");
		closeButton.setActiveColor(SWTResourceManager.getColor(232, 17, 35));
		closeButton.setFillGradient(false);
		// Closes on mouse release over the button.
		closeButton.addListener(SWT.MouseUp, e -> close());

		// Both the bar and the label get drag handling, because the label covers most of the bar.
		SwtUtils.setMouseDragListener(titleBar);
		SwtUtils.setMouseDragListener(titleLabel);

		parentComposite = new Composite(this, SWT.NONE);
		parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		parentComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		parentComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// FillLayout makes the caller's single child fill the whole content area.
		parentComposite.setLayout(new FillLayout());

		// 盖住会审室的 80%，居中
		Rectangle parentBounds = parentShell.getBounds();
		// For a 1000x800 parent at (0,0) the window is 800x640 at (100,80).
		int width = parentBounds.width * 4 / 5;
		int height = parentBounds.height * 4 / 5;
		setBounds(parentBounds.x + (parentBounds.width - width) / 2, parentBounds.y + (parentBounds.height - height) / 2,
				width, height);
	}

	/** 放入内容的容器 */
	public Composite getParentComposite() {
		return parentComposite;
	}

	/**
	 * Left empty so SWT allows Shell to be subclassed.
	 */
	@Override
	protected void checkSubclass() {
	}
}
