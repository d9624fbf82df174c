/*
 * Two-stage popup for the project list's "more operations". It first lists operations, each item's
 * type being an operation key. Add and import close the popup and notify the listener. Any other
 * operation reuses the same popup: the items are replaced by the user's projects that pass
 * canOperate for it, and op is set. A click then has an item type holding a tender id, which
 * operate turns into a listener call. Items sit in SelectShell's item area, moved under a title
 * into a vertical ScrolledComposite that resize caps at MAX_LIST_HEIGHT. Listener calls are posted
 * with asyncExec so they run after the popup has closed.
 */
package com.gx.obe.common.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.listener.ProjectOpListener;
import com.gx.obe.management.shell.SelectShell;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderProjectVo;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 我的项目的“更多操作”弹出框（SelectShell，项的 type 为操作）：新建项目、导入项目；新建标段、标记为已结束、标记为进行中、删除项目先选项目：
 * 点这几项时弹出框改为列出可做该操作的项目（项的 type 为项目 id，条件同项目列表的行），点项目即交给 ProjectOpListener。
 * 各项受菜单功能权限控制（ADD_PROJECT、IMPORT_PROJECT、CREATE_PACKAGE、ARCHIVE，删除须 DELETE_PROJECT 为 01），
 * 评标监察员没有标记和删除。
 */
public class ProjectOpListShell extends SelectShell {

	/** 最小宽度 */
	private static final int MIN_WIDTH = 180;

	/** 项目列表的最大高度，超出时滚动 */
	private static final int MAX_LIST_HEIGHT = 360;

	/** 新建项目 */
	private static final String OP_ADD_PROJECT = "ADD_PROJECT";
	/** 导入项目 */
	private static final String OP_IMPORT = "IMPORT_PROJECT";
	/** 新建标段：交易平台全流程的项目不能加标段 */
	private static final String OP_ADD_PACKAGE = "ADD_PACKAGE";
	/** 标记为已结束：进行中且评标已完成（分标段的项目为所有标段都已评完） */
	private static final String OP_FINISH = "FINISH";
	/** 标记为进行中：已结束的 */
	private static final String OP_REOPEN = "REOPEN";
	/** 删除：未开标（分标段的项目为没有已开标的标段） */
	private static final String OP_DELETE = "DELETE";

	/**
	 * Registers menu items against function codes and refreshes their state after all items are
	 * added.
	 */
	private MenuFunctionUtils menuFunctionUtils;

	/**
	 * May be null until addProjectOpListener is called; notifyListener then does nothing.
	 */
	private ProjectOpListener listener;

	private TenderProjectService tenderProjectService = new TenderProjectService();

	/**
	 * Shows "more operations" first, then the chosen operation's title.
	 */
	private CLabel titleLabel;

	/** SelectShell 放项的区域，移入可滚动的 scrolledComposite */
	private Composite itemComposite;

	private ScrolledComposite scrolledComposite;

	/** 正在选项目的操作；为 null 时列的是操作 */
	private String op;

	/**
	 * @param parent 父窗口
	 * @param menuFunctionUtils 项目列表的菜单功能权限
	 */
	public ProjectOpListShell(Shell parent, MenuFunctionUtils menuFunctionUtils) {
		super(parent);
		LogUtils.logClass(ProjectOpListShell.class);
		this.menuFunctionUtils = menuFunctionUtils;

		//SelectShell 没有标题和滚动：标题放在项的区域之上，项的区域放进滚动框
		itemComposite = (Composite) getChildren()[0];
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.verticalSpacing = 0;
		// Replaces SelectShell's layout with one column whose 1-pixel margin frames the title and
		// scroller.
		setLayout(gridLayout);
		setMinimumSize(MIN_WIDTH, 0);
		titleLabel = new CLabel(this, SWT.LEFT);
		titleLabel.setForeground(ColorConstants.SKIN_FOREGROUND);
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		titleLabel.setMargins(5, 6, 10, 6);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setText(Messages.Button_moreOperate);
		// The title is created after the item area, so it is moved above it to appear first in the
		// grid.
		titleLabel.moveAbove(itemComposite);
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Reparenting moves the existing item area, with its items, into the scroller.
		itemComposite.setParent(scrolledComposite);
		scrolledComposite.setContent(itemComposite);

		// The same type string means different things per stage: with op set it is a tender id,
		// otherwise an operation key.
		addSelectListener(type -> {
			if (op != null) {
				close();
				operate(type, op);
			} else if (OP_ADD_PROJECT.equals(type) || OP_IMPORT.equals(type)) {
				close();
				notifyListener(OP_ADD_PROJECT.equals(type) ? () -> listener.addNewProject() : () -> listener.importProject());
			} else {
				listProject(type);
			}
		});
		createOperateItems();
		resize();
	}

	/**
	 * 项目操作的监听（项目列表）
	 */
	public void addProjectOpListener(ProjectOpListener listener) {
		this.listener = listener;
	}

	/**
	 * 操作项
	 */
	private void createOperateItems() {
		addOperateItem(MessageFormat.format(Messages.Title_create, "项目"), OP_ADD_PROJECT, "icons/btn/blue/add.png", "ADD_PROJECT");
		addOperateItem("导入项目", OP_IMPORT, "icons/btn/blue/import.png", "IMPORT_PROJECT");
		// Evaluation monitors get only add and import.
		if (!"EVALUATION_MONITOR".equals(Constants.USER.getUserType())) {
			addOperateItem(title(OP_ADD_PACKAGE) + "  ›", OP_ADD_PACKAGE, "icons/btn/blue/add_sub.png", "CREATE_PACKAGE");
			addOperateItem(title(OP_FINISH) + "  ›", OP_FINISH, "icons/btn/blue/submit.png", "ARCHIVE");
			addOperateItem(title(OP_REOPEN) + "  ›", OP_REOPEN, "icons/btn/blue/reStart.png", "ARCHIVE");
			//删除须明确允许（同项目列表的行）
			if ("01".equals(menuFunctionUtils.getAuthority("DELETE_PROJECT"))) {
				addOperateItem(title(OP_DELETE) + "  ›", OP_DELETE, "icons/btn/blue/delete.png", null);
			}
		}
		// Runs once, after every item has been registered.
		menuFunctionUtils.refreshFunctionAuthority();
	}

	/** 加一个操作项，受功能代码 functionCode 控制（为 null 时不受控制） */
	private void addOperateItem(String text, String type, String image, String functionCode) {
		addItem(text, type, ResourceManager.getPluginImage("com.gx.obe.common.icons", image));
		// addItem appends, so the last child is the item just added.
		Control[] items = itemComposite.getChildren();
		if (functionCode != null) {
			menuFunctionUtils.addFunction(items[items.length - 1], functionCode);
		}
	}

	/** 先选项目的操作的名称（项和项目列表的标题） */
	private static String title(String op) {
		// Any key other than the three cases, including OP_DELETE, gets the delete title.
		switch (op) {
		case OP_ADD_PACKAGE:
			return MessageFormat.format(Messages.Title_create, Messages.Package);
		case OP_FINISH:
			return Messages.MarkAsClosed;
		case OP_REOPEN:
			return Messages.MarkAsInProgress;
		default:
			return "删除项目";
		}
	}

	/**
	 * 项目能否做该操作（条件同项目列表的行 TenderProjectItemComposite）
	 */
	private static boolean canOperate(TenderProjectVo tenderProject, String op) {
		// For a packaged project ("01") counts over its packages decide; for other projects,
		// status codes. E.g. finish with childCount 3 and evaluation count 3 is evaluated, while
		// childCount 0 never is.
		boolean isPack = "01".equals(tenderProject.getIsPack());
		switch (op) {
		case OP_ADD_PACKAGE:
			return !"02".equals(tenderProject.getRemoteStatus());
		case OP_FINISH:
			boolean evaluated = isPack
					? tenderProject.getChildCount() > 0 && tenderProject.getEvaluationComplateCount() >= tenderProject.getChildCount()
					: "02".equals(tenderProject.getComplateStatus());
			return "01".equals(tenderProject.getUseStatus()) && evaluated;
		case OP_REOPEN:
			return "05".equals(tenderProject.getUseStatus());
		case OP_DELETE:
			// A packaged project can be deleted unless it has packages and at least one is opened;
			// a plain one unless its bid opening status is "02".
			return isPack
					? !(tenderProject.getOpeningComplateCount() > 0 && tenderProject.getChildCount() > 0)
					: !"02".equals(tenderProject.getBidOpeningStatus());
		default:
			return false;
		}
	}

	/**
	 * 弹出框改为列出可做该操作的我的项目（项的 type 为项目 id），点一个即做该操作
	 */
	private void listProject(String op) {
		this.op = op;
		// Old items are disposed before the project items go into the same area.
		for (Control control : itemComposite.getChildren()) {
			control.dispose();
		}
		titleLabel.setText(title(op));
		// Page 1 with size Integer.MAX_VALUE fetches all of the user's projects in one call.
		for (TenderProjectVo tenderProject : tenderProjectService.getMyProjectPageList(Constants.USER.getId(), null, null, null, null, 1, Integer.MAX_VALUE).getRecords()) {
			if (canOperate(tenderProject, op)) {
				addItem("[" + tenderProject.getTenderNo() + "]" + tenderProject.getTenderName(), tenderProject.getTenderId(), null);
			}
		}
		// With no matching project, a 48-pixel-high hint replaces the list.
		if (itemComposite.getChildren().length == 0) {
			CLabel emptyLabel = new CLabel(itemComposite, SWT.CENTER);
			emptyLabel.setText("没有可" + title(op) + "的项目");
			emptyLabel.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
			emptyLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			emptyLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			GridData gd_emptyLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_emptyLabel.heightHint = 48;
			emptyLabel.setLayoutData(gd_emptyLabel);
		}
		resize();
		// The size changed, so the location is refitted through SwtUtils.getFittingPoint from the
		// new size.
		setLocation(SwtUtils.getFittingPoint(getLocation(), getSize()));
	}

	/** 对选中的项目做该操作 */
	private void operate(String tenderId, String op) {
		// Reloads the full entity by id; if it is no longer found, nothing happens.
		final TenderProjectEntity tenderProject = tenderProjectService.getById(tenderId);
		if (tenderProject == null) {
			return;
		}
		switch (op) {
		case OP_ADD_PACKAGE:
			notifyListener(() -> listener.addPackage(tenderProject));
			break;
		case OP_FINISH:
		// Finish and reopen both go to archiveProject.
		case OP_REOPEN:
			notifyListener(() -> listener.archiveProject(tenderProject));
			break;
		case OP_DELETE:
			notifyListener(() -> listener.deleteProject(tenderProject));
			break;
		default:
			break;
		}
	}

	/**
	 * 弹出框关闭后再通知监听（操作会弹出对话框）
	 */
	private void notifyListener(final Runnable runnable) {
		if (listener != null) {
			// Posting the call lets close finish first, so any dialog the listener opens is not
			// shown over this popup.
			Display.getDefault().asyncExec(runnable);
		}
	}

	/** 按项定大小：项的区域最高 MAX_LIST_HEIGHT，超出时滚动；宽度至少 MIN_WIDTH */
	private void resize() {
		// The list's natural size drives the scroller's minimum content size, so scrolling starts
		// only past that size.
		Point listSize = itemComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		scrolledComposite.setMinSize(listSize);
		GridData gd_scrolledComposite = (GridData) scrolledComposite.getLayoutData();
		gd_scrolledComposite.heightHint = Math.min(listSize.y, MAX_LIST_HEIGHT);
		// E.g. a 200x500 list gives height 360 and width 200 plus the scrollbar width; a 200x300
		// list gives 300 and 200.
		gd_scrolledComposite.widthHint = listSize.x + (listSize.y > MAX_LIST_HEIGHT ? scrolledComposite.getVerticalBar().getSize().x : 0);
		pack(true);
		layout(true, true);
	}
}
