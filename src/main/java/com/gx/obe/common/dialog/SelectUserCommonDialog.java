/*
 * Lists candidate users in a grid and lets one be picked by double-click or the confirm button;
 * the choice is read afterwards through getSelectUser. createDialogArea builds the columns in a
 * fixed order and calls refreshUserGrid last. refreshUserGrid adds one row per user, stores each
 * AuthUser on its row under the key "user", and preselects the row whose ID matches userId.
 * confirmAction takes the stored user from the first selected row, sets selectUser and closes the
 * shell, while cancel or closing the window leaves selectUser null.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.auth.AuthUser;
import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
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
 * 选择已有用户：新增人员（专家、工作人员、监督人员）时，系统中已有同名用户，从中选一个使用。
 * 选中一行后点“确定”（或双击一行）即选定并关闭，getSelectUser 为所选用户；取消或关闭时为 null
 */
public class SelectUserCommonDialog extends EDialog {

	/** 打开时选中的用户（正在编辑的人员对应的用户），可为 null */
	private String userId;
	/** 可选的用户 */
	private List<AuthUser> userList;
	/** 选定的用户 */
	private AuthUser selectUser;

	/**
	 * Filled by refreshUserGrid and read by confirmAction, which relies on each row carrying its
	 * AuthUser under the key "user".
	 */
	private Grid grid;

	/**
	 * @param userId 打开时选中的用户 ID，可为 null
	 * @param userList 可选的用户
	 */
	public SelectUserCommonDialog(Shell parentShell, String userId, List<AuthUser> userList) {
		super(parentShell);
		this.userId = userId;
		this.userList = userList;
		setTitle("选择用户");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(content);

		Composite composite = new Composite(content, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 15;
		gl_composite.marginHeight = 10;
		composite.setLayout(gl_composite);

		Label tipsLabel = new Label(composite, SWT.WRAP);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("系统中已有以下同名用户，请选择要使用的用户：");

		grid = new Grid(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grid.setHeaderVisible(true);
		grid.setItemHeight(Constants.ROW_HIGHT);
		// The column order must match the text indices 0 to 5 used in refreshUserGrid.
		createColumn(Messages.FullName, 90);
		createColumn(Messages.Account, 100);
		createColumn(Messages.Gender, 50);
		createColumn(Messages.IDCard, 160);
		createColumn(Messages.LinkerTel, 110);
		createColumn(Messages.WorkCompany, 160);
		// A double-click anywhere in the grid runs confirmAction, which asks for a selection when
		// no row is selected.
		grid.addListener(SWT.MouseDoubleClick, e -> confirmAction());

		DialogLayoutUtils.createSeparator(content);

		Composite operateComposite = new Composite(content, SWT.NONE);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		operateComposite.setLayout(new GridLayout(2, false));

		EButton confirmBtn = new EButton(operateComposite, SWT.NONE);
		GridData gd_confirmBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_confirmBtn.widthHint = 90;
		confirmBtn.setLayoutData(gd_confirmBtn);
		confirmBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		confirmBtn.setText(Messages.Button_confirm);
		confirmBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				confirmAction();
			}
		});

		EButton cancelBtn = new EButton(operateComposite, SWT.NONE);
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 90;
		cancelBtn.setLayoutData(gd_cancelBtn);
		cancelBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancelBtn.setText(Messages.Button_cancel);
		cancelBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});

		// Rows are added after the columns exist, because setText by index needs the matching
		// column.
		refreshUserGrid();
		return content;
	}

	private void createColumn(String text, int width) {
		GridColumn column = new GridColumn(grid, SWT.NONE);
		column.setText(text);
		column.setWidth(width);
	}

	/** 列出可选的用户，选中 userId 对应的用户 */
	private void refreshUserGrid() {
		// A null list leaves the grid empty; confirming then only shows the select prompt.
		if (userList == null) {
			return;
		}
		for (AuthUser user : userList) {
			GridItem item = new GridItem(grid, SWT.NONE);
			item.setData("user", user);
			item.setText(0, ObjectUtils.getObjString(user.getUserName()));
			item.setText(1, ObjectUtils.getObjString(user.getUserAccount()));
			// Only the gender codes "1" and "0" are mapped; any other value, including null, shows
			// an empty cell.
			item.setText(2, "1".equals(user.getGender()) ? Messages.Male : "0".equals(user.getGender()) ? Messages.Female : "");
			item.setText(3, ObjectUtils.getObjString(user.getUserIdcard()));
			item.setText(4, ObjectUtils.getObjString(user.getPhone()));
			item.setText(5, ObjectUtils.getObjString(user.getCompany()));
			// setSelection replaces the selection, so if several rows share the ID the last one
			// stays selected.
			if (userId != null && userId.equals(user.getId())) {
				grid.setSelection(new GridItem[] { item });
			}
		}
	}

	/** 选定所选的用户并关闭 */
	private void confirmAction() {
		// Only the first selected row is used.
		GridItem[] selection = grid.getSelection();
		if (selection.length == 0) {
			MessageDialog.openShortMessage("请选择一个用户！");
			return;
		}
		selectUser = (AuthUser) selection[0].getData("user");
		getShell().close();
	}

	/** 选定的用户，取消或关闭时为 null */
	public AuthUser getSelectUser() {
		return selectUser;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(720, 380);
	}
}
