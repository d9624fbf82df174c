package com.gx.obe.common.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.listener.ProjectOpListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderProjectVo;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 我的项目的“更多操作”弹出框：新建项目、导入项目；新建标段、标记为已结束、标记为进行中、删除项目先选项目：
 * 点这几项时弹出框改为列出可做该操作的项目（条件同项目列表的行），点项目即交给 ProjectOpListener。
 * 各项受菜单功能权限控制（ADD_PROJECT、IMPORT_PROJECT、CREATE_PACKAGE、ARCHIVE，删除须 DELETE_PROJECT 为 01），
 * 评标监察员没有标记和删除。
 */
public class ProjectOpListShell extends PopupListShell {

	/** 最小宽度 */
	private static final int MIN_WIDTH = 180;

	/** 项目列表的最大高度，超出时滚动 */
	private static final int MAX_LIST_HEIGHT = 360;

	/** 新建标段：交易平台全流程的项目不能加标段 */
	private static final int OP_ADD_PACKAGE = 1;
	/** 标记为已结束：进行中且评标已完成（分标段的项目为所有标段都已评完） */
	private static final int OP_FINISH = 2;
	/** 标记为进行中：已结束的 */
	private static final int OP_REOPEN = 3;
	/** 删除：未开标（分标段的项目为没有已开标的标段） */
	private static final int OP_DELETE = 4;

	private MenuFunctionUtils menuFunctionUtils;

	private ProjectOpListener listener;

	private TenderProjectService tenderProjectService = new TenderProjectService();

	private CLabel titleLabel;

	private Composite content;

	/**
	 * @param parent 父窗口
	 * @param menuFunctionUtils 项目列表的菜单功能权限
	 */
	public ProjectOpListShell(Shell parent, MenuFunctionUtils menuFunctionUtils) {
		super(parent);
		LogUtils.logClass(ProjectOpListShell.class);
		this.menuFunctionUtils = menuFunctionUtils;
		setBackground(ColorConstants.BORDER_LINE_COLOR);

		titleLabel = new CLabel(this, SWT.LEFT);
		titleLabel.setBackground(ColorConstants.SKIN_BG);
		titleLabel.setForeground(ColorConstants.SKIN_FOREGROUND);
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		titleLabel.setMargins(10, 6, 10, 6);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		titleLabel.setText(Messages.Button_moreOperate);

		content = new Composite(this, SWT.NONE);
		content.setBackground(ColorConstants.LIGHT_BACKGROUND_COLOR);
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gl_content = new GridLayout(1, false);
		gl_content.marginWidth = 0;
		gl_content.marginHeight = 0;
		gl_content.verticalSpacing = 0;
		content.setLayout(gl_content);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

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
		ImageButton addProjectItem = addItem(content, MessageFormat.format(Messages.Title_create, "项目"), 10, () -> notifyListener(() -> listener.addNewProject()));
		addProjectItem.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		menuFunctionUtils.addFunction(addProjectItem, "ADD_PROJECT");

		ImageButton importItem = addItem(content, "导入项目", 10, () -> notifyListener(() -> listener.importProject()));
		importItem.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		menuFunctionUtils.addFunction(importItem, "IMPORT_PROJECT");

		if (!"EVALUATION_MONITOR".equals(Constants.USER.getUserType())) {
			ImageButton addPackageItem = addGroupItem(MessageFormat.format(Messages.Title_create, Messages.Package), "icons/btn/blue/add_sub.png",
					() -> listProject(MessageFormat.format(Messages.Title_create, Messages.Package), OP_ADD_PACKAGE));
			menuFunctionUtils.addFunction(addPackageItem, "CREATE_PACKAGE");

			ImageButton finishItem = addGroupItem(Messages.MarkAsClosed, "icons/btn/blue/submit.png",
					() -> listProject(Messages.MarkAsClosed, OP_FINISH));
			menuFunctionUtils.addFunction(finishItem, "ARCHIVE");

			ImageButton reopenItem = addGroupItem(Messages.MarkAsInProgress, "icons/btn/blue/reStart.png",
					() -> listProject(Messages.MarkAsInProgress, OP_REOPEN));
			menuFunctionUtils.addFunction(reopenItem, "ARCHIVE");

			//删除须明确允许（同项目列表的行）
			if ("01".equals(menuFunctionUtils.getAuthority("DELETE_PROJECT"))) {
				addGroupItem("删除项目", "icons/btn/blue/delete.png", () -> listProject("删除项目", OP_DELETE));
			}
		}
		menuFunctionUtils.refreshFunctionAuthority();
	}

	/**
	 * 项目能否做该操作（条件同项目列表的行 TenderProjectItemComposite）
	 */
	private static boolean canOperate(TenderProjectVo tenderProject, int op) {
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
			return isPack
					? !(tenderProject.getOpeningComplateCount() > 0 && tenderProject.getChildCount() > 0)
					: !"02".equals(tenderProject.getBidOpeningStatus());
		default:
			return false;
		}
	}

	/**
	 * 列出可做该操作的我的项目，点一个即做该操作
	 */
	private void listProject(String title, final int op) {
		for (Control control : content.getChildren()) {
			control.dispose();
		}
		titleLabel.setText(title);

		ScrolledComposite scrolledComposite = new ScrolledComposite(content, SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		Composite listComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_listComposite = new GridLayout(1, false);
		gl_listComposite.marginWidth = 0;
		gl_listComposite.marginHeight = 0;
		gl_listComposite.verticalSpacing = 0;
		listComposite.setLayout(gl_listComposite);
		scrolledComposite.setContent(listComposite);

		int count = 0;
		Page<TenderProjectVo> projectPage = tenderProjectService.getMyProjectPageList(Constants.USER.getId(), null, null, null, null, 1, Integer.MAX_VALUE);
		for (final TenderProjectVo tenderProject : projectPage.getRecords()) {
			if (canOperate(tenderProject, op)) {
				ImageButton item = addItem(listComposite, "[" + tenderProject.getTenderNo() + "]" + tenderProject.getTenderName(), 10,
						() -> operate(tenderProject.getTenderId(), op));
				item.setRightMargin(10);
				count++;
			}
		}
		Point listSize = listComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scrolledComposite.setMinSize(listSize);
		GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_scrolledComposite.heightHint = Math.min(listSize.y, MAX_LIST_HEIGHT);
		gd_scrolledComposite.widthHint = listSize.x + (listSize.y > MAX_LIST_HEIGHT ? scrolledComposite.getVerticalBar().getSize().x : 0);
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		if (count == 0) {
			scrolledComposite.dispose();
			addEmptyLabel("没有可" + title + "的项目", ColorConstants.NOTE_TIPS_COLOR);
		}
		resize();
		setLocation(SwtUtils.getFittingPoint(getLocation(), getSize()));
	}

	/** 对选中的项目做该操作 */
	private void operate(String tenderId, int op) {
		final TenderProjectEntity tenderProject = tenderProjectService.getById(tenderId);
		if (tenderProject == null) {
			return;
		}
		switch (op) {
		case OP_ADD_PACKAGE:
			notifyListener(() -> listener.addPackage(tenderProject));
			break;
		case OP_FINISH:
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
			Display.getDefault().asyncExec(runnable);
		}
	}

	/**
	 * 不关闭弹出框的操作项（先选项目的操作）
	 */
	private ImageButton addGroupItem(String text, String image, final Runnable action) {
		ImageButton itemLabel = new ImageButton(content, SWT.LEFT);
		itemLabel.setText(text + "  ›");
		itemLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", image));
		itemLabel.setLeftMargin(10);
		itemLabel.setRightMargin(10);
		itemLabel.setTopMargin(6);
		itemLabel.setBottomMargin(6);
		itemLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		itemLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		itemLabel.setActiveBgColor(ColorConstants.SKIN_BG);
		itemLabel.setActiveForeground(ColorConstants.SKIN_FOREGROUND);
		itemLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));
		itemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		itemLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (itemLabel.getEnabled()) {
					action.run();
				}
			}
		});
		return itemLabel;
	}

	private void resize() {
		Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		setSize(Math.max(size.x, MIN_WIDTH), size.y);
		layout(true, true);
	}
}
