/*
 * Shows one large button per role and closes as soon as one is clicked, leaving that role for
 * getAuthRole to return; closing the window without a click leaves it null. roleList must not be
 * null, because createDialogArea loops over it directly.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.web.entity.auth.AuthRole;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择登录角色：账号有多个角色时，选择本次登录使用的角色
 */
public class SelectUserRoleTypeDialog extends EDialog {

	/** 可选的角色 */
	private List<AuthRole> roleList;

	/** 选中的角色，未选就关闭时为 null */
	private AuthRole authRole;

	public SelectUserRoleTypeDialog(Shell parentShell, List<AuthRole> roleList) {
		super(parentShell);
		this.roleList = roleList;
		setTitle("选择登录角色");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.marginWidth = 30;
		gl_content.marginHeight = 20;
		gl_content.verticalSpacing = 12;
		content.setLayout(gl_content);

		Label tipsLabel = new Label(content, SWT.WRAP);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		tipsLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		tipsLabel.setText("您的账号有多个角色，请选择本次登录的角色：");

		// Each listener captures its own final role, so each button selects the role whose name it
		// shows.
		for (final AuthRole role : roleList) {
			EButton roleButton = new EButton(content, SWT.NONE);
			ColorConstants.setSkinColors(roleButton);
			roleButton.setArcWidth(6);
			roleButton.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
			GridData gd_roleButton = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_roleButton.heightHint = 36;
			roleButton.setLayoutData(gd_roleButton);
			roleButton.setText(role.getRoleName());
			roleButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					selectRole(role);
				}
			});
		}
		return content;
	}

	/** 选中角色并关闭 */
	private void selectRole(AuthRole role) {
		authRole = role;
		getShell().close();
	}

	public AuthRole getAuthRole() {
		return authRole;
	}

	/**
	 * Width is fixed at 380 and height is computed from the content with no upper limit: each
	 * extra role adds a 36-pixel button plus 12 pixels of spacing.
	 */
	@Override
	protected Point getInitialSize() {
		//高度随角色个数
		return new Point(380, getShell().computeSize(380, SWT.DEFAULT, true).y);
	}
}
