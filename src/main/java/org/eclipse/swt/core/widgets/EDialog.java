/*
 * Gives a JFace Dialog a drawn frame: setShellStyle drops the system trim, createContents wraps
 * JFace's content in a one-pixel blue frame under a custom title bar, and createButtonBar returns
 * null so subclasses place their own buttons. Title and title-bar buttons are kept in fields that
 * may be set before or after the shell exists; setTitle and setOperator update the live widgets
 * when present. Protected static helpers build a right-aligned button row, form labels and text
 * fields, which createBottomBar combines with a separator and a close button.
 */
package org.eclipse.swt.core.widgets;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

/**
 * 自带标题栏的对话框：窗口无系统边框，顶部是皮肤色标题栏（标题文字、最小化/最大化/关闭按钮），
 * 拖动标题栏可移动窗口。下面是子类 createDialogArea 建的内容，没有 JFace 默认的按钮栏
 * （子类在内容里放自己的按钮）。
 */
public class EDialog extends Dialog {

	private static final Color TITLE_BG = SWTResourceManager.getColor(60, 138, 226);
	private static final Color WHITE = SWTResourceManager.getColor(255, 255, 255);

	private String title = "";
	/** 标题栏上的按钮：SWT.MIN、SWT.MAX、SWT.CLOSE 的组合 */
	private int operator = SWT.CLOSE;
	/**
	 * Only stored and returned here; this class never invokes it.
	 */
	private CallBack callBack;

	/**
	 * These widgets are null until createTitleBar runs, which setTitle and updateOperator check.
	 */
	private Label titleLabel;
	private ELabel minButton;
	private ELabel maxButton;
	private ELabel closeButton;

	public EDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * 窗口总是无系统边框（标题栏自绘），只保留传入样式中的模态设置
	 */
	@Override
	protected void setShellStyle(int newShellStyle) {
		// Example: APPLICATION_MODAL | DIALOG_TRIM becomes NO_TRIM | APPLICATION_MODAL.
		int modal = newShellStyle & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL);
		super.setShellStyle(SWT.NO_TRIM | modal);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createContents(Composite parent) {
		// 外框：皮肤色底，留 1 像素作边框
		Composite frame = new Composite(parent, SWT.NONE);
		frame.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		frame.setBackground(TITLE_BG);
		GridLayout frameLayout = new GridLayout(1, false);
		frameLayout.marginWidth = 1;
		frameLayout.marginHeight = 0;
		// With marginWidth 1 this leaves a blue border left, right and bottom; the title bar forms
		// the top edge.
		frameLayout.marginBottom = 1;
		frameLayout.verticalSpacing = 0;
		frame.setLayout(frameLayout);
		createTitleBar(frame);
		// 内容区：白底，放 JFace 的对话框内容
		Composite body = new Composite(frame, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		body.setBackground(WHITE);
		// Children without their own background show the white body.
		body.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridLayout bodyLayout = new GridLayout(1, false);
		bodyLayout.marginWidth = 0;
		bodyLayout.marginHeight = 0;
		body.setLayout(bodyLayout);
		// JFace builds the dialog area and (null) button bar inside body.
		super.createContents(body);
		// The frame is returned so JFace treats it as the dialog's contents.
		return frame;
	}

	private void createTitleBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bar.setBackground(TITLE_BG);
		bar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// Four columns: title, minimize, maximize and close.
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		bar.setLayout(layout);

		titleLabel = new Label(bar, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleLabel.setForeground(WHITE);
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		titleLabel.setText(title);

		minButton = createTitleButton(bar, "—", WHITE, 20);
		minButton.addListener(SWT.MouseUp, e -> getShell().setMinimized(true));
		maxButton = createTitleButton(bar, "□", WHITE, 20);
		maxButton.addListener(SWT.MouseUp, e -> toggleMaximized());
		closeButton = createTitleButton(bar, "×", SWTResourceManager.getColor(232, 17, 35), 100);
		closeButton.addListener(SWT.MouseUp, e -> getShell().close());
		// Applies an operator set before the widgets existed.
		updateOperator();

		// 拖动标题栏移动窗口，双击最大化
		SwtUtils.setMouseDragListener(bar);
		// The label covers most of the bar and takes its own mouse events, so it needs the drag
		// listener too.
		SwtUtils.setMouseDragListener(titleLabel);
		titleLabel.addListener(SWT.MouseDoubleClick, e -> {
			// Double-click maximizes only when SWT.MAX is in the operator bits.
			if ((operator & SWT.MAX) != 0) {
				toggleMaximized();
			}
		});
	}

	private ELabel createTitleButton(Composite bar, String text, Color activeColor, int alpha) {
		ELabel button = new ELabel(bar, SWT.CENTER);
		GridData data = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		data.widthHint = 40;
		data.heightHint = 32;
		button.setLayoutData(data);
		button.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		button.setForeground(WHITE);
		button.setText(text);
		button.setActiveColor(activeColor);
		button.setAlpha(alpha);
		button.setFillGradient(false);
		return button;
	}

	private void toggleMaximized() {
		Shell shell = getShell();
		shell.setMaximized(!shell.getMaximized());
	}

	private void updateOperator() {
		// Before the title bar exists nothing is shown; createTitleBar calls this again.
		if (closeButton == null || closeButton.isDisposed()) {
			return;
		}
		// setControlVisible also excludes hidden buttons from the grid, so the remaining ones stay
		// right-aligned.
		WidgetUtils.setControlVisible(minButton, (operator & SWT.MIN) != 0);
		WidgetUtils.setControlVisible(maxButton, (operator & SWT.MAX) != 0);
		WidgetUtils.setControlVisible(closeButton, (operator & SWT.CLOSE) != 0);
	}

	/**
	 * 按钮栏：靠右放在单列的父容器中，columns 列等宽，四周留白 marginWidth、marginHeight。
	 * 按钮用 createOperateButton 加入
	 */
	protected static Composite createOperateComposite(Composite parent, int columns, int marginWidth, int marginHeight) {
		Composite operateComposite = new Composite(parent, SWT.NONE);
		// Grabs the free width but aligns right, pushing the buttons to the right edge.
		operateComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// Equal-width columns give all buttons the same cell width.
		GridLayout layout = new GridLayout(columns, true);
		layout.marginWidth = marginWidth;
		layout.marginHeight = marginHeight;
		operateComposite.setLayout(layout);
		return operateComposite;
	}

	/**
	 * 操作按钮：宽 width（放在不拉伸的列中），鼠标抬起时执行 action
	 */
	protected static EButton createOperateButton(Composite parent, String text, int width, Runnable action) {
		EButton button = new EButton(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		data.widthHint = width;
		button.setLayoutData(data);
		button.setText(text);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Runs on mouse-up of any mouse button.
				action.run();
			}
		});
		return button;
	}

	/** 对话框的底部（见下）：操作按钮和“关闭” */
	protected void createBottomBar(Composite content, String text, String image, Runnable action) {
		// Defaults to a "关闭" close button with its icon.
		createBottomBar(content, text, image, action, "关闭", "icons/btn/blue/close.png");
	}

	/**
	 * 对话框的底部：内容区（单列）中占满宽度的浅色分隔线，其下靠右的按钮栏（createOperateComposite），
	 * 依次是操作按钮和关闭对话框的按钮，都宽 90，图标为 com.gx.obe.common.icons 中的路径
	 */
	protected void createBottomBar(Composite content, String text, String image, Runnable action, String closeText,
			String closeImage) {
		ESepator separator = new ESepator(content, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Two columns match the action and close buttons.
		Composite operateComposite = createOperateComposite(content, 2, 5, 5);
		EButton operateButton = createOperateButton(operateComposite, text, 90, action);
		operateButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", image));
		// The close button closes the shell, which ends the dialog.
		EButton closeButton = createOperateButton(operateComposite, closeText, 90, () -> getShell().close());
		closeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", closeImage));
	}

	/** 表单一行的名称：靠右的标签 */
	protected static Label createFormLabel(Composite form, String name) {
		Label label = new Label(form, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(name);
		return label;
	}

	/** 表单一行的输入框：占满本列的文本框，宽 width（SWT.DEFAULT 时按内容） */
	protected static Text createFormText(Composite form, int style, int width) {
		Text text = new Text(form, style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// SWT.DEFAULT gives no width hint, so the text's preferred width is used.
		data.widthHint = width;
		text.setLayoutData(data);
		return text;
	}

	/** 不要 JFace 默认的确定/取消按钮栏 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// Subclasses therefore put their buttons in createDialogArea, e.g. through
		// createBottomBar.
		return null;
	}

	/** 标题（窗口打开后设置也会更新标题栏） */
	public void setTitle(String title) {
		this.title = title == null ? "" : title;
		// The shell is null before the dialog is created, so the title is then only stored for
		// configureShell and createTitleBar.
		Shell shell = getShell();
		if (shell != null && !shell.isDisposed()) {
			shell.setText(this.title);
		}
		if (titleLabel != null && !titleLabel.isDisposed()) {
			titleLabel.setText(this.title);
			// The label's width changes with the text, so the title bar is laid out again.
			titleLabel.requestLayout();
		}
	}

	/**
	 * 标题栏上显示哪些按钮：SWT.MIN、SWT.MAX、SWT.CLOSE 的组合（默认只有关闭）
	 */
	public void setOperator(int operator) {
		this.operator = operator;
		// Takes effect at once if the title bar exists, otherwise when it is created.
		updateOperator();
	}

	/** 对话框完成后通知调用方的回调 */
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public CallBack getCallBack() {
		return callBack;
	}
}
