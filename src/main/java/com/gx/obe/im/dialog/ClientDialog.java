/*
 * Builds a resizable contact window: a tree lists the other users and the current user's groups,
 * and activating an entry opens a chat. The constructor builds the widgets first and then fills
 * the tree, so loadContacts depends on tree already being set. Each child item stores its id under
 * a data key that names its kind. openChatAction reads that key to choose between a user chat and
 * a group chat through IMClientAdapter. open positions the window only the first time; later calls
 * just restore it and bring it forward.
 */
package com.gx.obe.im.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.service.UserService;
import com.swtdesigner.SWTResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import im.IMClientAdapter;
import im.entity.Group;
import im.server.GroupService;

/**
 * 即时通讯的联系人窗口：评标管理端的用户与所在的群，双击打开会话
 */
public class ClientDialog extends Shell {

	/** 树节点数据：用户 */
	private static final String TYPE_USER = "USER";

	/** 树节点数据：群 */
	private static final String TYPE_GROUP = "GROUP";

	private final UserService userService = new UserService();

	private final GroupService groupService = new GroupService();

	private Tree tree;

	/**
	 * Set to true after the first open has placed the window, so later opens keep wherever the
	 * user moved it.
	 */
	private boolean located;

	public ClientDialog(Shell parentShell) {
		super(parentShell, SWT.SHELL_TRIM);
		// Must run before loadContacts, because it creates the tree that loadContacts fills.
		createContents();
		loadContacts();
	}

	private void createContents() {
		setText("即时通讯");
		setSize(300, 560);
		setMinimumSize(240, 320);
		CLabel userLabel = layoutWithTitleBar(this);
		// Shows the logged-in user's name, so Constants.USER must already be set when the dialog
		// is built.
		userLabel.setText(Constants.USER.getUserName());

		tree = new Tree(this, SWT.SINGLE | SWT.V_SCROLL);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tree.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		tree.setForeground(ColorConstants.FONT_BLACK_COLOR);
		// DefaultSelection fires on a double-click or on Enter, and event.item can be null;
		// openChatAction handles that case.
		tree.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				openChatAction((TreeItem) event.item);
			}
		});

		Label tipsLabel = new Label(this, SWT.NONE);
		GridData gd_tipsLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_tipsLabel.horizontalIndent = 8;
		tipsLabel.setLayoutData(gd_tipsLabel);
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("双击联系人或群开始聊天");
	}

	/**
	 * 即时通讯窗口（联系人窗口、聊天窗口）的共同外观：浅色底、无边距的单列布局，顶部是皮肤色的标题条
	 * 
	 * @return 标题条，文字由调用方设置
	 */
	static CLabel layoutWithTitleBar(Shell shell) {
		shell.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		gl_shell.verticalSpacing = 0;
		shell.setLayout(gl_shell);

		CLabel titleLabel = new CLabel(shell, SWT.NONE);
		titleLabel.setMargins(12, 8, 12, 8);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setBackground(ColorConstants.SKIN_BG);
		titleLabel.setForeground(ColorConstants.SKIN_FOREGROUND);
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		return titleLabel;
	}

	/**
	 * 联系人：评标管理端的其他用户；群：当前用户所在的群
	 */
	private void loadContacts() {
		// Root items carry no data under either key, so activating a root does nothing in
		// openChatAction.
		TreeItem userRoot = new TreeItem(tree, SWT.NONE);
		userRoot.setText("联系人");
		List<AuthUser> userList = userService.getUserListByUserName("00", null);
		for (AuthUser user : userList) {
			// Skips the logged-in user by comparing ids, so nobody can open a chat with
			// themselves.
			if (user.getId().equals(Constants.USER.getId())) {
				continue;
			}
			TreeItem item = new TreeItem(userRoot, SWT.NONE);
			item.setText(user.getUserName() + "（" + user.getUserAccount() + "）");
			item.setData(TYPE_USER, user.getId());
		}
		// The count is taken after filtering: for example, 5 users returned including oneself
		// gives "联系人（4）".
		userRoot.setText("联系人（" + userRoot.getItemCount() + "）");
		userRoot.setExpanded(true);

		TreeItem groupRoot = new TreeItem(tree, SWT.NONE);
		List<Group> groupList = groupService.getGroupListByUserId(Constants.USER.getId());
		for (Group group : groupList) {
			TreeItem item = new TreeItem(groupRoot, SWT.NONE);
			// The label shows the member count, taken as the size of the group's member id list.
			item.setText(group.getGroupName() + "（" + group.getMemberIds().size() + " 人）");
			item.setData(TYPE_GROUP, group.getId());
		}
		groupRoot.setText("群组（" + groupRoot.getItemCount() + "）");
		groupRoot.setExpanded(true);
	}

	/**
	 * 打开与所选用户或群的会话
	 */
	private void openChatAction(TreeItem item) {
		if (item == null) {
			return;
		}
		// The user key is checked first; an item carries only one of the two keys, as set in
		// loadContacts.
		if (item.getData(TYPE_USER) != null) {
			IMClientAdapter.getInstance().openWindow((String) item.getData(TYPE_USER));
		} else if (item.getData(TYPE_GROUP) != null) {
			IMClientAdapter.getInstance().openGroupWindow((String) item.getData(TYPE_GROUP));
		}
	}

	/**
	 * 打开窗口（第一次放在屏幕右侧），已打开时提到前面
	 */
	@Override
	public void open() {
		if (!located) {
			Rectangle screen = getDisplay().getPrimaryMonitor().getClientArea();
			Rectangle bounds = getBounds();
			// Places the window 40 px from the right edge of the primary monitor's client area,
			// centred vertically. For example, a 1920x1040 area at 0,0 with a 300x560 window gives
			// x=1580 and y=240.
			setLocation(screen.x + screen.width - bounds.width - 40, screen.y + (screen.height - bounds.height) / 2);
			located = true;
		}
		// Restores a minimized window so that reopening from the menu makes it visible again.
		setMinimized(false);
		super.open();
	}

	/**
	 * Left empty so that subclassing Shell is allowed; SWT's default check throws for subclasses
	 * outside its own packages.
	 */
	@Override
	protected void checkSubclass() {
	}
}
