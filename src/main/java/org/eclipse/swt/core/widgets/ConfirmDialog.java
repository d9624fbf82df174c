/*
 * Builds a confirm box on EDialog: callers set the message, optional tips and buttons before
 * opening, then read getClickStatus after it closes. createDialogArea lays out an optional image,
 * the message, tips and one row of buttons from the list filled by addButton and addCancel. Each
 * button's mouse-up stores its status and closes the dialog, so closing another way leaves the
 * status null.
 */
package org.eclipse.swt.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.swtdesigner.SWTResourceManager;

/**
 * 确认框：消息、可选的提示行和调用方加的按钮（模态）。点一个按钮即关闭，getClickStatus 为该按钮的状态值；
 * 关闭窗口时为 null。addButton 为醒目的彩色按钮（默认皮肤蓝），addCancel 为普通按钮
 */
public class ConfirmDialog extends EDialog {

	/** 一个按钮 */
	private static class ButtonInfo {
		final String text;
		final String status;
		final Color color;
		/**
		 * When true the button keeps EButton's default look and color is not used.
		 */
		final boolean cancel;

		ButtonInfo(String text, String status, Color color, boolean cancel) {
			this.text = text;
			this.status = status;
			this.color = color;
			this.cancel = cancel;
		}
	}

	private final String message;
	private final Image image;
	private final List<ButtonInfo> buttons = new ArrayList<ButtonInfo>();
	private String tips;
	private Color tipsColor = SWTResourceManager.getColor(90, 100, 115);
	/**
	 * Null until a button is clicked.
	 */
	private String clickStatus;

	/**
	 * @param title 标题，为 null 时为“温馨提示”
	 * @param message 消息
	 * @param image 消息左边的图标，可为 null
	 */
	public ConfirmDialog(Shell parentShell, String title, String message, Image image) {
		super(parentShell);
		// A null message is shown as an empty label.
		this.message = message == null ? "" : message;
		this.image = image;
		setTitle(title == null ? "温馨提示" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// The second column exists only for the image.
		int columns = image != null ? 2 : 1;
		GridLayout gl_container = new GridLayout(columns, false);
		gl_container.marginWidth = 25;
		gl_container.marginHeight = 20;
		gl_container.verticalSpacing = 10;
		container.setLayout(gl_container);

		if (image != null) {
			Label imageLabel = new Label(container, SWT.NONE);
			// With tips the image spans two rows, so the tips line sits under the message beside
			// it.
			imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, tips != null && tips.length() > 0 ? 2 : 1));
			imageLabel.setImage(image);
		}

		Label messageLabel = new Label(container, SWT.WRAP);
		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_messageLabel.widthHint = 320;
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		messageLabel.setForeground(SWTResourceManager.getColor(51, 51, 51));
		messageLabel.setText(message);

		if (tips != null && tips.length() > 0) {
			Label tipsLabel = new Label(container, SWT.WRAP);
			GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_tipsLabel.widthHint = 320;
			tipsLabel.setLayoutData(gd_tipsLabel);
			tipsLabel.setForeground(tipsColor);
			tipsLabel.setText(tips);
		}

		Composite operateComposite = new Composite(container, SWT.NONE);
		// The button row spans all columns and is centered below everything else.
		operateComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, columns, 1));
		// One column per button puts them in a single row; max(1, ...) keeps a valid column count
		// when no button was added.
		GridLayout gl_operate = new GridLayout(Math.max(1, buttons.size()), false);
		gl_operate.marginTop = 10;
		gl_operate.horizontalSpacing = 15;
		operateComposite.setLayout(gl_operate);
		for (final ButtonInfo info : buttons) {
			EButton button = new EButton(operateComposite, SWT.NONE);
			button.setText(info.text);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
			// Each button is at least 90 wide, or its natural width if that is larger.
			data.widthHint = Math.max(90, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			button.setLayoutData(data);
			// Cancel buttons keep EButton's white look; others get the given or default blue with
			// white text.
			if (!info.cancel) {
				Color color = info.color != null ? info.color : SWTResourceManager.getColor(60, 138, 226);
				button.setBackground(color);
				button.setBorderColor(color);
				button.setForeground(SWTResourceManager.getColor(255, 255, 255));
				button.setActiveForeground(SWTResourceManager.getColor(255, 255, 255));
				button.setActiveBorderColor(SWTResourceManager.getColor(51, 51, 51));
			}
			button.addListener(SWT.MouseUp, e -> {
				// The status is stored before close so it is still readable after open returns.
				clickStatus = info.status;
				close();
			});
		}
		return container;
	}

	@Override
	protected Point getInitialSize() {
		// The shell is sized to its content instead of a fixed size.
		return getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	}

	/**
	 * 加一个按钮（皮肤蓝底白字）
	 * @param status 点它时 getClickStatus 的值
	 */
	public void addButton(String text, String status) {
		addButton(text, status, null);
	}

	/**
	 * 加一个按钮
	 * @param status 点它时 getClickStatus 的值
	 * @param color 按钮底色，为 null 时为皮肤蓝
	 */
	public void addButton(String text, String status, Color color) {
		buttons.add(new ButtonInfo(text, status, color, false));
	}

	/**
	 * 加取消按钮（普通样式）
	 * @param status 点它时 getClickStatus 的值
	 */
	public void addCancel(String text, String status) {
		buttons.add(new ButtonInfo(text, status, null, true));
	}

	/** 消息下面的提示行 */
	public void setTips(String tips) {
		// Tips and buttons are read only in createDialogArea, so they must be set before the
		// dialog opens.
		this.tips = tips;
	}

	public void setTipsColor(Color tipsColor) {
		this.tipsColor = tipsColor;
	}

	/** 所点按钮的状态值，关闭窗口时为 null */
	public String getClickStatus() {
		return clickStatus;
	}
}
