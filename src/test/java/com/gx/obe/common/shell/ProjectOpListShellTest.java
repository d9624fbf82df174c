/*
 * Drives ProjectOpListShell, the more-operations popup of TenderProjectListComposite, against
 * projects saved through TenderProjectService. The helpers open the popup through the list's first
 * ELink and pick an operation row and then a project row. A repeating display timer answers the
 * confirmation shell titled 温馨提示 while the project click runs. The first test checks which
 * projects each operation offers, and that confirming changes useStatus or deletes the record. The
 * second checks which rows stay visible for a menu without delete permission and for an
 * evaluation-monitor user; both tests set the static Constants.USER before building any widget.
 */
package com.gx.obe.common.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.UiEvents;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.composite.TenderProjectListComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.UserService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 我的项目的“更多操作”：选项目标记为已结束、重新标记为进行中、删除，由项目列表确认后改动项目
 */
public class ProjectOpListShellTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final TenderProjectService tenderProjectService = new TenderProjectService();

	/**
	 * Saves a project owned by admin with fixed type and pack flags; the tender name is the number
	 * plus 项目, so P-EVAL shows as [P-EVAL]P-EVAL项目 in the popup and the list.
	 */
	private TenderProjectEntity saveProject(String tenderNo, String useStatus, String complateStatus, String bidOpeningStatus) {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setTenderNo(tenderNo);
		tenderProject.setTenderName(tenderNo + "项目");
		tenderProject.setTenderType("02");
		tenderProject.setIsPack("00");
		tenderProject.setRemoteStatus("01");
		tenderProject.setUseStatus(useStatus);
		tenderProject.setComplateStatus(complateStatus);
		tenderProject.setBidOpeningStatus(bidOpeningStatus);
		tenderProject.setUserId("admin");
		tenderProjectService.saveOrUpdate(tenderProject);
		return tenderProject;
	}

	/**
	 * Pumps UI events for up to 10000 ms, then re-checks the condition, so a timeout fails with an
	 * error instead of passing silently.
	 */
	private static void waitFor(BooleanSupplier condition) {
		UiEvents.pumpUntil(condition, 10000);
		if (!condition.getAsBoolean()) {
			throw new AssertionError("等待超时");
		}
	}

	private static void click(Control control) {
		control.notifyListeners(SWT.MouseUp, new Event());
	}

	/** 点项目列表的“更多操作”按钮，返回弹出框 */
	private static ProjectOpListShell openOpList(Shell parent, Composite listComposite) {
		// Only the first ELink in the list is clicked; the popup is then looked up among parent's
		// child shells, skipping disposed ones left over from earlier openings.
		click(UiEvents.find(listComposite, ELink.class).get(0));
		for (Shell shell : parent.getShells()) {
			if (shell instanceof ProjectOpListShell opListShell && !shell.isDisposed()) {
				return opListShell;
			}
		}
		throw new AssertionError("没有弹出更多操作");
	}

	/** 弹出框中的项（文字） */
	private static List<String> items(Shell shell) {
		List<String> texts = new ArrayList<String>();
		for (ImageButton item : UiEvents.find(shell, ImageButton.class)) {
			texts.add(item.getText());
		}
		return texts;
	}

	private static void clickItem(Shell shell, String text) {
		for (ImageButton item : UiEvents.find(shell, ImageButton.class)) {
			if (text.equals(item.getText())) {
				click(item);
				return;
			}
		}
		throw new AssertionError("没有：" + text + "，只有" + items(shell));
	}

	/**
	 * 选一个操作和项目，在项目列表弹出的确认框中点“确定”，返回确认框的内容
	 */
	private static String operate(Shell parent, Composite listComposite, String operate, String project) {
		ProjectOpListShell opListShell = openOpList(parent, listComposite);
		clickItem(opListShell, operate + "  ›");
		final List<String> confirmMessages = new ArrayList<String>();
		final Display display = Display.getDefault();
		// Registered before the project click, this timer reschedules itself every 100 ms until a
		// shell titled 温馨提示 exists. It then collects that shell's non-empty labels, fires 确定 and
		// stops rescheduling.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && "温馨提示".equals(shell.getText())) {
						for (Label label : UiEvents.find(shell, Label.class)) {
							if (label.getText().length() > 0) {
								confirmMessages.add(label.getText());
							}
						}
						for (Button button : UiEvents.find(shell, Button.class)) {
							if ("确定".equals(button.getText())) {
								button.notifyListeners(SWT.Selection, new Event());
								return;
							}
						}
					}
				}
				display.timerExec(100, this);
			}
		});
		clickItem(opListShell, "[" + project + "]" + project + "项目");
		// Choosing a project disposes the popup. waitFor then needs at least one collected label,
		// and the labels are joined with no separator so they can be compared with the formatted
		// tip text.
		assertTrue(opListShell.isDisposed());
		waitFor(() -> !confirmMessages.isEmpty());
		return String.join("", confirmMessages);
	}

	/** 列表中显示的项目编号 */
	private static List<String> listedProjects(Composite listComposite) {
		List<String> tenderNos = new ArrayList<String>();
		for (Label label : UiEvents.find(listComposite, Label.class)) {
			// Project rows are recognised by labels that start with [; all other labels in the
			// list are ignored.
			if (label.getText().startsWith("[")) {
				tenderNos.add(label.getText());
			}
		}
		return tenderNos;
	}

	@Test
	void finishReopenAndDeleteAProjectFromTheMoreMenu() {
		Constants.USER = new UserService().findById("admin");
		TenderProjectEntity evaluated = saveProject("P-EVAL", "01", "02", "02");
		TenderProjectEntity finished = saveProject("P-DONE", "05", "02", "02");
		TenderProjectEntity notOpened = saveProject("P-NEW", "01", null, null);

		Menu menu = new Menu();
		menu.setParam("AUTO_DOWN_TODAY_PROJECT", "02");
		menu.setParam("DELETE_PROJECT", "01");
		TenderProjectListComposite.SELECT_TIME_TYPE = Messages.Date_all;
		Shell parent = new Shell(Display.getDefault());
		parent.setLayout(new FillLayout());
		parent.setSize(1000, 700);
		try {
			Composite topComposite = new Composite(parent, SWT.NONE);
			topComposite.setLayout(new FillLayout());
			final TenderProjectListComposite listComposite = new TenderProjectListComposite(topComposite, menu, SWT.NONE);
			parent.layout(true, true);
			parent.open();
			// The menu is used only once exactly three bracketed rows are listed.
			waitFor(() -> listedProjects(listComposite).size() == 3);

			//可标记为已结束的：进行中且评标已完成；可删除的：未开标
			ProjectOpListShell opListShell = openOpList(parent, listComposite);
			// Each popup is closed and reopened because choosing an operation replaces its rows
			// with the eligible projects. Only P-EVAL, saved with 01 and both other statuses 02,
			// can be closed. Only P-NEW, whose two statuses are null, can be deleted.
			clickItem(opListShell, Messages.MarkAsClosed + "  ›");
			assertEquals(List.of("[P-EVAL]P-EVAL项目"), items(opListShell));
			opListShell.close();
			opListShell = openOpList(parent, listComposite);
			clickItem(opListShell, "删除项目  ›");
			assertEquals(List.of("[P-NEW]P-NEW项目"), items(opListShell));
			opListShell.close();

			assertEquals(MessageFormat.format(Messages.TenderProjectListComposite_setFinishTips, "P-EVAL", "P-EVAL项目"),
					operate(parent, listComposite, Messages.MarkAsClosed, "P-EVAL"));
			assertEquals("05", tenderProjectService.getById(evaluated.getId()).getUseStatus());

			assertEquals(MessageFormat.format(Messages.TenderProjectListComposite_setFinishBackTips, "P-DONE", "P-DONE项目"),
					operate(parent, listComposite, Messages.MarkAsInProgress, "P-DONE"));
			assertEquals("01", tenderProjectService.getById(finished.getId()).getUseStatus());

			assertEquals(MessageFormat.format(Messages.TenderProjectListComposite_deleteProjectTips, "P-NEW", "P-NEW项目"),
					operate(parent, listComposite, "删除项目", "P-NEW"));
			waitFor(() -> listedProjects(listComposite).size() == 2);
			assertNull(tenderProjectService.getById(notOpened.getId()));
		} finally {
			parent.dispose();
		}
	}

	@Test
	void monitorsAndMissingDeleteAuthorityGetNoProjectChanges() {
		Constants.USER = new UserService().findById("admin");
		Shell parent = new Shell(Display.getDefault());
		try {
			// initFunctionAuthority reads the menu params; here only IMPORT_PROJECT is set, to 02,
			// and DELETE_PROJECT is absent.
			com.gx.obe.common.widget.utils.MenuFunctionUtils menuFunctionUtils = new com.gx.obe.common.widget.utils.MenuFunctionUtils();
			Menu menu = new Menu();
			menu.setParam("IMPORT_PROJECT", "02");
			menuFunctionUtils.initFunctionAuthority(menu);
			ProjectOpListShell opListShell = new ProjectOpListShell(parent, menuFunctionUtils);
			List<String> visible = new ArrayList<String>();
			// The popup builds rows that may be hidden, so only visible ImageButtons are
			// collected, in widget order.
			for (ImageButton item : UiEvents.find(opListShell, ImageButton.class)) {
				if (item.getVisible()) {
					visible.add(item.getText());
				}
			}
			//删除须菜单明确允许；导入被禁止
			assertEquals(List.of("新建项目", "新建标段  ›", Messages.MarkAsClosed + "  ›", Messages.MarkAsInProgress + "  ›"), visible);
			opListShell.dispose();

			// The user type is changed on the shared Constants.USER object; a new popup built with
			// the same authority object then leaves only 新建项目 visible.
			Constants.USER.setUserType("EVALUATION_MONITOR");
			opListShell = new ProjectOpListShell(parent, menuFunctionUtils);
			visible.clear();
			for (ImageButton item : UiEvents.find(opListShell, ImageButton.class)) {
				if (item.getVisible()) {
					visible.add(item.getText());
				}
			}
			assertEquals(List.of("新建项目"), visible);
			opListShell.dispose();
		} finally {
			parent.dispose();
		}
	}
}
