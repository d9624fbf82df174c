/*
 * Shows a modal prompt with one bordered text box prefilled with an initial value. The OK action
 * stores the trimmed text and closes the window, and the caller reads the stored text afterward
 * through getInputValue.
 */
package com.gx.obe.common.widget.dialog;

import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.message.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 输入一个值的对话框：提示文字下一个输入框，“确定”后 getInputValue 为输入的值，关闭时为 null
 */
public class InputDialog extends EDialog {

	private String message;
	private String initValue;
	private String inputValue;
	private Text inputText;

	/**
	 * @param message 提示文字（也是标题）
	 * @param initValue 输入框的初始值
	 */
	public InputDialog(Shell parentShell, String message, String initValue) {
		super(parentShell);
		this.message = message;
		this.initValue = initValue;
		setTitle(message);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = DialogLayoutUtils.layoutContent((Composite) super.createDialogArea(parent));

		Composite composite = DialogLayoutUtils.createBodyComposite(container, 5);

		Label messageLabel = new Label(composite, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		messageLabel.setText(message + "：");

		inputText = createFormText(composite, SWT.BORDER, SWT.DEFAULT);
		inputText.setText(initValue == null ? "" : initValue);
		// Selecting the initial value lets the user replace it just by typing.
		inputText.selectAll();

		createBottomBar(container, Messages.Button_ok, "icons/btn/blue/save.png", this::okAction);
		return container;
	}

	/** 确定：记下输入的值并关闭 */
	private void okAction() {
		// Because of the trim, an entry of only spaces comes back as an empty string, not null.
		// The value stays null only when the dialog is closed without OK.
		inputValue = inputText.getText().trim();
		getShell().close();
	}

	/** 输入的值，未点“确定”时为 null */
	public String getInputValue() {
		return inputValue;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(360, 190);
	}
}
