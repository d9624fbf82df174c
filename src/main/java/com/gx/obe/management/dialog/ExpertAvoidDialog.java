/*
 * Modal dialog that lets an expert withdraw (avoid) from reviewing the current project and records
 * why. createDialogArea builds a name label, a warning text, a reason box limited to 200
 * characters and confirm/close buttons, then calls init. init either shows the user's name or
 * disables confirm when no user was passed. Confirming needs a non-blank reason and a second
 * yes/no prompt before avoidReason and avoidYes are set and the shell closes. The outcome stays
 * readable through isAvoidYes and getAvoidReason after the shell is closed.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 专家避让dialog
 */
public class ExpertAvoidDialog extends EDialog {

	/**
	 * Input box for the reason; its trimmed text is copied to avoidReason only when the user
	 * confirms the avoidance.
	 */
	private Text revokeReasonText;// 专家避让原因
	
	private AuthUser user;// 避让用户

	/**
	 * Keeps its initial value unless the second confirmation prompt is accepted.
	 */
	private String avoidReason = "";// 避让原因

	private EButton revokeBtn;
	private ELabel memberName;
	/**
	 * Result flag; it becomes true only after both the non-blank reason check and the confirmation
	 * prompt pass.
	 */
	private boolean avoidYes = false;// 是否确认避让

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public ExpertAvoidDialog(Shell parentShell, AuthUser user) {
		super(parentShell);
		LogUtils.logClass(ExpertAvoidDialog.class);
		this.setTitle(Messages.Button_expertAvoid);
		this.user = user;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Zero margins and spacing let the separators, reason box and button bar span the full
		// dialog width.
		Composite top = (Composite) super.createDialogArea(parent);
		GridLayout gl_top = new GridLayout(1, false);
		gl_top.verticalSpacing = 0;
		gl_top.horizontalSpacing = 0;
		gl_top.marginHeight = 0;
		gl_top.marginWidth = 0;
		top.setLayout(gl_top);
		
		Composite container = new Composite(top, SWT.NONE);
		// Does not grab extra vertical space, so the header keeps its natural height and the
		// reason area below takes any extra height.
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginHeight = 10;
		gl_container.marginWidth = 10;
		container.setLayout(gl_container);
		{
			// Left blank here and filled by init once a user is known.
			memberName = new ELabel(container, SWT.WRAP);
			memberName.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
			memberName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			memberName.setText("");
		}
		{
			ELabel lblsbd = new ELabel(container, SWT.WRAP);
			lblsbd.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
			lblsbd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			lblsbd.setText("回避后将不能参与当前项目的任何评审工作，并请在下面输入要回避的原因。");
		}
		{
			// Added to top rather than container, so it sits outside the container's 10-pixel
			// margins.
			ESepator label = new ESepator(top, SWT.SEPARATOR | SWT.HORIZONTAL);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		}
		
		Composite composite = new Composite(top, SWT.NONE);
		FillLayout fl_composite = new FillLayout(SWT.HORIZONTAL);
		fl_composite.marginWidth = 2;
		composite.setLayout(fl_composite);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		// Gives the reason area a starting height of 80; it also grabs vertical space, so it grows
		// when the dialog is resized.
		gd_composite.heightHint = 80;
		composite.setLayoutData(gd_composite);
		{
			revokeReasonText = new Text(composite, SWT.WRAP | SWT.V_SCROLL);
			revokeReasonText.setTextLimit(200);
		}
		{
			ESepator label = new ESepator(top, SWT.SEPARATOR | SWT.HORIZONTAL);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			label.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		}
		
		Composite composite_1 = new Composite(top, SWT.NONE);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_1 = new GridLayout(2, false);
		composite_1.setLayout(gl_composite_1);
		{
			revokeBtn = new EButton(composite_1, SWT.NONE);
			// Acts on mouse release; confirmAction itself decides whether anything happens.
			revokeBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					confirmAction();
				}
			});
			GridData gd_revokeBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
			revokeBtn.setLayoutData(gd_revokeBtn);
			revokeBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
			revokeBtn.setText(Messages.Button_confirm);
		}
		{
			EButton cancel_btn = new EButton(composite_1, SWT.NONE);
			cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
			cancel_btn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					cancelAction();
				}
			});
			GridData gd_cancleBtn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			cancel_btn.setLayoutData(gd_cancleBtn);
			cancel_btn.setText(Messages.Button_close);
		}
		// Must run after the widgets exist, because init writes to memberName and revokeBtn.
		init();
		return container;
	}

	private void init() {
		// With no user, confirm stays disabled, so only the close button can end the dialog.
		if (user == null) {
			revokeBtn.setEnabled(false);
		} else {
			memberName.setText(Messages.FullName + "：" + ObjectUtils.getObjString(user.getUserName()));
		}
	}

	/**
	 * 确认按钮事件
	 */
	private void confirmAction() {
		// Checking the enabled state makes confirm a no-op when there is no user.
		if (revokeBtn.getEnabled()) {
			// A reason made only of spaces counts as empty: a warning is shown and the dialog
			// stays open for editing.
			if (revokeReasonText.getText().trim().length() <= 0) {
				MessageDialog.openWarning(getShell(), Messages.Dialog_warmTips, Messages.Tips_avoidReason);
				return;
			}
			// Declining this prompt still closes the dialog, with avoidYes false and avoidReason
			// unchanged.
			if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, Messages.Tips_expertAvoid, new String[] { Messages.Button_confirm, Messages.Button_cancel })) {
				avoidReason = revokeReasonText.getText().trim();
				avoidYes = true;
			} else {
				avoidYes = false;
			}
			getShell().close();
		}
	}
	
	/**
	 * 取消按钮事件
	 */
	private void cancelAction() {
		// Forces a negative result even if avoidYes was set earlier, for example through
		// setAvoidYes.
		avoidYes = false;
		getShell().close();
	}
	
	public boolean isAvoidYes() {
		return avoidYes;
	}

	public void setAvoidYes(boolean avoidYes) {
		this.avoidYes = avoidYes;
	}

	public String getAvoidReason() {
		return avoidReason;
	}

	/**
	 * Stores the value directly; a later confirmation overwrites it with the trimmed text from the
	 * reason box.
	 */
	public void setAvoidReason(String avoidReason) {
		this.avoidReason = avoidReason;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size in pixels, width 387 and height 253.
		return new Point(387, 253);
	}

}
